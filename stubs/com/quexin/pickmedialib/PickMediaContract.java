// Stand-in for the pickmedialib picker (not served by any registry): picks through the system's
// document picker and hands back each chosen file as a MediaModel with a readable path (content is
// copied into the app's cache).
package com.quexin.pickmedialib;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.activity.result.contract.ActivityResultContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PickMediaContract extends ActivityResultContract<PickerRequest, PickResult> {
    private Context context;
    private PickerRequest request = new PickerRequest();

    @Override
    public Intent createIntent(Context context, PickerRequest request) {
        this.context = context.getApplicationContext();
        this.request = request;
        String mime = request.type == PickerRequest.IMAGE ? "image/*" : request.type == PickerRequest.VIDEO ? "video/*" : "audio/*";
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request.max > 1);
    }

    @Override
    public PickResult parseResult(int resultCode, Intent intent) {
        ArrayList<MediaModel> picked = new ArrayList<>();
        if (resultCode == android.app.Activity.RESULT_OK && intent != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            ClipData clip = intent.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (intent.getData() != null) {
                uris.add(intent.getData());
            }
            for (Uri uri : uris.subList(0, Math.min(uris.size(), request.max))) {
                MediaModel model = toModel(uri);
                if (model != null) picked.add(model);
            }
        }
        // Fewer files than the request needs is no pick at all.
        if (picked.size() < request.min) picked.clear();
        return new PickResult(request.type, request.requestCode, picked);
    }

    private MediaModel toModel(Uri uri) {
        try {
            File file;
            if ("file".equals(uri.getScheme())) {
                file = new File(uri.getPath());
            } else {
                String name = uri.getLastPathSegment();
                try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                }
                file = new File(context.getCacheDir(), "picked/" + name);
                file.getParentFile().mkdirs();
                try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            }
            MediaModel model = new MediaModel(file.getPath(), file.getName(), file.length(), request.type);
            if (request.type != PickerRequest.IMAGE) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getPath());
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (duration != null) model.setDuration(Long.parseLong(duration));
                } catch (RuntimeException ignored) {
                    // Not a media file the retriever can read: its duration stays 0.
                } finally {
                    retriever.release();
                }
            }
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
