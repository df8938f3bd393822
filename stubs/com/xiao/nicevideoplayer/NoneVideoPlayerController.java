// Stand-in for NiceVideoPlayer (not served by any registry): a controller with no controls of its
// own, for pages that draw their own.
package com.xiao.nicevideoplayer;

import android.content.Context;

public abstract class NoneVideoPlayerController extends NiceVideoPlayerController {
    public NoneVideoPlayerController(Context context) {
        super(context);
    }
}
