// Stand-in for the Tencent speech SDK (not served by any registry): a file recognizer that fetches
// the audio (inline or from its URL), hears it, and reports on the main thread.
package f.j.a.a.a;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.tencent.cloud.qcloudasrsdk.filerecognize.param.QCloudFileRecognitionParams;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class b {
    private c_2 listener;
    private long requests;

    /**
     * The three credentials are ignored in this stub, which hears the audio with programs on this
     * machine, unlike the Tencent SDK, which signs its cloud requests with them.
     */
    public b(String appId, String secretId, String secretKey) {
    }

    public void q(c_2 listener) {
        this.listener = listener;
    }

    public void p(QCloudFileRecognitionParams params) {
        long requestId = ++requests;
        new Thread(() -> {
            String json;
            int code;
            Exception failure = null;
            try {
                File audio = File.createTempFile("recognize", ".audio");
                if (params.sourceType == f.j.a.a.a.g.b.QCloudSourceTypeUrl) {
                    try (InputStream in = new URL(params.url).openStream()) {
                        Files.copy(in, audio.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                } else {
                    Files.write(audio.toPath(), params.data);
                }
                json = Speech.recognize(audio);
                audio.delete();
                code = json.isEmpty() ? 3 : 2;
            } catch (Exception e) {
                failure = e;
                JsonObject error = new JsonObject();
                error.addProperty("code", "FailedOperation");
                error.addProperty("message", String.valueOf(e.getMessage()));
                JsonObject response = new JsonObject();
                response.add("error", error);
                JsonObject reply = new JsonObject();
                reply.add("response", response);
                json = reply.toString();
                code = -1;
            }
            String result = json;
            int resultCode = code;
            Exception error = failure;
            new Handler(Looper.getMainLooper()).post(() -> listener.c(this, requestId, result, resultCode, error));
        }).start();
    }
}
