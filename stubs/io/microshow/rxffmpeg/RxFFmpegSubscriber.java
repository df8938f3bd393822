// Stand-in for RxFFmpeg (not served by any registry): hears of a command's progress, its end, its
// failure, or its cancelling by dispose() while it runs.
package io.microshow.rxffmpeg;

import org.reactivestreams.Subscription;

import io.reactivex.rxjava3.core.FlowableSubscriber;
import io.reactivex.rxjava3.disposables.Disposable;

public abstract class RxFFmpegSubscriber implements FlowableSubscriber<RxFFmpegProgress>, Disposable {
    private Subscription subscription;
    private boolean finished;
    private boolean disposed;

    public abstract void onFinish();

    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);

    @Override
    public final void onSubscribe(Subscription s) {
        subscription = s;
        if (disposed) s.cancel();
        else s.request(Long.MAX_VALUE);
    }

    @Override
    public final void onNext(RxFFmpegProgress progress) {
        onProgress(progress.progress, progress.progressTime);
    }

    @Override
    public final void onError(Throwable error) {
        finished = true;
        onError(error.getMessage());
    }

    @Override
    public final void onComplete() {
        finished = true;
        onFinish();
    }

    /** Stops a running command, which then reports onCancel. */
    @Override
    public void dispose() {
        if (disposed) return;
        disposed = true;
        if (subscription != null) subscription.cancel();
        if (!finished) onCancel();
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
