/*
 * Decodes a keycode into a map of named long values. SetKey clears the old state, parses the text
 * into a KeyBitSet, turns away the fixed validation key and branches on the first five bits. Types
 * below 12 go through KeyDecoderV1 and get a negative product number. Newer keys carry a 15-bit
 * product and a 10-bit checksum. In both cases loadFeatures reads that product's entries from the
 * shared KeycodeTable into the map, which GetProperty, hasProperty and IsExpired then read.
 */
package com.dranetor.common.keycode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KeyDecoderV2Impl implements KeyDecoderV2
{

    protected int product;
    private Map values = new HashMap(); //property name -> value
    private KeyBitSet validationKey = null;
    /**
     * One table instance is shared by every decoder, and this class only reads it through
     * forProduct.
     */
    private static final KeycodeTable FEATURES = new KeycodeTable();
    private static final int FORMAT_VERSION = 4;    

    public KeyDecoderV2Impl()
    {
        // The validation key is parsed once per decoder, before SetKey can compare a key against
        // it.
        initValidationKey();
    }

    @Override
    public void Clear() {
        // SetKey calls this first, so values from an earlier key never mix with those of a new
        // one.
        values.clear();
        product = 0;
    }


    private void loadLegacy( final long code, final String key) throws KeycodeException
    {


        KeyDecoderV1 legacy = new KeyDecoderV1();
        legacy.SetKey( key );

        // Legacy keys map to products -1 to -4. Type 11 gives -1 or -2 and type 10 gives -3 or -4,
        // with the higher number of each pair chosen when legacy property 2 (field 1) is 4.
        if ( code == 10 ) {
            if ( legacy.GetIntProperty( 2 ) == 4 ) {
                product = -3;
            } else {
                product = -4;
            }
        } else if ( code == 11 ) {
            if ( legacy.GetIntProperty( 2 ) == 4 ) {
                product = -1;
            } else {
                product = -2;
            }
        } else {
            throw new KeycodeException.InvalidKeycode();
        }



        // A fresh parse of the same text lets loadFeatures read the legacy bits through the table
        // rows for the negative product.
        KeyBitSet bits = new KeyBitSet(key);

        loadFeatures( product,bits );

        values.put( "KC.KeycodeDescription", new Long(product) );
        
        // Property 7 is a Date only for keys whose field 1 is 4, and only those keys get
        // KC.ExpiryDate and KC.IsEvaluation = 1.
        Date legacyExpiry = ((Date)legacy.GetProperty( 7 ));
        if ( legacyExpiry != null ) {
        values.put( "KC.ExpiryDate", new Long(KeyDates.packDate( legacyExpiry )));
        values.put( "KC.IsEvaluation", new Long(1));
        }
    }

    @Override
    public void SetKey( final String key ) throws KeycodeException
    {
        this.Clear();

        if ( key == null || key.length() == 0 ) {
            throw new KeycodeException.InvalidKeycode();
        }

        KeyBitSet bits = new KeyBitSet( key );        
        
        checkValidation(bits);

        final long code = bits.readBits(0,5);
        // Codes 0 to 11 are the legacy formats. loadLegacy sets product itself, so the rest of
        // this method is skipped.
        if ( code < 12 ) {
            loadLegacy( code, key );
            return;
        }

        // Bits 5 to 19 hold the product number and bits 20 to 29 the checksum.
        product = (int)bits.readBits(5,15);

        final long fcheck = bits.readBits(20,10);

        bits.writeBits(20,10,0); //the checksum is computed with its own bits cleared

        // A mismatch throws before loadFeatures runs, so the map stays empty, though product still
        // holds the number read above.
        if ( fcheck != (KeyChecksum.checksum(bits) & 1023) ) { //bottom 10 bits
            throw new KeycodeException.InvalidKeycode();
        }

        loadFeatures( product, bits );


    }

    private void loadFeatures(final int product, final KeyBitSet bits) throws KeycodeException
    {

        List features = FEATURES.forProduct( product );

        //for all fields
        for ( Iterator i=features.iterator(); i.hasNext(); ) {

            final KeycodeTable.KeyEntry feature = (KeycodeTable.KeyEntry)i.next();
            long value = 0;
            // A bit length of zero marks an entry that has no bits in the key, and its m_unitSize
            // is used as the value.
            if (feature.m_bitLength == 0) {
                value = feature.m_unitSize;
            } else {
                value = bits.readBits(feature.m_bitOffset,feature.m_bitLength);
                if ( feature.m_kind == KeycodeTable.KIND_SUM ) {
                    // For a sum entry, all bits set means unlimited. A 4-bit value of 15, for
                    // example, becomes Integer.MAX_VALUE, which KeycodeCollectionImpl's sum merge
                    // keeps as Integer.MAX_VALUE.
                    if ( value == (1<<feature.m_bitLength) - 1 /* all ones */ ) {
                        value = Integer.MAX_VALUE;
                    }
                }
            }


            if ( feature.m_kind == KeycodeTable.KIND_DATE ) {
                // Date entries are turned into the packed form by KeyDates.packValue, and only sum
                // entries get the all-ones check above.
                value = KeyDates.packValue( value );
            }

            values.put( feature.m_propertyName, new Long(value) );

        }

    }



    private void putIntProperty(KeyDecoderV1 legacy, String id, int kdv1Id) throws KeycodeException {
        values.put( id, new Long(((Integer)legacy.GetProperty( kdv1Id )).longValue()));
    }

    @Override
    public boolean IsExpired() throws KeycodeException
    {

        Calendar expiryDate = null;
        // A key without KC.ExpiryDate is never expired here; a KC.Timeout is not looked at.
        try {
        expiryDate = KeyDates.toCalendar( GetProperty( "KC.ExpiryDate" ) );
        } catch (KeycodeException.PropertyNotFound ex) {
            return false;
        }
        final Date currentTime = new Date();

        final Date expDate = expiryDate.getTime();

        return expDate.before( currentTime );

    }

    //return long, not int!
    @Override
    public long GetProduct() throws KeycodeException
    {
        // KC.ProductEnum, when the key has it, takes the place of the product number from the bits
        // or the legacy mapping.
        long res = product;
        if ( this.hasProperty( "KC.ProductEnum" ) ) res = this.GetProperty( "KC.ProductEnum" );
        return res;
    }


    @Override
    public long GetProperty(String key) throws KeycodeException
    {
        Long result = (Long)values.get( key );
        // A missing name throws instead of giving 0; getPropertyOr returns a default instead.
        if ( result == null ) throw new KeycodeException.PropertyNotFound();

        return result.longValue();
    }

    public boolean hasProperty(String key) {
        return values.containsKey( key );
    }
    long getPropertyOr(String key, long defaultValue) {
        Long result = (Long)values.get( key );
        if ( result == null ) return defaultValue;
        return result.longValue();
    }

    @Override
    public Date LongToDate(final long dateValue)
    {

        return KeyDates.toCalendar( dateValue ).getTime();

    }

    @Override
    public long GetDatabaseVersion() { return 24; }

    @Override
    public List GetAllKnownFeatures()
    {

        // A new mutable list of every property name in the table, whether or not the current key
        // sets it.
        return new ArrayList( Arrays.asList( KeycodeTable.PROPERTY_NAMES ) );

    }

    /**
     * Returns the names of the properties decoded from the key.
     */
    @Override
    public List GetFeatures()
    {

        // A copy in HashMap order, so callers cannot change the decoder's map through it.
        return new ArrayList( values.keySet() );

    }
    
        
    private void initValidationKey(){

        final String k = "CG208B00000000100000000";

            try
            {
                // If parsing fails, the stack trace is printed and validationKey stays null.
                validationKey = new KeyBitSet(k);
            }
            catch (KeycodeException e1)
            {
                e1.printStackTrace();
            }

        
    }

    //a key whose bits equal the validation key is rejected
    private void checkValidation(KeyBitSet bits) throws KeycodeException {
        if ( validationKey.equalTo( bits ) ) {
            throw new KeycodeException.InvalidKeycode();
        }
    }
    
}
