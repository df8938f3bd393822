package k.a.a;

import java.io.Serializable;

public final class k_2 extends k.a.a.x.b
							       implements  r, Serializable {

	/**
	 * Final, so c() always returns the constructor value.
	 */
	private final long a;

	public k_2() {
		super();
		// Captures e_2.b() once, at construction.
		a = e_2.b();
	}

	public k_2(long instant) {
		super();
		this.a = instant;
	}

	@Override
	public long c() {
		return this.a;
	}

	@Override
	public  a e(){
		return k.a.a.y.u.Y();
	}

	@Override
	public k_2 l() {
		return this;
	}

}
