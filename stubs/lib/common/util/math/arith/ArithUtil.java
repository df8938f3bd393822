// Stand-in for the lib.common arithmetic helper (not served by any registry).
package lib.common.util.math.arith;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ArithUtil {
    /** a / b rounded half up to the given number of decimals. */
    public static double div(double a, double b, int scale) {
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), scale, RoundingMode.HALF_UP).doubleValue();
    }
}
