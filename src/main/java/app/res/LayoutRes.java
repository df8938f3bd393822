/*
 * Integer layout resource ids; the adapters pass layoutTextItem or layoutFormatItem as their row
 * layout.
 */
package app.res;

public final class LayoutRes {
    public static final int layoutTextItem = 2131493090;
    public static final int layoutFormatItem = 2131493094;
    public static final int layoutItem = 2131493099;

}
