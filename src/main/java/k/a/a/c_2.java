/*
 * Abstract base that declares operations on long millisecond instants, int values, Locale text and
 * Joda ReadablePartial values. It also declares accessors returning g_2 and DateTimeFieldType.
 * Only K has a body.
 */
package k.a.a;

import java.util.Locale;

public abstract class c_2 {

	public long K(long instant, int value) {
		return I(instant, value);
	}

	public abstract boolean A();

	public abstract boolean B();

	public abstract long C(long instant);

	public abstract long D(long instant);

	public abstract long E(long instant);

	public abstract long F(long instant);

	public abstract long G(long instant);

	public abstract long H(long instant);

	public abstract long I(long instant, int value);

	public abstract long J(long instant, String text, Locale locale);

	public abstract long a(long instant, int value);

	public abstract long b(long instant, long value);

	public abstract int c(long instant);

	public abstract String d(int value, Locale locale);

	public abstract String e(long instant, Locale locale);

	public abstract String f(org.joda.time.ReadablePartial partial, Locale locale);

	public abstract String g(int value, Locale locale);

	public abstract String h(long instant, Locale locale);

	public abstract String i(org.joda.time.ReadablePartial partial, Locale locale);

	public abstract int j(long instant, long otherInstant);

	public abstract long k(long instant, long otherInstant);

	public abstract g_2 l();

	public abstract g_2 m();

	public abstract int n(Locale locale);

	public abstract int o();

	public abstract int p(long instant);

	public abstract int q(org.joda.time.ReadablePartial partial);

	public abstract int r(org.joda.time.ReadablePartial partial, int[] values);

	public abstract int s();

	public abstract int t(long instant);

	public abstract int u(org.joda.time.ReadablePartial partial);

	public abstract int v(org.joda.time.ReadablePartial partial, int[] values);

	public abstract String w();

	public abstract g_2 x();

	public abstract org.joda.time.DateTimeFieldType y();

	public abstract boolean z(long instant);
}
