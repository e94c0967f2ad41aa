/*
 * Drives the decoder only with keys it refuses, checking the exception kind for each and the state
 * that a refusal leaves behind. The date tests switch the JVM default time zone to one with summer
 * time and restore it afterwards, so day arithmetic is checked across the clock changes.
 */
package com.dranetor.common.keycode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Every key here is one that the checks refuse: no keycode that passes them is made.
 */
public class KeyDecoderV2ImplTest {

    //the validation key with its last digit changed, so its checksum no longer fits
    static final String WRONG_CHECKSUM = "CG208B00000000100000001";

    /**
     * JUnit builds a new test object for each test, so every test starts with an unused decoder.
     */
    private final KeyDecoderV2Impl decoder = new KeyDecoderV2Impl();

    @Test
    public void setKeyRefusesWhatTheChecksRefuse() {
        assertThrows(KeycodeException.InvalidKeycode.class, () -> decoder.SetKey(null));
        assertThrows(KeycodeException.InvalidKeycode.class, () -> decoder.SetKey(""));
        assertThrows(KeycodeException.InvalidKeycode.class, () -> decoder.SetKey("CG2!8B"));
        assertThrows(KeycodeException.UnsupportedFormat.class, () -> decoder.SetKey("12345-678"));
        assertThrows(KeycodeException.UnsupportedFormat.class, () -> decoder.SetKey("5ABCD-EFGH"));
        assertThrows(KeycodeException.InvalidKeycode.class, () -> decoder.SetKey("CG208B00000000100000000"));
        assertThrows(KeycodeException.InvalidKeycode.class, () -> decoder.SetKey("cg2o8b-oooooooiooooooo"));
        assertThrows(KeycodeException.InvalidKeycode.class, () -> decoder.SetKey(WRONG_CHECKSUM));
        //legacy type 10 and type 11 keys whose checksum field does not fit
        assertThrows(KeycodeException.InvalidKeycode.class, () -> decoder.SetKey("A0000-00000-00000-00000"));
        assertThrows(KeycodeException.InvalidKeycode.class, () -> decoder.SetKey("B0000-00000-00000-00000"));
        // After every refusal above, the decoder reports no features.
        assertTrue(decoder.GetFeatures().isEmpty());
    }

    @Test
    public void productIsReadFromBits5To19AndClearResetsIt() throws KeycodeException {
        assertThrows(KeycodeException.InvalidKeycode.class, () -> decoder.SetKey(WRONG_CHECKSUM));
        // A key refused only for its checksum still leaves its product, 80, readable, while a
        // named property is not found.
        assertEquals(80, decoder.GetProduct());
        assertThrows(KeycodeException.PropertyNotFound.class, () -> decoder.GetProperty("KC.ProductVersion"));
        decoder.Clear();
        assertEquals(0, decoder.GetProduct());
        assertFalse(decoder.IsExpired());
    }

    @Test
    public void longToDateReadsThePackedDay() {
        final Calendar day = Calendar.getInstance();
        day.setTime(decoder.LongToDate(20261217));
        assertEquals(2026, day.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, day.get(Calendar.MONTH));
        assertEquals(17, day.get(Calendar.DAY_OF_MONTH));
        // The Date falls at local midnight of the packed day.
        assertEquals(0, day.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void dayNumbersDoNotDriftWithSummerTime() {
        final TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // Berlin moves its clocks forward between 28 and 30 March 2026, so those local
            // midnights are 47 hours apart; UTC day numbers still differ by exactly 2.
            assertEquals(2, KeyDates.unpackValue(20260330) - KeyDates.unpackValue(20260328));
            // Adding one day to 31 December rolls both month and year, so 20261231 becomes
            // 20270101.
            assertEquals(20270101, KeyDates.packValue(KeyDates.unpackValue(20261231) + 1));
            // 25 October 2026 is Berlin's change back to winter time; the round trip through a
            // local Date still lands on the same day.
            assertEquals(20261025, KeyDates.packDate(decoder.LongToDate(20261025)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void knownFeaturesAndDatabaseVersion() {
        final List features = decoder.GetAllKnownFeatures();
        assertEquals(KeycodeTable.PROPERTY_NAMES.length, features.size());
        assertTrue(features.contains("KC.ExpiryDate"));
        assertEquals(24, decoder.GetDatabaseVersion());
    }
}
