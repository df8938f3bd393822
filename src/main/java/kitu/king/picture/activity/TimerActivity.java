/*
 * Countdown screen with a wheel time picker, start/pause and reset buttons, and a list backed by
 * RecordAdapter. Every button click first stores its id in pendingClickId and shows a full-screen
 * ad. The action runs only after onAdPassed posts handlePendingClick. A picked time updates both
 * labels and countdownMillis. Start builds a CountDownTimer that redraws the display each second.
 * Pressing start while the timer is running saves the displayed remaining time as a LogModel,
 * stops the timer and posts a RefreshEvent.
 */
package kitu.king.picture.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.gzuliyujiang.wheelpicker.widget.TimeWheelLayout;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import wheel.picker.time.dialog.TimePickerDialog;

import java.util.Locale;

import kitu.king.picture.R;
import kitu.king.picture.advert.AdActivity;
import kitu.king.picture.adapter.RecordAdapter;
import kitu.king.picture.entity.LogModel;
import kitu.king.picture.entity.event.RefreshEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TimerActivity extends AdActivity {

    private boolean running;
    /**
     * Duration of the next run in milliseconds; it starts at 600000, which matches the default
     * pick of 0 h 10 min 0 s.
     */
    private int countdownMillis;
    private RecordAdapter listAdapter;
    private CountDownTimer countDownTimer;
    private TimePickerDialog timePicker;
    /**
     * A value of -1 means no action is waiting; onClick sets it and handlePendingClick consumes it
     * and resets it.
     */
    private int pendingClickId = -1;
    private int pickedHour = 0;
    private int pickedMinute = 10;
    private int pickedSecond = 0;
    private String presetTimeText;
    private String presetTimeLabel;

    @BindView(R.id.topBar)
    QMUITopBarLayout topBar;
    @BindView(R.id.list1)
    RecyclerView list1;
    @BindView(R.id.showTime)
    TextView showTime;
    @BindView(R.id.tv_set)
    TextView tvSet;
    @BindView(R.id.qib_start)
    QMUIAlphaImageButton qibStart;

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Example: 1, 5, 30 gives "01:05:30" and countdownMillis = (3600 + 300 + 30) * 1000 = 3930000.
     */
    private void onTimePicked(int hour, int minute, int second) {
        presetTimeText = String.format(Locale.CHINA, "%02d:%02d:%02d", hour, minute, second);

        presetTimeLabel = String.format(Locale.CHINA, "%02d 时 %02d 分 %02d秒", hour, minute, second);

        pickedHour = hour;
        pickedMinute = minute;
        pickedSecond = second;
        this.showTime.setText(presetTimeText);
        tvSet.setText(presetTimeLabel);
        countdownMillis = (hour * 3600 + minute * 60 + pickedSecond) * 1000;
    }

    private void bindPickerListener() {
        timePicker.setOnTimePickedListener(this::onTimePicked);
    }

    /**
     * pendingClickId is reset after any id, known or not, so each click triggers at most one
     * action.
     */
    private void handlePendingClick() {
        if (pendingClickId != -1) {
            switch (pendingClickId) {
                case R.id.qib_reset:
                    showTime.setText("00:00:00");
                    // Reset only clears the display and leaves countdownMillis alone, so the next
                    // start runs the last picked duration again.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        qibStart.setImageResource(R.mipmap.countdown_btn_start);
                        running = false;
                    }
                    break;
                case R.id.qib_start:
                    if (!running) {
                        qibStart.setImageResource(R.mipmap.countdown_btn_pause);
                        // A new timer is built from countdownMillis on every start, so starting
                        // after a pause begins again from the full picked duration, not from the
                        // remaining time.
                        countDownTimer = new CountDownTimer(countdownMillis, 1000) {

                            public void onTick(long millisUntilFinished) {
                                // Example: 3930000 ms left gives sec 3930, minute 65, hour 1, then
                                // minute 5 and sec 30, shown as "01:05:30".
                                long sec = millisUntilFinished / 1000;
                                long minute = (sec / 60);
                                long hour = (minute / 60);
                                minute = minute % 60;
                                sec = sec % 60;

                                String time = String.format(Locale.CHINA, "%02d:%02d:%02d", hour, minute, sec);

                                showTime.setText(time);
                            }

                            public void onFinish() {
                                showTime.setText("00:00:00");
                                qibStart.setImageResource(R.mipmap.countdown_btn_start);
                                running = false;
                            }
                        }.start();
                        running = true;
                    } else {
                        // This branch acts as pause: it records the currently shown remaining time
                        // as the title of a new LogModel.
                        LogModel model = new LogModel();
                        model.setTitle(showTime.getText().toString());
                        model.save();

                        qibStart.setImageResource(R.mipmap.countdown_btn_start);
                        // countDownTimer is non-null here because running only becomes true right
                        // after a timer is created.
                        countDownTimer.cancel();
                        running = false;
                        EventBus.getDefault().post(new RefreshEvent());
                    }
                    break;
                case R.id.tv_set:
                    timePicker.show();
                    break;
            }
        }
        pendingClickId = -1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(RefreshEvent event) {
        bindPickerListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-attaches the picked-time listener each time the screen returns to the foreground.
        bindPickerListener();
    }

    @Override
    protected void initViews() {
        topBar.setTitle("倒计时");
        topBar.addLeftBackImageButton().setOnClickListener(this::onBackClick);

        timePicker = new TimePickerDialog(activity);
        timePicker.getWheelLayout().setTimeMode(1);

        new TimeWheelLayout(activity);

        String presetText = String.format(Locale.CHINA, "%02d 时 %02d 分 %02d 秒", pickedHour, pickedMinute, pickedSecond);
        String countdownText = String.format(Locale.CHINA, "%02d:%02d:%02d", pickedHour, pickedMinute, pickedSecond);
        tvSet.setText(presetText);
        showTime.setText(countdownText);
        // 600000 ms is the same 0 h 10 min 0 s as the default picked values formatted above.
        countdownMillis = 600000;
        // Typeface.createFromAsset throws if the font file is not in the app's assets.
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/fonts08.ttf");
        showTime.setTypeface(typeface);
        tvSet.setTypeface(typeface);

        list1.setLayoutManager(new LinearLayoutManager(context));
        listAdapter = new RecordAdapter();
        list1.setAdapter(listAdapter);

        bindPickerListener();
    }

    @Override
    protected void onAdPassed() {
        super.onAdPassed();
        // Posting to the top bar defers the action to the main message queue, so it runs after the
        // ad callback returns.
        topBar.post(this::handlePendingClick);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_timer;
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops ticks and onFinish from writing to views after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @OnClick({R.id.tv_set, R.id.qib_start, R.id.qib_reset})
    public void onClick(View view) {
        // Only the clicked id is stored here; the action itself waits for the ad to pass.
        pendingClickId = view.getId();
        showFullScreenAd();
    }
}
