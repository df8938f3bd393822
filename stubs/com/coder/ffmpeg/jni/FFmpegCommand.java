// Stand-in for the com.coder.ffmpeg library (not served by any registry): runs a command with the
// ffmpeg program on this machine, blocking, and reports to the callback on the calling thread.
package com.coder.ffmpeg.jni;

import com.coder.ffmpeg.call.CommonCallBack;

import io.microshow.rxffmpeg.FFmpegRunner;

public class FFmpegCommand {

    public static void runCmd(String[] command, CommonCallBack callBack) {
        callBack.onStart();
        String failure;
        try {
            failure = FFmpegRunner.run(command, new FFmpegRunner.Listener() {
                @Override
                public void onStarted(Process process) {
                }

                @Override
                public void onProgress(int percent, long microseconds) {
                    callBack.onProgress(percent, microseconds);
                }
            });
        } catch (Exception e) {
            failure = String.valueOf(e.getMessage());
        }
        if (failure == null) callBack.onComplete();
        else callBack.onError(1, failure);
    }
}
