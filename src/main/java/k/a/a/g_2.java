package k.a.a;

public abstract class g_2 implements Comparable<g_2> {

	/**
	 * Subtracts the value from the instant; Integer.MIN_VALUE is passed on as a long
	 * because it cannot be negated as an int.
	 */
	public long s(long instant, int value) {
		if (value == Integer.MIN_VALUE) {
			return t(instant, (long) value);
		}
		return a(instant, -value);
	}

	public long t(long instant, long value) {
		// Negating Long.MIN_VALUE overflows back to itself, so it is rejected instead.
		if (value == Long.MIN_VALUE) {
			throw new ArithmeticException("Long.MIN_VALUE cannot be negated");
		}
		return b(instant, -value);
	}

	public abstract long a(long instant, int value);

	public abstract long b(long instant, long value);

	public abstract int g(long instant, long otherInstant);

	public abstract long h(long instant, long otherInstant);

	public abstract org.joda.time.DurationFieldType k();

	public abstract long n();

	public abstract boolean q();

	public abstract boolean r();

}
