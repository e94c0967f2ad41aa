package com.dranetor.common.keycode;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The current date format: a long that packs a calendar day as yyyymmdd, e.g. 20261217.
 * A day number counts the days since 1970-01-01; it is worked out in UTC so that it never drifts with
 * the local time zone or summer time.
 */
final class KeyDates {

    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private KeyDates() {
    }

    private static long pack( final Calendar day ) {
        return day.get( Calendar.YEAR ) * 10000L + ( day.get( Calendar.MONTH ) + 1 ) * 100 + day.get( Calendar.DAY_OF_MONTH );
    }

    //sets day to the start of the packed day in its own time zone
    private static Calendar unpack( final long packed, final Calendar day ) {
        day.clear();
        day.set( (int)(packed / 10000), (int)(packed / 100 % 100) - 1, (int)(packed % 100) );
        return day;
    }

    /**
     * @return the local calendar day of date, packed
     */
    static long packDate( final Date date ) {
        final Calendar day = Calendar.getInstance();
        day.setTime( date );
        return pack( day );
    }

    /**
     * @return the day number of a packed day
     */
    static long unpackValue( final long packed ) {
        return unpack( packed, new GregorianCalendar( TimeZone.getTimeZone( "UTC" ) ) ).getTimeInMillis() / MILLIS_PER_DAY;
    }

    /**
     * @return the packed day of a day number
     */
    static long packValue( final long dayNumber ) {
        final Calendar day = new GregorianCalendar( TimeZone.getTimeZone( "UTC" ) );
        day.setTimeInMillis( dayNumber * MILLIS_PER_DAY );
        return pack( day );
    }

    /**
     * @return a local calendar at the start of the packed day
     */
    static Calendar toCalendar( final long packed ) {
        return unpack( packed, new GregorianCalendar() );
    }
}
