// Stand-in for RxFFmpeg (not served by any registry): hands each command to the ffmpeg program on
// this machine and reports its progress, end, failure or cancelling on the main thread.
package io.microshow.rxffmpeg;

import java.io.IOException;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    public Flowable<RxFFmpegProgress> runCommandRxJava(String[] command) {
        return Flowable.<RxFFmpegProgress>create(emitter -> {
            String failure = FFmpegRunner.run(command, new FFmpegRunner.Listener() {
                @Override
                public void onStarted(Process process) {
                    emitter.setCancellable(process::destroy);
                }

                @Override
                public void onProgress(int percent, long microseconds) {
                    emitter.onNext(new RxFFmpegProgress(percent, microseconds));
                }
            });
            if (emitter.isCancelled()) return;
            if (failure == null) emitter.onComplete();
            else emitter.onError(new IOException(failure));
        }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
