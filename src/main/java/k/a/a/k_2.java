/*
 * Immutable Joda instant fixed at construction, either the current time or a given millisecond
 * value, and always reported in the UTC ISO chronology. l returns the same object.
 */
package k.a.a;

import java.io.Serializable;

public final class k_2 extends org.joda.time.base.AbstractInstant
							       implements  org.joda.time.ReadableInstant, Serializable {

	/**
	 * Final, so getMillis() always returns the constructor value.
	 */
	private final long a;

	public k_2() {
		super();
		// Captures DateTimeUtils.currentTimeMillis() once, at construction.
		a = org.joda.time.DateTimeUtils.currentTimeMillis();
	}

	/**
	 * Any long is accepted, including negative values before 1970.
	 */
	public k_2(long instant) {
		super();
		this.a = instant;
	}

	@Override
	public long getMillis() {
		return this.a;
	}

	@Override
	public  org.joda.time.Chronology getChronology(){
		return org.joda.time.chrono.ISOChronology.getInstanceUTC();
	}

	public k_2 l() {
		return this;
	}

}
