/*
 * Decodes keycodes of type 10 or 11 into an int array of numbered fields and serves some of them
 * as numbered properties. SetKey screens the text, parses it into a KeyBitSet and calls decode.
 * decode picks the layout table from the first five bits and reads the fields in table order. It
 * then splits the time field, checks a 10-bit checksum and copies the limit into the slots that
 * field 27 picks. GetProperty only reads the fields array, so its values mean something only after
 * a successful SetKey.
 */
package com.dranetor.common.keycode;

import java.util.GregorianCalendar;

/**
 * Decodes legacy keycodes (type 10 and 11) into numbered fields.
 */

class KeyDecoderV1 implements KeyDecoder
{

    private String text;
    /**
     * Parsed key. SetKey replaces it and Clear drops it, while fields keeps the last decoded
     * values.
     */
    private KeyBitSet bits;

    private static final int FIELD_0 = 0;
    private static final int FIELD_1 = 1;
    private static final int FIELD_2 = 2;
    private static final int FIELD_3 = 3;
    private static final int FIELD_4 = 4;
    private static final int FIELD_5 = 5;
    private static final int FIELD_6 = 6;
    private static final int FIELD_7 = 7;
    private static final int FIELD_8 = 8;
    private static final int FIELD_9 = 9;
    private static final int FIELD_10 =10;
    private static final int FIELD_11 =11;
    private static final int FIELD_12 =12;
    private static final int FIELD_13 =13;
    private static final int FIELD_14 =14;
    private static final int FIELD_15 =15;
    private static final int FIELD_16 =16;
    private static final int FIELD_17 =17;
    private static final int FIELD_18 =18;
    private static final int FIELD_19 =19;
    private static final int FIELD_20 =20;
    private static final int FIELD_21 =21;
    private static final int FIELD_22 =22;
    private static final int FIELD_23 =23;
    private static final int FIELD_24 =24;
    private static final int FIELD_25 =25;
    private static final int FIELD_26 =26;
    private static final int FIELD_27 =27;
    /**
     * Index 28 is the first of the sixteen one-bit fields, 28 to 43, that only the type 11 layout
     * fills.
     */
    private static final int SUBTYPE_FIELD = 28;
    private static final int FIELD_29 =29;
    private static final int FIELD_30 =30;
    private static final int FIELD_31 =31;
    private static final int FIELD_32 =32;
    private static final int FIELD_33 =33;
    private static final int FIELD_34 =34;
    private static final int FIELD_35 =35;
    private static final int FIELD_36 =36;
    private static final int FIELD_37 =37;
    private static final int FIELD_38 =38;
    private static final int FIELD_39 =39;
    private static final int FIELD_40 =40;
    private static final int FIELD_41 = 41;
    private static final int FIELD_42 = 42;
    private static final int FIELD_43 = 43;

    private static final int FIELD_44 = 44;



    //decoded field values, indexed by field number
    private int[] fields = new int[ 44 ];

    //each row is {field index, bit length}, read in sequence
    static final int LAYOUT_10[][] = {

        {22,5},
        {0,6},
        {2,8},
        {21,1},
        {1,4},
        {6,4},
        {7,1},
        {27,3},
        {20,1},
        {24,14},
        {12,1},
        {13,10},
        {14,27},
        {15,10},

    };

    /**
     * Matches type 10 through field 13 (58 bits), then reads sixteen one-bit flags before fields
     * 14 and 15, so a type 11 key uses 111 bits against 95 for type 10.
     */
    static final int LAYOUT_11[][] = {

        {22,5},
        {0,6},
        {2,8},
        {21,1},
        {1,4},
        {6,4},
        {7,1},
        {27,3},
        {20,1},
        {24,14},
        {12,1},
        {13,10},
        
        {28,1},
        {29,1},
        {30,1},
        {31,1},
        {32,1},
        {33,1},
        {34,1},
        {35,1},
        {36,1},
        {37,1},
        {38,1},
        {39,1},
        {40,1},
        {41,1},
        {42,1},
        {43,1},
        
        {14,27},
        {15,10},

    };

    /**
     * Maps ids 1 to 9 onto fields (1→0, 2→1, 3→2, 4→27, 5→24, 6→6, 8→14, 9→13), each boxed as
     * Integer. Id 7 gives a Date or null, and any other id gives null.
     */
    @Override
    public Object GetProperty(int propertyId) throws KeycodeException
    {

        switch ( propertyId )
        {
            case 1:
                return new Integer( fields[ FIELD_0 ] );
            case 2:
                return new Integer( fields[ FIELD_1 ] );
            case 3:
                return new Integer( fields[ FIELD_2 ] );
        case 4:
            return new Integer( fields[ FIELD_27 ] );
        case 5:
            return new Integer( fields[ FIELD_24 ] );
        case 6:
            return new Integer( fields[ FIELD_6 ] );
        case 7:
            // Only keys whose field 1 is 4 carry an expiry, and decode has already split their
            // time field so that field 5 holds a month count.
            if ( fields[ FIELD_1 ] != 4 )
            {
                return null;
            }

            final int keycodeType = ((int)bits.readBits(0,5));

            // The month base depends on the key type in the first five bits: 34 for type 10, and
            // 55 for type 11, which none of the checks below change.
            int offset = 55;
            if ( keycodeType == 10 ) offset = 34;
            if ( keycodeType == 9 ) offset = 10;
            if ( keycodeType == 8 ) offset = 0;

            final int futureVersion = offset + 9;

            // dateInt counts months. For example, type 10 with field 5 equal to 3 gives 34 + 9 + 3
            // = 46, so yearInt is 3 and monthInt is 10.
            final int dateInt = futureVersion + fields[ FIELD_5  ];
            int yearInt = dateInt / 12;
            int monthInt = dateInt % 12;

            // A remainder of 0 is taken as month 12 of the year before, so dateInt 48 gives month
            // 12 of year 3 rather than month 0 of year 4.
            if ( monthInt == 0 ) {
                monthInt = 12;
                yearInt = yearInt-1;
            }

            // Years count from 1999 and GregorianCalendar months from 0, hence the -1. The result
            // is midnight on the first of the month in the default time zone.
            return new GregorianCalendar( yearInt + 1999, monthInt - 1, 1 ).getTime();
        case 8:
            return new Integer( fields[ FIELD_14 ] );
        case 9:
            return new Integer( fields[ FIELD_13 ] );
        default:
            return null;
        }

    }

    @Override
    public int GetIntProperty( int propertyId ) throws KeycodeException
    {
        return (Integer) GetProperty( propertyId );
    }

    @Override
    public void Clear() {
        // Only the parsed bits are dropped; the fields array keeps its values until the next
        // decode.
        bits = null;
    }

    //throws a keycode exception if the key holds nothing but digits and dashes
    @Override
    public void SetKey( String key ) throws KeycodeException
    {

        // Text made only of digits and dashes is refused, and so is the empty string, because the
        // loop then finds no other character. Any space or letter ends the scan.
        boolean onlySeparators = true;
        for (int i=0; i<key.length(); i++ ) {
            final char dChar = key.charAt(i);
            if ( dChar != '-' && (dChar < '0' || dChar > '9') ) {
                onlySeparators = false;
                break;
            }
        }
        if ( onlySeparators ) {
            throw new KeycodeException.UnsupportedFormat();
        }

        bits = new KeyBitSet( key );

        decode();

    }

    void decode() throws KeycodeException {

        final int type = ((int)bits.readBits(0,5));
        int layout[][] = null;
        if ( type == 10 ) layout = LAYOUT_10;
        else if ( type == 11 ) layout = LAYOUT_11;
        else throw new KeycodeException.UnsupportedFormat();

        // offset adds up each row's length, so the fields sit back to back from bit 0, and
        // readBits treats the highest bit of each run as most significant.
        int offset = 0;
        //parse data from binary
        for ( int i = 0; i < layout.length; i++ ) {
            final long value = (long)bits.readBits(offset, layout[i][1] ); //value is property of field
            fields[ layout[i][0] ] = (int) value;

            offset = offset + layout[i][1];

        }

        final int PLUS_INF = Integer.MAX_VALUE;
        // A limit of 16383, with all fourteen bits set, becomes Integer.MAX_VALUE, and field 25 is
        // set to 1.
        if ( fields[ FIELD_24 ] == ((1 << 14) - 1) ) { //14 bits, all 1s
            fields[ FIELD_24 ] = PLUS_INF;
            fields[ FIELD_25 ] = 1;
        }

        // When field 1 is 4, the 27-bit field 14 is split three ways. Its low 5 bits times 15 go
        // to field 4, the next 6 bits to field 5, and the rest back to field 14. For example, 2114
        // gives 30, 2 and 1.
        if ( fields[ FIELD_1 ] == 4 ) {
            final int hours = fields[ FIELD_14 ];

            fields[4] = (hours & 31) * 15;
            fields[14] = fields[14] >>> 5;

            fields[5] = (fields[14] & 63);

            fields[14] = fields[14] >>> 6;
        }

        // Field 23 is copied from field 1 before the checksum runs, so it is part of the data
        // being checked.
        fields[ FIELD_23 ] = fields[ FIELD_1 ];

        // The checksum length is 28 for type 10 and 44 for type 11. 44 is the size of the fields
        // array, so the flag fields 28 to 43 are handed over too.
        int checkLength = 28;
        if ( fields[ FIELD_22 ] == 11 ) checkLength = 44;

        final int fieldCheck = fields[ FIELD_15 ];

        //checksum is calculated with the checksum field itself set to zero
        fields[ FIELD_15 ] = 0;
        // Only the low 10 bits of the computed sum are compared, because field 15 is 10 bits wide.
        if ( fieldCheck != ( KeyChecksum.checksum( fields, checkLength ) & 1023 ) ) { //1023 = (2 ^ 10) - 1 = 10 low bits
            throw new KeycodeException.InvalidKeycode();
        }

        //checksum is good - restore field 15
        fields[ FIELD_15 ] = fieldCheck;

        // Field 0 of 23 sends the limit to field 11. Otherwise field 27 picks a pair of slots for
        // fields 24 and 25, and values 3 to 7 leave those slots at 0 or at whatever an earlier
        // decode left there.
        if ( fields[ FIELD_0 ] == 23 ) {
            fields[ FIELD_11 ] = fields[ FIELD_24 ];
        } else {
            switch ( fields[ FIELD_27 ] ) {
            case 0:
                fields[ FIELD_8 ] = fields[ FIELD_24 ];
                fields[ FIELD_16 ]= fields[ FIELD_25 ];
                break;
            case 1:
                fields[ FIELD_10 ] = fields[ FIELD_24 ];
                fields[ FIELD_18 ] = fields[ FIELD_25 ];
                break;
            case 2:
                fields[ FIELD_9 ] = fields[ FIELD_24 ];
                fields[ FIELD_17 ] = fields[ FIELD_25 ];
                break;
            default:
                break;

            }
        }

        // Field 3 is set to 1 when field 1 is 1, 3 or 5, and is left as it was for any other
        // value.
        if ( ( fields[ FIELD_1 ] == 1 ) || ( fields[ FIELD_1 ] == 3 ) || ( fields[ FIELD_1 ] == 5 ) )
        {
            fields[ FIELD_3 ] = 1;
        }
    }
}
