/*
 * Runs plain JUnit checks with no runner or server: a round trip through SimpleEncryptionService
 * and the wording TimeDiffConverter picks for each age band.
 */
package com.melvenex.thecopyme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.melvenex.thecopyme.service.security.SimpleEncryptionService;
import com.melvenex.thecopyme.util.TimeDiffConverter;

import org.junit.Test;

public class RulesTest {

    @Test
    public void encryptionRoundTripsVowelsDigitsQuotesSpacesNewLinesAndAccents() {
        SimpleEncryptionService service = new SimpleEncryptionService();
        // Mixes vowels, digits, quotes, a newline, a no-break space and accented letters, so each
        // kind of character must survive encrypt then decrypt.
        String plain = "AEIOU aeiou 0123456789 \"quoted\"\nnext\u00a0line xyz \u00e0\u00e9\u00fc";
        String encrypted = service.encrypt(plain);
        assertNotEquals(plain, encrypted);
        // The ciphertext must contain no lowercase 'a', though the plain text has several.
        assertEquals(-1, encrypted.indexOf('a'));
        assertEquals(plain, service.decrypt(encrypted));
    }

    @Test
    public void timeDiffConverterWordsEachBand() {
        long second = 1000, minute = 60 * second, hour = 60 * minute, day = 24 * hour;
        // Each offset falls in a different band: 90 seconds reads "a minute ago", 30 hours
        // "yesterday" and 40 days "one month ago".
        long[] ago = {second, 30 * second, 90 * second, 10 * minute, 60 * minute, 5 * hour, 30 * hour,
                5 * day, 40 * day, 90 * day, 400 * day, 800 * day};
        String[] words = {"one second ago", "30 seconds ago", "a minute ago", "10 minutes ago", "an hour ago",
                "5 hours ago", "yesterday", "5 days ago", "one month ago", "2 months ago", "one year ago", "2 years ago"};
        for (int i = 0; i < ago.length; i++) {
            assertEquals(words[i], TimeDiffConverter.getDisplayableTime(System.currentTimeMillis() - ago[i]));
        }
        // A time one minute in the future gives null.
        assertNull(TimeDiffConverter.getDisplayableTime(System.currentTimeMillis() + minute));
    }
}
