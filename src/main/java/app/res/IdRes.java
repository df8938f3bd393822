package app.res;

import kitu.king.picture.R;

/**
 * View ids looked up by the crop view and the format lists.
 */
public final class IdRes {
    public static final int itemText = R.id.itemText;
    public static final int ivMusic = R.id.ivMusic;
    public static final int leftCropView = R.id.leftCropView;
    public static final int rightCropView = R.id.rightCropView;
    public static final int leftMaskView = R.id.leftMaskView;
    public static final int rightMaskView = R.id.rightMaskView;
}
