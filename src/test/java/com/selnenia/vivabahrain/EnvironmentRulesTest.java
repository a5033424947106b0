/*
 * Checks Environment's static helpers with no backend. The Robolectric runner supplies the
 * application context that checkFormats is given. The cases pin down the number of decimal places
 * and rounding, VAT, adding and removing the 973 prefix, the codes checkFormats returns, and
 * reading and rewriting dates.
 */
package com.selnenia.vivabahrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnenia.vivabahrain.data.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The Environment rules that amounts, numbers and dates on the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentRulesTest {

    @Test
    public void amountsShowFilsAndVatIsAdded() {
        // 12.5 is padded to three places.
        assertEquals("12.500", Environment.formatBigDecimal(new BigDecimal("12.5"), 3).toPlainString());
        // 1.23456 comes out with three places, rounded up to 1.235, even though 2 is passed.
        assertEquals("1.235", Environment.formatBigDecimal(new BigDecimal("1.23456"), 2).toPlainString());
        // The one-argument form prints 1E+1 as plain 10.
        assertEquals("10", Environment.formatBigDecimal(new BigDecimal("1E+1")).toPlainString());
        // compareTo ignores scale, so any equal value passes; 5 plus VAT equals 5.5, a 10% rate.
        assertEquals(0, new BigDecimal("5.500").compareTo(Environment.getAmountWithVat(new BigDecimal("5"))));
    }

    @Test
    public void msisdnPrefixesComeAndGoOnce() {
        // The prefix is stripped with or without a plus sign, and a bare number is left as it is.
        assertEquals("36123456", Environment.removeCodeFromMsisdn("97336123456"));
        assertEquals("36123456", Environment.removeCodeFromMsisdn("+97336123456"));
        assertEquals("36123456", Environment.removeCodeFromMsisdn("36123456"));
        // The prefix is added only when it is missing, so it is never doubled.
        assertEquals("97336123456", Environment.addCodeToMsisdn("36123456"));
        assertEquals("97336123456", Environment.addCodeToMsisdn("97336123456"));
        assertEquals(0, Environment.checkFormats(RuntimeEnvironment.getApplication(), "mobile", "+97336123456"));
        // A valid mobile number gives 0; the same number one digit short gives 2.
        assertEquals(2, Environment.checkFormats(RuntimeEnvironment.getApplication(), "mobile", "+9733612345"));
    }

    @Test
    public void serverDatesAreReadAndRewritten() {
        assertEquals("01/05/2024", Environment.convertDateFormat("2024-05-01", "yyyy-MM-dd", "dd/MM/yyyy"));
        // The 24-hour time 13:45:10 becomes 1:45 PM with the seconds dropped, and the month is
        // written as a short name.
        assertEquals("01-May-2024 | 1:45 PM", Environment.getOrderTransactionDateTime("2024-05-01 13:45:10"));
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date());
        // 86400000 ms is one day, so this is yesterday's date. A date that is today does not count
        // as expired, while yesterday's does.
        String yesterday = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - 86400000L));
        assertFalse(Environment.isExpired(today, "dd/MM/yyyy"));
        assertTrue(Environment.isExpired(yesterday, "dd/MM/yyyy"));
    }
}
