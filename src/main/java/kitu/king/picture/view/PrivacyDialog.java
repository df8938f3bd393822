/*
 * Shows the first-run consent prompt, with tappable user agreement and privacy policy links and
 * agree/disagree buttons. showPrivacy reads the "first" flag from the "LuckyPrivacy" preferences
 * and shows the dialog only while that flag is still true. Agreeing writes false, so later calls
 * skip the dialog; disagreeing leaves the flag set. onCreate builds the views, the message text
 * and the button handlers, and both buttons dismiss before calling the optional listener.
 * refreshView rebuilds the message in onCreate and again in show.
 */
package kitu.king.picture.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import kitu.king.picture.R;
import kitu.king.picture.activity.PrivacyActivity;

public class PrivacyDialog extends Dialog {

    private TextView agree;
    private TextView disagree;
    private String message;
    private String title;
    private String negtive;
    private String positive;
    private TextView titleTv;
    private TextView messageTv;
    private int imageResId = -1;
    public OnClickBottomListener onClickBottomListener;
    private boolean isSingle = false;

    public PrivacyDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    private void initEvent() {
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Written after dismiss but before the listener runs, so a listener that calls
                // showPrivacy again gets false. apply updates memory at once and writes to disk in
                // the background.
                getContext().getSharedPreferences("LuckyPrivacy", Context.MODE_PRIVATE).edit().putBoolean("first", false).apply();
                if(onClickBottomListener != null){
                    onClickBottomListener.onYesClick();
                }
            }
        });
        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(onClickBottomListener != null){
                    onClickBottomListener.onNoClick();
                }
            }
        });
    }

    private void initView() {
        disagree = findViewById(R.id.tv_disagree);
        agree = findViewById(R.id.tv_agree);
        titleTv = findViewById(R.id.title);
        messageTv = findViewById(R.id.message);

        final SpannableStringBuilder contentBuilder = new SpannableStringBuilder();
        contentBuilder.append("欢迎您使用本软件。本软件非常重视保护您的个人权益和隐私信息。在您使用本软件之前，请您务必认真阅读，\n并充分理解《用户协议》和《隐私政策》全部条款。我们将通过上述协议向您说明我们如何收集、使用和保护您的相关信息。未经您的允许，我们不会获取您的任何权限信息，若您点击了\"同意\"按钮，则代表您已同意上述协议的全部内容。同时为了保证您的隐私和本软件的使用体验，我们需要告知您在使用过程中获取的手机权限：");

        // Both link spans open PrivacyActivity: 1 opens the user agreement, 0 opens the privacy
        // policy.
        ClickableSpan UserAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyActivity.start(getContext(),1);
            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyActivity.start(getContext(),0);
            }
        };

        contentBuilder.setSpan(UserAgreementSpan, 9, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentBuilder.setSpan(privacySpan, 16, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The text set here is replaced by refreshView, which onCreate calls right after initView.
        messageTv.setText(contentBuilder);
        ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.parseColor("#5D5FEF"));
        contentBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#5D5FEF")), 9, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentBuilder.setSpan(blueSpan, 16, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageTv.setMovementMethod(LinkMovementMethod.getInstance());
        messageTv.setText(contentBuilder);
    }

    private void refreshView() {

        // The message is built piece by piece, so each link span covers exactly the title that was
        // just appended.
        final SpannableStringBuilder contentBuilder = new SpannableStringBuilder();
        contentBuilder.append("欢迎您使用本软件。为了保护您的权益，请您仔细阅读并理解");

        ClickableSpan UserAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyActivity.start(getContext(),1);
            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyActivity.start(getContext(),0);
            }
        };
        contentBuilder.append("《用户协议》");
        // Each bracketed title is 6 characters long, so the span runs from length-6 to length. The
        // lead-in is 27 characters, so the agreement link covers 27 to 33; after the
        // single-character "和", the policy link covers 34 to 40.
        contentBuilder.setSpan(UserAgreementSpan, contentBuilder.length() - 6, contentBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentBuilder.append("和");
        contentBuilder.append("《隐私政策》");
        contentBuilder.setSpan(privacySpan, contentBuilder.length() - 6, contentBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentBuilder.append("的全部内容。您需要同意这些协议才能继续使用本软件。");


        final int length = contentBuilder.length();
        // Every clickable span gets the same color and an underline over its own range, so a new
        // link only needs its ClickableSpan.
        for (ClickableSpan span : contentBuilder.getSpans(0, length, ClickableSpan.class)) {
            int start = contentBuilder.getSpanStart(span);
            int end = contentBuilder.getSpanEnd(span);
            contentBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#5D5FEF")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentBuilder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        messageTv.setText(contentBuilder);
        // LinkMovementMethod is what makes taps on a ClickableSpan fire. The highlight is a
        // translucent ARGB shade shown while a link is pressed.
        messageTv.setMovementMethod(LinkMovementMethod.getInstance());
        messageTv.setHighlightColor(Color.parseColor("#40e1d0c4"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        setCanceledOnTouchOutside(false);
        // Back presses and outside touches do nothing, so only agree or disagree can close the
        // dialog.
        setCancelable(false);
        initView();
        refreshView();
        initEvent();
    }

    public PrivacyDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener){
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    @Override
    public void show() {
        super.show();
        // This runs after super.show, which calls onCreate on the first show, so the text is built
        // twice on that first show. Later shows rebuild it fresh.
        refreshView();
    }

    public interface OnClickBottomListener {
        public void onNoClick();
        public void onYesClick();
    }

    public static boolean showPrivacy(Context context,OnClickBottomListener onClickBottomListener) {
        // Defaults to true when nothing has been stored yet, so a fresh install shows the dialog.
        // The return value tells the caller whether the dialog was shown.
        var flag = context.getSharedPreferences("LuckyPrivacy", Context.MODE_PRIVATE).getBoolean("first", true);
        if (flag) {
            new PrivacyDialog(context)
                    .setOnClickBottomListener(onClickBottomListener)
                    .show();
        }
        return flag;
    }
}
