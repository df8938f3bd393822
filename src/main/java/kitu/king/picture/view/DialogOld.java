/*
 * A bottom-sheet style picker with three icons that tells an ImgListener which one was tapped, as
 * an int. onCreate inflates the layout, and initView wires each icon to this dialog's onClick,
 * which maps the view id to a code. show then pins the window to the bottom of the screen at full
 * width. setImgListener returns the dialog so the call can be chained before show.
 */
package kitu.king.picture.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.OnClick;

import kitu.king.picture.R;

public class DialogOld extends Dialog implements View.OnClickListener {

    private final Context mContext;
    private ImgListener mImgListener;
    private ImageView img;
    private ImageView video;
    private ImageView audio;
    private View contentView;
    private TextView add_cancel;

    public DialogOld(Context context) {
        super(context, R.style.CustomDialog);
        // The context is kept for the LayoutInflater call in onCreate.
        mContext = context;
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        img = contentView.findViewById(R.id.qib_image);
        video = contentView.findViewById(R.id.qib_video);
        audio = contentView.findViewById(R.id.qib_audio);
        img.setOnClickListener(this);
        video.setOnClickListener(this);
        audio.setOnClickListener(this);
    }

    @Override
    @OnClick
    public void onClick(View v) {
        // The image icon sends 0, video sends 1 and audio sends 2; any other id is ignored.
        // mImgListener has to be set before the first click.
        switch (v.getId()) {
            case R.id.qib_audio:
                mImgListener.onClick(2);
                break;
            case R.id.qib_image:
                mImgListener.onClick(0);
                break;
            case R.id.qib_video:
                mImgListener.onClick(1);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_old, null);
        setContentView(contentView);


        initView();

    }

    public DialogOld setImgListener(ImgListener imgListener) {
        mImgListener = imgListener;
        return this;
    }

    @Override
    public void show() {
        super.show();
        // 设置参数
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        // 设置宽度占满
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        Window win = this.getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(params);
    }

    public static interface ImgListener {
        void onClick(int photoId);
    }
}
