// Stand-in for the Tencent speech SDK (not served by any registry): what a flash recognition reads.
package f.j.a.a.a.i;

public class f_2 {
    public String path;
    public String voiceFormat;

    public static Object x() {
        return new f_2();
    }

    public void P(String path) {
        this.path = path;
    }

    public void R(String voiceFormat) {
        this.voiceFormat = voiceFormat;
    }
}
