/*
 * Final Joda-Time date-time whose constructors pass straight to BaseDateTime: the current time, an
 * instant in a zone, or field values in a chronology. j returns the same object.
 */
package k.a.a;

import java.io.Serializable;

public final  class b extends org.joda.time.base.BaseDateTime implements org.joda.time.ReadableDateTime, Serializable {

	public b() {
		super();
	}

	public b(long instant, org.joda.time.DateTimeZone zone) {
		super(instant,zone);
	}

	public b(int year, int monthOfYear, int dayOfMonth,
						 int hourOfDay, int minuteOfHour, int secondOfMinute, int millisOfSecond, org.joda.time.Chronology chronology) {
		super(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour, secondOfMinute, millisOfSecond, chronology);
	}

	public b j(){
		return this;
	}

}
