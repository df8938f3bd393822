// Stand-in for the RxHttp client's response parser (not served by any registry): an anonymous
// subclass captures the type the reply is parsed into.
package l.f.j;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class c_2<T> {
    public final Type type;

    protected c_2() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
