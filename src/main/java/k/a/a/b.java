package k.a.a;

import java.io.Serializable;

/**
 * Final and Serializable. All construction is passed to the superclass.
 */
public final  class b extends k.a.a.x.d_2 implements p, Serializable {

	public b() {
		super();
	}

	public b(long instant, f_2 zone) {
		super(instant,zone);
	}

	public b(int year, int monthOfYear, int dayOfMonth,
						 int hourOfDay, int minuteOfHour, int secondOfMinute, int millisOfSecond, a chronology) {
		super(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour, secondOfMinute, millisOfSecond, chronology);
	}

	/**
	 * Returns this same instance, not a copy.
	 */
	@Override
	public b j(){
		return this;
	}

}
