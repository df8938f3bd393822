// Stand-in for the RxHttp client (not served by any registry): the POST that r.r gives; its fields
// are sent as a form.
package l.f.i;

public class u extends t {
    u(String url) {
        super(url);
    }
}
