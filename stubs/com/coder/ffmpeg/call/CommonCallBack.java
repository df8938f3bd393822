// Stand-in for the com.coder.ffmpeg library (not served by any registry): what a command reports.
package com.coder.ffmpeg.call;

public class CommonCallBack {
    public void onStart() {
    }

    public void onProgress(int progress, long pts) {
    }

    public void onCancel() {
    }

    public void onComplete() {
    }

    public void onError(int errorCode, String errorMsg) {
    }
}
