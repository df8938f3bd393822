// Stand-in for the Tencent speech SDK (not served by any registry): a flash recognizer that hears a
// local file and replies, on the main thread, in the flash reply's JSON shape.
package f.j.a.a.a;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;

import f.j.a.a.a.i.f_2;

public class d_2 {
    private e_2 listener;

    public d_2(String appId, String secretId, String secretKey) {
    }

    public void n(e_2 listener) {
        this.listener = listener;
    }

    public void m(f_2 params) {
        new Thread(() -> {
            String reply = null;
            Exception error = null;
            try {
                JsonObject result = new JsonObject();
                result.addProperty("text", Speech.recognize(new File(params.path)));
                JsonArray results = new JsonArray();
                results.add(result);
                JsonObject json = new JsonObject();
                json.addProperty("code", 0);
                json.addProperty("message", "success");
                json.add("flash_result", results);
                reply = json.toString();
            } catch (Exception e) {
                error = e;
            }
            String answer = reply;
            Exception failure = error;
            new Handler(Looper.getMainLooper()).post(() -> listener.a(this, answer, failure));
        }).start();
    }
}
