/*
 * Tests local-network file transfer end to end under Robolectric, with generated pictures sent
 * through TransmissionActivity to the receiving page NewActivity. The receiver's address travels
 * as a QR code, which is decoded with CodeUtils and given to ScanActivity by writing straight into
 * its capture manager's result LiveData. Transfer state shared between screens lives in the
 * AppState singleton, so tests that change it restore it afterwards. Other tests cover the scan
 * page's address filter, TransmissionActivity's checks on its intent extras, and CloneActivity's
 * routing when a send or a receive is already running.
 */
package kitu.king.picture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.king.zxing.util.CodeUtils;
import com.quexin.pickmedialib.MediaModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import kitu.king.picture.activity.CloneActivity;
import kitu.king.picture.activity.NewActivity;
import kitu.king.picture.activity.OldActivity;
import kitu.king.picture.activity.ScanActivity;
import kitu.king.picture.activity.TransmissionActivity;
import kitu.king.picture.transfer.AppState;
import kitu.king.picture.util.UserManager;

/**
 * File transfer with both ends on this machine: the receiving page listens on 127.0.0.1, the
 * sending pages pick, scan and send to it. Only sendsPickedPicturesToTheReceiver starts the
 * receiving thread, which then runs for the rest of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private Application app;

    @Before
    public void setUp() {
        // Each test starts from no open screens and with storage and camera granted, so pages go
        // straight on without a permission prompt.
        Screens.closeAll();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * Makes a one-frame 64x64 picture of a solid colour with ffmpeg's lavfi colour source; -y
     * overwrites a file left by an earlier run, and the test depends on MediaFiles.run being able
     * to start ffmpeg.
     */
    private File picture(String name, String color) throws Exception {
        File file = new File(app.getFilesDir(), name);
        MediaFiles.run("ffmpeg", "-y", "-f", "lavfi", "-i", "color=c=" + color + ":s=64x64", "-frames:v", "1", file.getPath());
        return file;
    }

    /** What the camera would read from a QR code, handed to the scan page's camera scan. */
    @SuppressWarnings("unchecked")
    private static void scan(ScanActivity scan, String text) throws Exception {
        // The private fields captureManager and mResultLiveData are reached by name, so renaming
        // either one breaks this with NoSuchFieldException; setValue delivers the result to
        // observers on the main looper, and settle gives them 100 ms to react.
        java.lang.reflect.Field manager = ScanActivity.class.getDeclaredField("captureManager");
        manager.setAccessible(true);
        Object camera = manager.get(scan);
        java.lang.reflect.Field results = camera.getClass().getDeclaredField("mResultLiveData");
        results.setAccessible(true);
        ((MutableLiveData<Result>) results.get(camera)).setValue(new Result(text, null, null, BarcodeFormat.QR_CODE));
        Screens.settle(100);
    }

    /**
     * Polls up to 100 times with 100 ms settles, about 10 seconds in all, and then fails with the
     * dialog text as the message.
     */
    private static void awaitDialog(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !Screens.dialogShown(text); i++) Screens.settle(100);
        assertTrue(text, Screens.dialogShown(text));
    }

    @Test
    public void sendsPickedPicturesToTheReceiver() throws Exception {
        File red = picture("red.png", "red");
        File blue = picture("blue.png", "blue");
        ArrayList<MediaModel> one = new ArrayList<>();
        one.add(new MediaModel(red.getPath(), red.getName(), red.length(), 1));

        // Nothing listens yet: the send ends in the failure dialog.
        TransmissionActivity.Companion.start(app, 1, one, "127.0.0.1");
        // The companion start only queues the intent, so the test opens the started screen itself.
        Screens.open(Screens.awaitStarted(500));
        awaitDialog("发送失败！请检查两台设备是否在同一网络下！");

        // The receiver shows its Wi-Fi address as a QR code and listens.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        MainActivity main = Screens.open(MainActivity.class);
        Screens.clickText(main.findViewById(R.id.main_entries), "接收文件");
        NewActivity receiver = Screens.open(Screens.awaitStarted(500));
        // The second click must not register a second network receiver, which receiversOf checks.
        receiver.findViewById(ViewIds.start_receive).performClick();
        receiver.findViewById(ViewIds.start_receive).performClick();
        assertEquals(1, receiversOf(NewActivity.class));
        ImageView qr = receiver.findViewById(ViewIds.qr_code);
        // Decodes the bitmap in the ImageView, so the address is read the same way a camera would
        // read it.
        String address = CodeUtils.parseQRCode(((BitmapDrawable) qr.getDrawable()).getBitmap());
        assertEquals("127.0.0.1", address);

        // The sender picks two pictures, scans the code and sends them.
        Screens.clickText(main.findViewById(R.id.main_entries), "发送文件");
        OldActivity sender = Screens.open(Screens.awaitStarted(500));
        sender.findViewById(ViewIds.pick_first).performClick();
        Intent picker = shadowOf(sender).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        Intent picked = new Intent().setData(Uri.fromFile(red));
        // The clip data carries red and then blue, and the send order follows it, as the receiver
        // log later shows.
        picked.setClipData(ClipData.newRawUri("", Uri.fromFile(red)));
        picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(blue)));
        shadowOf(sender).receiveResult(picker, Activity.RESULT_OK, picked);
        // After a successful pick the sender starts the scan page for a result.
        Intent scanning = shadowOf(sender).getNextStartedActivityForResult().intent;
        ScanActivity scan = Screens.open(scanning);
        scan(scan, address);
        assertTrue(scan.isFinishing());
        // Clears the queued starts so that awaitStarted returns the TransmissionActivity started
        // by the scan result, not an earlier intent.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(sender).receiveResult(scanning, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        TransmissionActivity transmission = Screens.open(Screens.awaitStarted(500));
        awaitDialog("发送完成！");

        String saved = App.getInstance().getSavePath();
        // Byte-for-byte equality proves each file arrived whole under its own name in the save
        // path.
        assertArrayEquals(Files.readAllBytes(red.toPath()), Files.readAllBytes(new File(saved, "red.png").toPath()));
        assertArrayEquals(Files.readAllBytes(blue.toPath()), Files.readAllBytes(new File(saved, "blue.png").toPath()));
        // The receiver logs one line per file, in the order the files were received.
        assertEquals("已接收：red.png\n已接收：blue.png\n",
                ((TextView) receiver.findViewById(ViewIds.tv_waiting_connection)).getText().toString());
        androidx.recyclerview.widget.RecyclerView list = transmission.findViewById(ViewIds.recyclerTransmission);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(Screens.findText(list, "发送完成") != null);
    }

    @Test
    public void scanAcceptsOnlyAnIpv4Address() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ScanActivity denied = Screens.open(ScanActivity.class);
        // Without camera permission the page shows a notice in emptyView instead of scanning.
        assertTrue(Screens.findText(denied.findViewById(ViewIds.emptyView), "未授予相机权限，无法使用") != null);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity scan = Screens.open(ScanActivity.class);
        // A URL that merely contains an IPv4 address is rejected with a toast, and the page stays
        // open.
        scan(scan, "http://example.com/1.2.3.4");
        assertEquals("未识别的设备！", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
        // A bare address finishes the page with RESULT_OK and returns the address in the ipAddress
        // extra.
        scan(scan, "192.168.1.20");
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("192.168.1.20", shadowOf(scan).getResultIntent().getStringExtra("ipAddress"));
    }

    @Test
    public void transmissionClosesOnBadIntentData() throws Exception {
        // Type 1 with no address and type 2 with an address but no videos each end with a toast
        // and finish.
        TransmissionActivity noAddress = Screens.open(new Intent(app, TransmissionActivity.class).putExtra("transmissionType", 1));
        assertEquals("传输错误！", ShadowToast.getTextOfLatestToast());
        assertTrue(noAddress.isFinishing());
        TransmissionActivity noVideos = Screens.open(new Intent(app, TransmissionActivity.class)
                .putExtra("transmissionType", 2).putExtra("transmissionAddress", "127.0.0.1"));
        assertEquals("视频错误！", ShadowToast.getTextOfLatestToast());
        assertTrue(noVideos.isFinishing());
        // A non-empty sendAddress counts as a running send in
        // cloneFollowsTheTransferThatIsRunning, so it is cleared here.
        AppState.INSTANCE.setSendAddress("");
    }

    /** The network receivers the screen has registered and not taken back. */
    private long receiversOf(Class<?> screen) {
        // Matches by class-name prefix, so inner or anonymous receiver classes of the screen are
        // counted as well.
        return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.getBroadcastReceiver().getClass().getName().startsWith(screen.getName())).count();
    }

    @Test
    public void cloneFollowsTheTransferThatIsRunning() throws Exception {
        Screens.beVip();
        // The receiving thread from sendsPickedPicturesToTheReceiver may have left this flag set
        // for the rest of the process, so it is saved and restored in finally.
        boolean receiverStarted = AppState.INSTANCE.getReceiverStarted();
        // A receiver already runs and has logged a file; this device has no Wi-Fi address.
        AppState.INSTANCE.setReceiverStarted(true);
        AppState.INSTANCE.setReceiveState(1);
        AppState.INSTANCE.setReceivedLog("已接收：red.png\n");
        try {
            MainActivity main = Screens.open(MainActivity.class);
            Screens.clickText(main.findViewById(R.id.main_entries), "文件互传");
            CloneActivity clone = Screens.open(Screens.awaitStarted(500));
            // Two clicks must leave only one registered receiver.
            clone.findViewById(R.id.receive_file_img).performClick();
            clone.findViewById(R.id.receive_file_img).performClick();
            assertEquals(1, receiversOf(CloneActivity.class));
            // Robolectric gives this device no Wi-Fi address here, so the page shows its
            // connection hint.
            assertTrue(Screens.dialogShown("请连接发送设备热点或在同一无线网络下，否则无法传输！"));
            // The log is read from AppState, so text logged before the page opened still appears.
            assertEquals("已接收：red.png\n", ((TextView) clone.findViewById(R.id.tv_waiting_connection)).getText().toString());
            // While receiveState is 1, choosing media is refused with a toast.
            clone.findViewById(R.id.go_select_media).performClick();
            Screens.settle(100);
            assertEquals("正在接收中，请稍后...", ShadowToast.getTextOfLatestToast());

            // A send runs: its page reopens instead of a new pick.
            AppState.INSTANCE.setReceiveState(0);
            AppState.transmissionMedia.add(new MediaModel("/sdcard/a.png", "a.png", 1, 1));
            AppState.INSTANCE.setSendAddress("127.0.0.1");
            clone.findViewById(R.id.send_file_img).performClick();
            Screens.settle(100);
            assertEquals("正在发送中，请稍后...", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, clone.findViewById(R.id.cl_new).getVisibility());
            shadowOf(app).clearNextStartedActivities();
            clone.findViewById(R.id.go_select_media).performClick();
            // The running send reopens TransmissionActivity without extras, so that page must take
            // its data from AppState.
            Intent reopened = Screens.awaitStarted(500);
            assertEquals(TransmissionActivity.class.getName(), reopened.getComponent().getClassName());
            assertNull(reopened.getExtras());

            // Nothing runs: the send panel, then the kind of file, then the picker.
            AppState.INSTANCE.setSendAddress("");
            clone.findViewById(R.id.send_file_img).performClick();
            Screens.settle(100);
            assertEquals(View.VISIBLE, clone.findViewById(R.id.cl_new).getVisibility());
            clone.findViewById(R.id.go_select_media).performClick();
            Screens.settle(100);
            android.app.Dialog kinds = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            kinds.findViewById(R.id.qib_video).performClick();
            assertEquals("video/*", shadowOf(clone).getNextStartedActivityForResult().intent.getType());
        } finally {
            AppState.INSTANCE.setReceiverStarted(receiverStarted);
            AppState.INSTANCE.setReceiveState(0);
            AppState.INSTANCE.setReceivedLog("");
            AppState.transmissionMedia.clear();
            AppState.INSTANCE.setSendAddress("");
            UserManager.getInstance().logout();
        }
    }
}
