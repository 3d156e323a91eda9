package cody.bgplus.client.idle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Arbitrary-magnitude number stored as {@code mantissa × 10^exponent}, where the
 * mantissa is normalised to {@code [1, 10)}. This lets values grow far beyond the
 * range of a {@code long}.
 *
 * <p>Precision is preserved as long as addends are within ~16 orders of
 * magnitude of the accumulated value; smaller addends are dropped.
 */
@Environment(EnvType.CLIENT)
public final class BigDouble implements Comparable<BigDouble> {

    public final double mantissa; // |mantissa| in [1, 10) or 0
    public final long exponent;

    public static final BigDouble ZERO = new BigDouble(0.0, 0L);
    public static final BigDouble ONE = new BigDouble(1.0, 0L);

    private static final int PRECISION_GAP = 16;

    private BigDouble(double mantissa, long exponent) {
        this.mantissa = mantissa;
        this.exponent = exponent;
    }

    /** Build from a mantissa and exponent, normalising the mantissa into {@code [1,10)}. */
    public static BigDouble of(double mantissa, long exponent) {
        // Zero and NaN both collapse to ZERO. Positive and negative infinity become ±1 ×
        // 10^Long.MAX_VALUE.
        if (mantissa == 0.0 || Double.isNaN(mantissa)) return ZERO;
        if (Double.isInfinite(mantissa)) return mantissa > 0
                ? new BigDouble(1.0, Long.MAX_VALUE)
                : new BigDouble(-1.0, Long.MAX_VALUE);
        double m = mantissa;
        long e = exponent;
        double abs = Math.abs(m);
        if (abs >= 10.0) {
            // Example: 12345 gives shift 4, so m becomes 1.2345 and e goes up by 4. For 0.05,
            // log10 is about -1.3 and its floor is -2, so m becomes 5 and e goes down by 2.
            int shift = (int) Math.floor(Math.log10(abs));
            m /= Math.pow(10.0, shift);
            e += shift;
        } else if (abs < 1.0) {
            int shift = (int) Math.floor(Math.log10(abs));
            m /= Math.pow(10.0, shift);
            e += shift;
        }
        // Floating-point fix-ups.
        if (Math.abs(m) >= 10.0) { m /= 10.0; e += 1; }
        if (Math.abs(m) < 1.0 && m != 0.0) { m *= 10.0; e -= 1; }
        return new BigDouble(m, e);
    }

    public static BigDouble of(double value) {
        return of(value, 0L);
    }

    /** Convenience: {@code 10^log10}. */
    public static BigDouble fromLog10(double log10) {
        // Flooring leaves a fractional part in [0, 1), so m lies in [1, 10). Example: 2.5 gives e
        // = 2 and m ≈ 3.162.
        long e = (long) Math.floor(log10);
        double m = Math.pow(10, log10 - e);
        return of(m, e);
    }

    public boolean isZero() {
        return mantissa == 0.0;
    }

    public BigDouble add(BigDouble o) {
        if (this.isZero()) return o;
        if (o.isZero()) return this;
        BigDouble big = this;
        BigDouble small = o;
        if (big.exponent < small.exponent) {
            big = o;
            small = this;
        }
        long gap = big.exponent - small.exponent;
        // Beyond 16 orders of magnitude the smaller value is below double precision, so the larger
        // is returned unchanged. Example: 1e20 + 5e2 returns 1e20.
        if (gap > PRECISION_GAP) return big; // small addend invisible
        // Opposite signs can cancel the mantissa to below 1 or to 0. of() renormalises the result,
        // and an exact 0 becomes ZERO.
        double m = big.mantissa + small.mantissa * Math.pow(10.0, -(double) gap);
        return of(m, big.exponent);
    }

    public BigDouble subtract(BigDouble o) {
        return add(o.negate());
    }

    public BigDouble negate() {
        return isZero() ? ZERO : new BigDouble(-mantissa, exponent);
    }

    public BigDouble multiply(BigDouble o) {
        if (this.isZero() || o.isZero()) return ZERO;
        return of(mantissa * o.mantissa, exponent + o.exponent);
    }

    public BigDouble multiply(double scalar) {
        if (this.isZero() || scalar == 0.0) return ZERO;
        return of(mantissa * scalar, exponent);
    }

    public BigDouble divide(BigDouble o) {
        if (o.isZero()) throw new ArithmeticException("BigDouble divide by zero");
        if (this.isZero()) return ZERO;
        return of(mantissa / o.mantissa, exponent - o.exponent);
    }

    /** Approximate {@code this^p} for a positive base. */
    public BigDouble pow(double p) {
        // A zero base gives ONE for p == 0 and ZERO otherwise.
        if (isZero()) return p == 0 ? ONE : ZERO;
        double log10 = exponent + Math.log10(mantissa);
        return fromLog10(p * log10);
    }

    @Override
    public int compareTo(BigDouble o) {
        if (this.isZero() && o.isZero()) return 0;
        boolean negA = this.mantissa < 0;
        boolean negB = o.mantissa < 0;
        if (negA != negB) return negA ? -1 : 1;
        // Signs are settled above, and zero ranks above every negative value. For two negatives
        // with the same exponent, Double.compare on the mantissas already orders them correctly,
        // so only an exponent difference flips the result.
        int mag;
        if (this.isZero()) mag = (o.mantissa > 0) ? -1 : 1;
        else if (o.isZero()) mag = (this.mantissa > 0) ? 1 : -1;
        else if (this.exponent != o.exponent) mag = Long.compare(this.exponent, o.exponent);
        else mag = Double.compare(this.mantissa, o.mantissa);
        // Between two negatives a larger exponent means a smaller value.
        return (negA && this.exponent != o.exponent) ? -mag : mag;
    }

    public boolean lessThan(BigDouble o) {
        return compareTo(o) < 0;
    }

    public boolean greaterOrEqual(BigDouble o) {
        return compareTo(o) >= 0;
    }

    /** Approximate as a double; overflows to infinity if out of range. */
    public double toDouble() {
        // Exponents above about 308 give infinity, and exponents far below about -324 give 0.
        return mantissa * Math.pow(10.0, exponent);
    }

    @Override
    public String toString() {
        if (isZero()) return "0e0";
        return mantissa + "e" + exponent;
    }

    /** Parses strings produced by {@link #toString()}. Tolerant of plain numbers. */
    public static BigDouble parse(String s) {
        // Null or empty input gives ZERO. Malformed text throws NumberFormatException. Example:
        // "1.5e3" parses to 1.5 × 10^3.
        if (s == null || s.isEmpty()) return ZERO;
        int e = s.indexOf('e');
        if (e < 0) e = s.indexOf('E');
        if (e < 0) return of(Double.parseDouble(s.trim()));
        double m = Double.parseDouble(s.substring(0, e).trim());
        long ex = Long.parseLong(s.substring(e + 1).trim());
        return of(m, ex);
    }

    /**
     * Sortable key string: the exponent offset and zero-padded, followed by the
     * mantissa with fixed precision. Zero gets the lowest exponent key.
     */
    public String toSortKey() {
        // Adding 10^18 keeps the key non-negative for exponents down to -10^18. Padding to 19
        // digits makes string order follow exponent order, and the mantissa breaks ties. Zero maps
        // to all zeros.
        long e = isZero() ? Long.MIN_VALUE : exponent;
        double m = isZero() ? 0.0 : mantissa;
        long shifted = (e == Long.MIN_VALUE) ? 0 : e + 1_000_000_000_000_000_000L;
        return String.format("%019d|%017.15f", shifted, m);
    }

    /** Short-scale suffixes, aligned to exponent/3 (0 = none, 1 = K, 2 = M, …). */
    private static final String[] SUFFIXES = {
            "", "K", "M", "B", "T",
            "Qa", "Qi", "Sx", "Sp", "Oc", "No",
            "Dc", "UDc", "DDc", "TDc", "QaDc", "QiDc", "SxDc", "SpDc", "OcDc", "NoDc",
            "Vg"
    };

    /** Human-readable form: {@code 1.23M}, {@code 456K}, {@code 7.89e99}. */
    public String format() {
        if (isZero()) return "0";
        boolean neg = mantissa < 0;
        double absMant = Math.abs(mantissa);
        long absExp = exponent;
        // floorDiv picks the suffix group. Example: 4.56e7 gives group 2 ("M") and within 1, so
        // lead is 45.6 and the result is "45.6M".
        long group = Math.floorDiv(absExp, 3);
        long within = absExp - group * 3;
        double lead = absMant * Math.pow(10.0, within);
        String s;
        // Below 10^3 no suffix applies, and the value itself is printed.
        if (exponent < 3) {
            double v = absMant * Math.pow(10.0, absExp);
            // Exponents of zero or below render as a plain integer if whole.
            if (v == Math.floor(v) && absExp <= 0) {
                s = String.format("%.0f", v);
            } else {
                s = trim(v);
            }
        } else if (group < 0 || group >= SUFFIXES.length) {
            s = String.format("%.2fe%d", absMant, absExp);
        } else {
            s = trim(lead) + SUFFIXES[(int) group];
        }
        return neg ? "-" + s : s;
    }

    /** Format any double via {@link #of(double)}. */
    public static String fmt(double d) {
        return BigDouble.of(d).format();
    }

    /**
     * Values of 100 or more keep one decimal, e.g. 456 gives "456.0". Smaller values keep two.
     */
    private static String trim(double v) {
        if (v >= 100) return String.format("%.1f", v);
        if (v >= 10) return String.format("%.2f", v);
        return String.format("%.2f", v);
    }
}
