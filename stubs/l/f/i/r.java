// Stand-in for the RxHttp client (not served by any registry), under the names the app calls:
// a small HTTP client over HttpURLConnection.
package l.f.i;

public class r {
    /** Where relative paths such as "api/queryConfigByKey" are sent; the app sets it from its settings. */
    public static String baseUrl = "";

    /** A form POST to url, relative to baseUrl unless it is absolute. */
    public static u r(String url) {
        return new u(url.startsWith("http://") || url.startsWith("https://") ? url : baseUrl + url);
    }

    /** A form POST to url, relative to baseUrl unless it is absolute. */
    public static t q(String url) {
        return new t(url.startsWith("http://") || url.startsWith("https://") ? url : baseUrl + url);
    }
}
