// Stand-in for RxFFmpeg (not served by any registry): one progress report of a running command.
package io.microshow.rxffmpeg;

public class RxFFmpegProgress {
    /** Percent done, 0 to 100. */
    public final int progress;
    /** How far into the input the command has got, in microseconds. */
    public final long progressTime;

    RxFFmpegProgress(int progress, long progressTime) {
        this.progress = progress;
        this.progressTime = progressTime;
    }
}
