/*
 * Tests the notebook, memo and countdown screens against the LitePal database. They add, edit and
 * delete rows through the UI, then read them back with queries ordered by id descending, so index
 * 0 is the newest row. Before each test the user is logged out, ads are on and the last
 * full-screen ad time is cleared, so the first gated action shows the ad choice dialog. The
 * helpers click and then idle the main looper, and force RecyclerViews through measure and layout
 * so their rows exist. They also collect a dialog's NumberPickers in tree order, so wheels can be
 * addressed by index.
 */
package kitu.king.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import kitu.king.picture.activity.LogActivity;
import kitu.king.picture.activity.MemoEditActivity;
import kitu.king.picture.activity.NoteActivity;
import kitu.king.picture.activity.NoteEditActivity;
import kitu.king.picture.activity.TimerActivity;
import kitu.king.picture.advert.AdActivity;
import kitu.king.picture.advert.AdConfig;
import kitu.king.picture.entity.LogModel;
import kitu.king.picture.entity.RecordModel;
import kitu.king.picture.util.UserManager;

/**
 * Notebook, memo records and the countdown, stored through LitePal.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Before
    public void noAdShownYet() {
        UserManager.getInstance().logout();
        AdConfig.adsDisabled = false;
        // Zero means no earlier ad counts as recent, so the full-screen ad step is offered on the
        // first gated action.
        AdActivity.lastFullScreenAdTime = 0L;
    }

    private static void click(View view) {
        view.performClick();
        // Runs posted work so the click's effects, such as dialogs and started activities, are in
        // place before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The full-screen ad step offers an ad; the ad stand-in serves none, so watching passes. */
    private static void watchAd() {
        // Gives the ad dialog 100 ms of looper time to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        android.app.Dialog gate = ShadowDialog.getLatestDialog();
        View showAd = gate.findViewById(R.id.showAd);
        assertEquals(View.VISIBLE, showAd.getVisibility());
        // The ad button and the view holding that label have the same, nonzero height, so the
        // label fills a button that is really visible.
        assertEquals(showAd.getHeight(), Screens.findText(gate.getWindow().getDecorView(), "看广告免费使用").getHeight());
        assertTrue(showAd.getHeight() > 0);
        // Tapping the ad button lets the gated action go ahead.
        click(showAd);
    }

    private static void layout(RecyclerView list) {
        // An exact 1000 by 2000 size makes every row of a short list bound, so
        // findViewHolderForAdapterPosition does not return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
    }

    @Test
    public void noteIsAddedEditedListedAndDeleted() throws Exception {
        MainActivity main = Screens.open(MainActivity.class);
        Screens.clickText(main.findViewById(R.id.main_entries), "记事本");
        NoteActivity notes = Screens.open(Screens.awaitStarted(500));
        RecyclerView list = notes.findViewById(R.id.list1);
        // Adding a note passes through the full-screen ad step before the editor opens.
        Screens.clickText(notes.getWindow().getDecorView(), "添加");
        watchAd();
        NoteEditActivity editor = Screens.open(Screens.awaitStarted(500));

        ((EditText) editor.findViewById(R.id.content)).setText("买菜");
        // Text without a picture is refused with a toast, and nothing is saved.
        Screens.clickText(editor.getWindow().getDecorView(), "保存");
        assertEquals("未选择图片", ShadowToast.getTextOfLatestToast());
        // Three arbitrary bytes are enough, because the note stores the picture's path, as the
        // check on getImg shows.
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        click(editor.findViewById(R.id.add));
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Clears the picker from the started queue so later awaitStarted calls see only the
        // screens that follow.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Screens.clickText(editor.getWindow().getDecorView(), "保存");
        assertTrue(editor.isFinishing());
        // Ordering by id descending puts the newest row at index 0.
        LogModel saved = LitePal.order("id desc").find(LogModel.class).get(0);
        assertEquals("买菜", saved.getContent());
        assertEquals(picture.getPath(), saved.getImg());

        // A freshly opened notebook must list the saved row, read back from the database.
        Screens.closeAll();
        notes = Screens.open(NoteActivity.class);
        list = notes.findViewById(R.id.list1);
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("买菜", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content)).getText().toString());
        // Opening a note goes through the full-screen ad step again, which passes as before.
        click(list.findViewHolderForAdapterPosition(0).itemView);
        editor = Screens.open(Screens.awaitStarted(500));
        ((EditText) editor.findViewById(R.id.content)).setText("买菜和水果");
        Screens.clickText(editor.getWindow().getDecorView(), "保存");
        LogModel edited = LitePal.order("id desc").find(LogModel.class).get(0);
        assertEquals("买菜和水果", edited.getContent());
        // Editing keeps the first save's date rather than stamping a new one.
        assertEquals(saved.getDate(), edited.getDate());

        Screens.closeAll();
        notes = Screens.open(NoteActivity.class);
        list = notes.findViewById(R.id.list1);
        layout(list);
        // A long press asks for confirmation, and answering yes deletes the only row.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Screens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "是");
        assertEquals(0, LitePal.order("id desc").find(LogModel.class).size());
    }

    @Test
    public void noteWithASensitiveWordIsNotSaved() throws Exception {
        // With ads off, saving is not gated by the ad step.
        AdConfig.adsDisabled = true;
        NoteEditActivity editor = Screens.open(NoteEditActivity.class);
        ((EditText) editor.findViewById(R.id.title)).setText("赌博技巧");
        ((EditText) editor.findViewById(R.id.content)).setText("内容");
        // A title with a blocked word keeps the editor open, so nothing is saved.
        Screens.clickText(editor.getWindow().getDecorView(), "保存");
        assertFalse(editor.isFinishing());
        ((EditText) editor.findViewById(R.id.title)).setText("");
        ((EditText) editor.findViewById(R.id.content)).setText(" ");
        // An empty title and content of a single space are refused with the empty-content toast.
        Screens.clickText(editor.getWindow().getDecorView(), "保存");
        assertEquals("事情内容为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, LitePal.order("id desc").find(LogModel.class).size());
    }

    /**
     * Fills the five memo fields in form order and clears those past the given values; two values
     * fill title and place and empty the other three.
     */
    private static void fill(Activity memo, String... values) {
        int[] ids = {R.id.et_title, R.id.et_place, R.id.et_time, R.id.et_man, R.id.et_content};
        for (int i = 0; i < ids.length; i++) ((EditText) memo.findViewById(ids[i])).setText(i < values.length ? values[i] : "");
    }

    @Test
    public void memoNeedsEachFieldInOrderThenSavesAndEdits() throws Exception {
        MainActivity main = Screens.open(MainActivity.class);
        Screens.clickText(main.findViewById(R.id.main_entries), "备忘录");
        // The starting intent is kept because its date extra must end up on the saved record.
        Intent entry = Screens.awaitStarted(500);
        MemoEditActivity memo = Screens.open(entry);
        String[] toasts = {"未输入标题", "未输入地点", "未输入约定时间", "未添加相约人员", "笔记内容为空"};
        String[] values = {"聚餐", "公园", "周六", "小王", "带伞"};
        // Rounds 0 to 4 fill that many leading fields; each save names the first empty field, so
        // the checks run in form order.
        for (int filled = 0; filled < 5; filled++) {
            fill(memo, java.util.Arrays.copyOf(values, filled));
            Screens.clickText(memo.getWindow().getDecorView(), "保存");
            assertEquals(toasts[filled], ShadowToast.getTextOfLatestToast());
        }
        // A complete form with a blocked word in the content is not saved, and the screen stays
        // open.
        fill(memo, "聚餐", "公园", "周六", "小王", "诈骗");
        Screens.clickText(memo.getWindow().getDecorView(), "保存");
        assertFalse(memo.isFinishing());
        assertEquals(0, LitePal.order("id desc").find(RecordModel.class).size());

        fill(memo, values);
        Screens.clickText(memo.getWindow().getDecorView(), "保存");
        assertTrue(memo.isFinishing());
        RecordModel record = LitePal.order("id desc").find(RecordModel.class).get(0);
        assertEquals("公园", record.getPlace());
        assertEquals(entry.getStringExtra("date"), record.getDate());
        // The time of day is stored as five characters.
        assertEquals(5, record.getTimeToday().length());

        // LogActivity gets the record as its model extra and updates it in place: after saving,
        // still one row, now with the new place.
        LogActivity edit = Screens.open(new Intent(RuntimeEnvironment.getApplication(), LogActivity.class).putExtra("model", record));
        assertEquals("公园", ((EditText) edit.findViewById(R.id.et_place)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_place)).setText("江边");
        Screens.clickText(edit.getWindow().getDecorView(), "保存");
        List<RecordModel> records = LitePal.order("id desc").find(RecordModel.class);
        assertEquals(1, records.size());
        assertEquals("江边", records.get(0).getPlace());
    }

    @Test
    public void countdownTicksPausesIntoANoteAndResets() throws Exception {
        AdConfig.adsDisabled = true;
        // A dated note is saved first, so the notebook has a row whose date could be shown next to
        // the timer's note.
        LogModel dated = new LogModel();
        dated.setContent("买菜");
        dated.setDate(new java.util.Date());
        dated.save();
        // The notebook stays alive beside the timer so its list can be checked after the timer
        // writes a note.
        org.robolectric.android.controller.ActivityController<NoteActivity> notes = org.robolectric.Robolectric.buildActivity(NoteActivity.class).setup();
        RecyclerView list = notes.get().findViewById(R.id.list1);
        layout(list);
        TimerActivity timer = Screens.open(TimerActivity.class);
        TextView shown = timer.findViewById(R.id.showTime);
        // The countdown starts at ten minutes.
        assertEquals("00:10:00", shown.getText().toString());
        click(timer.findViewById(R.id.tv_set));
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        List<View> wheels = new java.util.ArrayList<>();
        // Pickers come out in tree order; setting the third to 3 and the second to 0 gives
        // 00:00:03.
        collectPickers(picker.getWindow().getDecorView(), wheels);
        ((NumberPicker) wheels.get(2)).setValue(3);
        ((NumberPicker) wheels.get(1)).setValue(0);
        Screens.clickText(picker.getWindow().getDecorView(), "确定");
        assertEquals("00:00:03", shown.getText().toString());

        click(timer.findViewById(R.id.qib_start));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // 1.1 s after starting, the display reads 00:00:01.
        assertEquals("00:00:01", shown.getText().toString());
        click(timer.findViewById(R.id.qib_start));
        // Pressing again pauses the countdown and saves a note titled with the time shown.
        assertEquals("00:00:01", LitePal.order("id desc").find(LogModel.class).get(0).getTitle());
        // The record has no date: back on the notebook, its row shows none, not the note's.
        notes.pause().resume();
        layout(list);
        assertEquals("", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.date)).getText().toString());
        // The notebook is destroyed before more looper time passes, so it hears no later events.
        notes.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // While paused, two more seconds leave the display unchanged.
        assertEquals("00:00:01", shown.getText().toString());
        click(timer.findViewById(R.id.qib_reset));
        assertEquals("00:00:00", shown.getText().toString());
        assertNotNull(shown.getTypeface());

        // Run to the end, the countdown stops at zero and the next press starts it again.
        click(timer.findViewById(R.id.qib_start));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("00:00:00", shown.getText().toString());
        click(timer.findViewById(R.id.qib_start));
        // Still only the dated note and the one from the pause, so a press at zero restarts the
        // countdown and writes no note.
        assertEquals(2, LitePal.order("id desc").find(LogModel.class).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNotEquals("00:00:00", shown.getText().toString());
        // Leaving the screen stops the countdown.
        Screens.closeAll();
        // The text is captured after the screens close and must not change over the next two
        // seconds.
        String left = shown.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(left, shown.getText().toString());
    }

    /**
     * Searches depth first, so pickers come out in layout order; a NumberPicker's own children are
     * not searched.
     */
    private static void collectPickers(View view, List<View> out) {
        if (view instanceof NumberPicker) out.add(view);
        else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collectPickers(((android.view.ViewGroup) view).getChildAt(i), out);
        }
    }
}
