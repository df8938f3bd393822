/*
 * Another way to wire DialogOld's three icons to its onClick. Each icon goes through a
 * DebouncingOnClickListener, which drops rapid repeat taps. The one-argument constructor searches
 * the dialog's decor view, so the content view must be set before binding. unbind detaches the
 * listeners, clears the references, and may be called only once.
 */
package kitu.king.picture.view;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import kitu.king.picture.R;

public class DialogOld_ViewBinding implements Unbinder {
    private DialogOld target;

    private View qibImageView;
    private View qibVideoView;
    private View qibAudioView;

    public DialogOld_ViewBinding(DialogOld target) {
        this(target, target.getWindow().getDecorView());
    }

    @Override
    public void unbind() {
        DialogOld target = this.target;
        // target is set to null by the first call, so a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        qibImageView.setOnClickListener(null);
        qibImageView = null;
        qibVideoView.setOnClickListener(null);
        qibVideoView = null;
        qibAudioView.setOnClickListener(null);
        qibAudioView = null;
    }

    public DialogOld_ViewBinding(final DialogOld target, final View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is missing from the view tree. The text names the
        // bound method in that error message.
        view = Utils.findRequiredView(source, R.id.qib_image, "method 'onClick'");
        qibImageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.qib_video, "method 'onClick'");
        qibVideoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.qib_audio, "method 'onClick'");
        qibAudioView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }
}
