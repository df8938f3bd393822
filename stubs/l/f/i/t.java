// Stand-in for the RxHttp client (not served by any registry): a form POST that sends its fields and
// headers and parses the JSON reply with Gson into the type asked for, as an RxJava 3 Observable.
package l.f.i;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class t {
    private final String url;
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();

    t(String url) {
        this.url = url;
    }

    /** Adds a form field. */
    public t u(String key, Object value) {
        fields.put(key, value);
        return this;
    }

    /** Adds a request header. */
    public t h(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /** Posts and parses the reply as the given class. */
    public <T> Observable<T> b(Class<T> type) {
        return parse(type);
    }

    /** Posts and parses the reply as the type the parser captures. */
    public <T> Observable<T> c(l.f.j.c_2<T> parser) {
        return parse(parser.type);
    }

    private <T> Observable<T> parse(Type type) {
        return Observable.fromCallable(() -> {
            T value = new Gson().fromJson(post(), type);
            if (value == null) throw new IOException("empty reply from " + url);
            return value;
        }).subscribeOn(Schedulers.io());
    }

    String post() throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        if (code / 100 != 2) throw new IOException("HTTP " + code + " from " + url);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
