// Stand-in for the RxHttp client (not served by any registry): a POST whose fields and headers are
// sent like a form's, for the endpoints that take a JSON body.
package l.f.i;

public class u extends t {
    u(String url) {
        super(url);
    }
}
