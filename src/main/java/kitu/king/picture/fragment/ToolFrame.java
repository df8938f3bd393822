/*
 * A fragment that shows a four-column grid of eight tool icons and two extra buttons, and routes
 * each tap to a media picker and then to an editor screen. Each tap stores a numeric action code
 * in pendingAction and passes the tapped view to the ad gate through setAdView and checkAdAccess.
 * When onAdPassed runs, launchPendingPicker is posted to fl_feed; it opens one of two registered
 * pickers, using the code as the request code, and then resets the code to -1. The picker result
 * comes back to onMusicResult or onVideoPicked, which read the request code to choose the activity
 * to start with the picked media.
 */
package kitu.king.picture.fragment;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.MediaPickerResult;
import com.doris.media.picker.result.contract.MediaPickerContract;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.quexin.pickmedialib.PickMediaContract;
import com.quexin.pickmedialib.PickerRequest;
import com.quexin.pickmedialib.PickResult;

import lib.ui.util.display.DisplayHelper;

import java.util.Arrays;

import kitu.king.picture.R;
import kitu.king.picture.activity.music.MusicAdjustActivity;
import kitu.king.picture.activity.music.MusicAudioActivity;
import kitu.king.picture.activity.music.MusicCropActivity;
import kitu.king.picture.activity.music.MusicMergeActivity;
import kitu.king.picture.activity.music.MusicMixActivity;
import kitu.king.picture.activity.music.MusicSpeedActivity;
import kitu.king.picture.activity.music.MusicTransformActivity;
import kitu.king.picture.activity.video.CutActivity;
import kitu.king.picture.activity.video.VideoFormatActivity;
import kitu.king.picture.activity.video.VideoSpeedActivity;
import kitu.king.picture.advert.AdFragment;
import kitu.king.picture.adapter.FunImageAdapter;
import kitu.king.picture.decoration.GridSpacingItemDecoration;

public class ToolFrame extends AdFragment {
    @BindView(R.id.fl_feed)
    FrameLayout fl_feed;
    @BindView(R.id.funList)
    RecyclerView funList;
    @BindView(R.id.qib1)
    QMUIAlphaImageButton qib1;
    @BindView(R.id.qib2)
    QMUIAlphaImageButton qib2;

    /**
     * Icons in grid order. A cell at position p becomes action code p+1 in onItemClick, so
     * reordering this array changes which tool each cell opens.
     */
    private Integer[] funIcons = new Integer[]{
            R.mipmap.zd1_3,
            R.mipmap.zd1_4,
            R.mipmap.zd1_5,
            R.mipmap.zd1_6,
            R.mipmap.zd1_7,
            R.mipmap.zd1_8,
            R.mipmap.zd1_9,
            R.mipmap.zd1_10
    };
    private FunImageAdapter adapter;
    /**
     * A value of -1 means no picker is waiting. Click handlers set this code, and
     * launchPendingPicker reads it and then resets it.
     */
    private int pendingAction = -1;
    /**
     * Used for codes 1 to 9 and for any other code that reaches the default branch. Its results
     * arrive in onMusicResult.
     */
    private ActivityResultLauncher<PickerRequest> musicPickerLauncher;
    /**
     * Used only for code 10. Its results arrive in onVideoPicked.
     */
    private ActivityResultLauncher<MediaPickerParameter> videoPickerLauncher;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tool;
    }

    /**
     * onClick
     */
    private void onTransformClick(View v) {
        // The grid has eight icons and gives codes 1 to 8, so this button is the only source of
        // code 9.
        pendingAction = 9; // 音频格式转换
        setAdView(v);
        // No picker opens here; launchPendingPicker runs only when onAdPassed is called.
        checkAdAccess();
    }

    private void onVideoClick(View v) {
        // Code 10 is the only code sent to videoPickerLauncher and therefore to onVideoPicked.
        pendingAction = 10; // 视频格式转换
        setAdView(v);
        checkAdAccess();
    }

    /**
     * Unsuccessful results are dropped, and codes with no matching case do nothing. Single-file
     * tools read item 0 of getData, which assumes at least one item was picked. Merge and mix
     * receive the whole list, and the two video tools receive only the first item's path string.
     */
    private void onMusicResult(PickResult result) {
        if (result.isSuccess()) {
            switch (result.getRequestCode()) {
                case 1: // 音频剪切
                    MusicCropActivity.Companion.start(appContext, result.getData().get(0));
                    break;
                case 2: // 音频变速
                    MusicSpeedActivity.Launcher.start(appContext, result.getData().get(0));
                    break;
                case 3: // 音频合成
                    // For this code, launchPendingPicker asks for exactly two files, so the list
                    // passed here has two entries.
                    MusicMergeActivity.Companion.start(appContext, result.getData());
                    break;
                case 4: // 音频混音
                    // For this code, the picker allows two to five files.
                    MusicMixActivity.Companion.start(appContext, result.getData());
                    break;
                case 5: // 音频调整
                    MusicAdjustActivity.Companion.start(appContext, result.getData().get(0));
                    break;
                case 6: // 音频提取
                    MusicAudioActivity.Companion.start(appContext, result.getData().get(0));
                    break;
                case 7: // 视频剪切
                    CutActivity.Companion.start(appContext, result.getData().get(0).getPath());
                    break;
                case 8: // 视频变速
                    VideoSpeedActivity.Companion.start(appContext, result.getData().get(0).getPath());
                    break;
                case 9: // 音频格式转换
                    MusicTransformActivity.Launcher.start(appContext, result.getData().get(0));
                    break;
            }
        }
    }

    private void onVideoPicked(MediaPickerResult result) {
        // Both checks are needed. Only a real pick with request code 10, the only code this
        // launcher is given, starts the format screen.
        if (result.isPicker() && result.getRequestCode() == 10) {
            VideoFormatActivity.Companion.start(appContext, result.getData());
        }
    }

    private void launchPendingPicker() {
        // Without this return, -1 would fall through to the default branch and open an audio
        // picker with request code -1.
        if (pendingAction == -1) {
            return;
        }
        switch (pendingAction) {
            case 1: // 音频剪切
            case 5: // 音频调整
            case 2: // 音频变速
            case 9: // 音频格式转换
            // The default branch sits inside the plain audio group. Any code not listed elsewhere
            // in this switch gets a single audio pick that carries that code.
            default:
                PickerRequest audioRequest = new PickerRequest();
                audioRequest.pickAudio();
                // The request code carries the action, so onMusicResult can route the result once
                // the picker returns.
                audioRequest.requestCode(pendingAction);
                musicPickerLauncher.launch(audioRequest);
                break;
            case 3: // 音频合成
                PickerRequest mergeRequest = new PickerRequest();
                mergeRequest.pickAudio();
                // Setting min and max to the same value forces exactly two selections.
                mergeRequest.min(2);
                mergeRequest.max(2);
                mergeRequest.requestCode(pendingAction);
                musicPickerLauncher.launch(mergeRequest);
                break;
            case 4: // 音频混音
                PickerRequest mixRequest = new PickerRequest();
                mixRequest.pickAudio();
                mixRequest.min(2);
                mixRequest.max(5);
                mixRequest.requestCode(pendingAction);
                musicPickerLauncher.launch(mixRequest);
                break;
            // Codes 6 to 8 pick a video through the audio picker's launcher, so their results
            // still arrive in onMusicResult.
            case 6: // 音频提取
            case 7: // 视频剪切
            case 8: // 视频变速
                PickerRequest videoRequest = new PickerRequest();
                videoRequest.video();
                videoRequest.requestCode(pendingAction);
                musicPickerLauncher.launch(videoRequest);
                break;
            case 10: // 视频格式转换
                // Code 10 uses the other picker contract, so its result is a MediaPickerResult and
                // not a PickResult.
                videoPickerLauncher.launch(new MediaPickerParameter()
                        .video().requestCode(pendingAction));
                break;
        }
        // The code is cleared after launching, so a later onAdPassed with no new tap opens
        // nothing.
        pendingAction = -1;
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // 音频剪切1，音频变速2，音频合并3，音频混音4，音频调整5，音频提取6，视频剪切7， 视频变速8，音频格式转换9 视频格式转换10
        pendingAction = position + 1;
        setAdView(view);
        checkAdAccess();
    }

    @Override
    protected void initViews() {
        // Four columns with eight icons gives two rows.
        funList.setLayoutManager(new GridLayoutManager(appContext, 4));
        funList.addItemDecoration(
                new GridSpacingItemDecoration(4, DisplayHelper.dp2px(appContext, 12), DisplayHelper.dp2px(appContext, 32)));
        adapter = new FunImageAdapter(Arrays.asList(funIcons));
        funList.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onItemClick);

        qib1.setOnClickListener(this::onTransformClick);
        qib2.setOnClickListener(this::onVideoClick);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both launchers are registered in onAttach, which runs before the fragment is created, as
        // registerForActivityResult requires.
        musicPickerLauncher = registerForActivityResult(new PickMediaContract(), this::onMusicResult);
        videoPickerLauncher = registerForActivityResult(new MediaPickerContract(), this::onVideoPicked);
        // Clears any code left over from an earlier attachment, so a stale tap cannot open a
        // picker.
        pendingAction = -1;
    }

    @Override
    protected void onAdPassed() {
        // Posting to fl_feed runs the launch on the UI thread after the current ad callback
        // returns, not inside it.
        fl_feed.post(this::launchPendingPicker);
    }
}
