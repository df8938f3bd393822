/*
 * Integer drawable resource ids for the normal and selected row backgrounds.
 */
package app.res;

public final class DrawableRes {
    public static final int bgNormal = 2131231146;
    public static final int bgSelected = 2131231149;

}
