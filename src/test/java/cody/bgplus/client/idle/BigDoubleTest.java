/*
 * Checks BigDouble, a value held as a mantissa and a long base-10 exponent, so it reaches far past
 * double range. Results are compared by exact exponent and by mantissa within 1e-9. The tests
 * cover normalisation after each operation, zero and NaN, dropping addends too small to matter,
 * ordering through compareTo, the toString and parse round trip, and format's suffix table with
 * its scientific fallback.
 */
package cody.bgplus.client.idle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class BigDoubleTest {

    /**
     * The exponent is a long and compared exactly; the mantissa is a double, so a small tolerance
     * allows for rounding.
     */
    private static void assertValue(double mantissa, long exponent, BigDouble actual) {
        assertEquals(exponent, actual.exponent, () -> "exponent of " + actual);
        assertEquals(mantissa, actual.mantissa, 1e-9, () -> "mantissa of " + actual);
    }

    @Test
    void arithmeticKeepsTheMantissaNormalisedAndGoesPastDoubleRange() {
        assertValue(1.2345, 4, BigDouble.of(12345));
        assertValue(5.0, -2, BigDouble.of(0.05));
        // 1.5e3 plus 5e2 is 2000, stored as mantissa 2.0 with exponent 3.
        assertValue(2.0, 3, BigDouble.of(1.5, 3).add(BigDouble.of(5, 2)));
        assertValue(-2.0, 0, BigDouble.of(3).subtract(BigDouble.of(5)));
        assertValue(6.0, 7, BigDouble.of(2, 3).multiply(BigDouble.of(3, 4)));
        // 5e3 divided by 2e2 is 25, stored as 2.5e1; 2 to the 10th is 1024, stored as 1.024e3.
        assertValue(2.5, 1, BigDouble.of(5, 3).divide(BigDouble.of(2, 2)));
        assertValue(1.024, 3, BigDouble.of(2).pow(10));

        // Far beyond a double: 1e400 squared is 1e800, which still compares above the largest double.
        BigDouble huge = BigDouble.of(1, 400).multiply(BigDouble.of(1, 400));
        assertValue(1.0, 800, huge);
        assertValue(1.0, 1600, huge.pow(2));
        // huge still compares above Double.MAX_VALUE, while converting it to a double gives
        // positive infinity rather than failing.
        assertTrue(huge.greaterOrEqual(BigDouble.of(Double.MAX_VALUE)));
        assertEquals(Double.POSITIVE_INFINITY, huge.toDouble());
    }

    @Test
    void zeroNanAndDivisionEdgeCases() {
        // Cancelling to exactly zero gives ZERO, which is absorbing for multiply and neutral for add.
        BigDouble cancelled = BigDouble.of(3).subtract(BigDouble.of(3));
        assertTrue(cancelled.isZero());
        // NaN maps to the ZERO constant itself, checked by identity.
        assertSame(BigDouble.ZERO, BigDouble.of(Double.NaN));
        assertTrue(BigDouble.of(7, 50).multiply(BigDouble.ZERO).isZero());
        assertValue(7.0, 50, BigDouble.ZERO.add(BigDouble.of(7, 50)));
        assertTrue(BigDouble.ZERO.negate().isZero());
        assertEquals(0, BigDouble.ZERO.compareTo(cancelled));

        // Only a zero divisor throws; zero divided by a non-zero value stays zero, and zero to the
        // power 0 is the ONE constant.
        assertThrows(ArithmeticException.class, () -> BigDouble.ONE.divide(BigDouble.ZERO));
        assertTrue(BigDouble.ZERO.divide(BigDouble.of(4)).isZero());
        assertSame(BigDouble.ONE, BigDouble.ZERO.pow(0));
        assertTrue(BigDouble.ZERO.pow(3).isZero());
    }

    @Test
    void addendMoreThanSixteenOrdersSmallerIsDropped() {
        BigDouble big = BigDouble.of(1, 20);
        // 1e20 plus 5e2: the exponents differ by 18, past the 16-order gap, so the larger operand
        // itself is returned, whichever side it is on.
        assertSame(big, big.add(BigDouble.of(5, 2)));
        assertSame(big, BigDouble.of(5, 2).add(big));
        // Within the gap the small value still counts.
        assertValue(1.05, 20, big.add(BigDouble.of(5, 18)));
    }

    @Test
    void compareToOrdersNegativesZeroAndPositivesByValue() {
        // Expected order from most negative to most positive: -2e5, -2e1, -3, -2, zero, 0.5, 2,
        // 1e3, 1e400; a fixed-seed shuffle then a sort must restore it, compared through toString.
        List<BigDouble> expected = List.of(
                BigDouble.of(-2, 5), BigDouble.of(-2, 1), BigDouble.of(-3), BigDouble.of(-2),
                BigDouble.ZERO, BigDouble.of(5, -1), BigDouble.of(2), BigDouble.of(1, 3), BigDouble.of(1, 400));
        List<BigDouble> shuffled = new ArrayList<>(expected);
        Collections.shuffle(shuffled, new Random(7));
        Collections.sort(shuffled);
        assertEquals(expected.toString(), shuffled.toString());
        assertTrue(BigDouble.of(-1, 9).lessThan(BigDouble.ZERO));
    }

    @Test
    void toStringParsesBackAndParseAcceptsItsVariants() {
        // An exponent near a billion shows toString writes the mantissa, an e, then the whole long
        // exponent.
        BigDouble v = BigDouble.of(1.2345, 987_654_321L);
        assertEquals("1.2345e987654321", v.toString());
        assertEquals(0, v.compareTo(BigDouble.parse(v.toString())));
        assertEquals("0e0", BigDouble.ZERO.toString());
        assertTrue(BigDouble.parse("0e0").isZero());

        assertValue(1.5, 3, BigDouble.parse("1.5E3"));
        assertValue(-2.5, -3, BigDouble.parse("-2.5e-3"));
        assertValue(2.5, 2, BigDouble.parse(" 250 "));
        // 10e399 is renormalised on parsing to 1e400; surrounding spaces are trimmed, as 250
        // shows.
        assertValue(1.0, 400, BigDouble.parse("10e399"));
        // null and empty text give zero, while a non-number or a bad exponent throws
        // NumberFormatException.
        assertTrue(BigDouble.parse(null).isZero());
        assertTrue(BigDouble.parse("").isZero());
        assertThrows(NumberFormatException.class, () -> BigDouble.parse("lots"));
        assertThrows(NumberFormatException.class, () -> BigDouble.parse("1.5ex"));
    }

    @Test
    void formatUsesShortScaleSuffixesThenScientific() {
        assertEquals("0", BigDouble.ZERO.format());
        // Below 1000 a whole number prints plain and a fraction with two decimals; from 1000 up a
        // short-scale suffix with two decimals is used, so 1234 prints as 1.23K.
        assertEquals("5", BigDouble.fmt(5));
        assertEquals("0.50", BigDouble.fmt(0.5));
        assertEquals("1.23K", BigDouble.fmt(1234));
        assertEquals("1.23M", BigDouble.fmt(1.23e6));
        assertEquals("-1.50K", BigDouble.fmt(-1500));
        assertEquals("1.00Vg", BigDouble.of(1, 63).format()); // last suffix
        assertEquals("1.00e66", BigDouble.of(1, 66).format()); // past the suffix table
        assertEquals("7.89e99", BigDouble.of(7.89, 99).format());
    }

}
