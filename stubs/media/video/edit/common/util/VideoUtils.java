// Stand-in for the media.video.edit helper library (not served by any registry).
package media.video.edit.common.util;

import android.content.Context;
import android.os.Environment;

import com.quexin.pickmedialib.MediaUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class VideoUtils {
    public static String formatTime(int millis) {
        return MediaUtil.formatTime(millis);
    }

    /** Copies the video into the shared Movies folder and tells the media store of it. */
    public static void saveToAlbum(Context context, String path) {
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        album.mkdirs();
        File target = new File(album, new File(path).getName());
        try {
            Files.copy(new File(path).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            MediaUtil.scanFile(context, target.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
