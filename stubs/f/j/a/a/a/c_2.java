// Stand-in for the Tencent speech SDK (not served by any registry): hears a file recognition's end.
package f.j.a.a.a;

public interface c_2 {
    /** resultCode 2 carries the text, 3 means nothing was heard, -1 an error reply. */
    void c(b recognizer, long requestId, String resultJson, int resultCode, Exception error);
}
