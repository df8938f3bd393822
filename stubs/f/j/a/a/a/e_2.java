// Stand-in for the Tencent speech SDK (not served by any registry): hears a flash recognition's reply.
package f.j.a.a.a;

public interface e_2 {
    void a(d_2 recognizer, String result, Exception error);
}
