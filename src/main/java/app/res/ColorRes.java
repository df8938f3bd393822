/*
 * Integer color resource ids for the selected and normal row text colors.
 */
package app.res;

public final class ColorRes {
    public static final int colorPrimary = 2131099975;
    public static final int colorSecondary = 2131100099;
}
