package com.dranetor.common.keycode;

import java.util.BitSet;
import java.util.HashMap;

/**
 * The bits of a base 32 keycode, five bits per character.
 * readBits, writeBits and equalTo are toolkit methods only, so they can be package level.
 */
class KeyBitSet {

    public final int MAX_BITS = 150;
    public final int GROUP_LENGTH = 30;


    private BitSet bits;
    private static final char[] DIGITS = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F','G','H','J','K','M','N','P','R','S','T','U','V','W','X','Y','Z'};

    private static final HashMap VALUE_BY_CHAR = new HashMap();

     /**
      *  initializes the hash map used
      */
    static {

        for (int i=0; i<32; i++) {
            Integer val = new Integer(i);
            VALUE_BY_CHAR.put(new Character(DIGITS[i]),val);
            VALUE_BY_CHAR.put(new Character(Character.toLowerCase(DIGITS[i])),val);
        }

        //letters that look like digits decode as those digits

        final Integer O = new Integer(0);
        final Integer I = new Integer(1);

        VALUE_BY_CHAR.put(new Character('I'),I);
        VALUE_BY_CHAR.put(new Character('i'),I);

        VALUE_BY_CHAR.put(new Character('L'),I);
        VALUE_BY_CHAR.put(new Character('l'),I);        

        VALUE_BY_CHAR.put(new Character('O'),O);
        VALUE_BY_CHAR.put(new Character('o'),O);

        VALUE_BY_CHAR.put(new Character('Q'),O);
        VALUE_BY_CHAR.put(new Character('q'),O);
    }

    private void clearBits() {
        for (int i=0; i<this.bits.size(); i++) this.bits.clear(i);
    }
    private void setBit(int pos, boolean val) {
        if (val) this.bits.set(pos); else this.bits.clear(pos);
    }

    /**
     * Allocates the array and clears the bits.
     */
    public KeyBitSet() {
        this.bits = new BitSet(250);
        clearBits();
    }

    /**
     * Allocates the array, parses a key and sets the bits.
     * @param key the keycode to parse
     * @throws KeycodeException if there is an error parsing the key
     */
    public KeyBitSet( String key ) throws KeycodeException
    {
     this.bits = new BitSet(250);
     this.parse( key );
    }

    //reads length bits starting at startBit; the bit at the highest position is the most significant
    long readBits( final int startBit, final int length ) {
        long result = 0;
        int i = startBit + length;

        int posVal = 0;
        while (posVal++ != length ) {

            final boolean value = this.bits.get( --i );
            result = (result<<1) + ( value ? 1 : 0 );

        }
        return result;
    }

    /**
     * sets the bits starting at startBit
     * @param startBit the position to start writing at, inclusive. The subsequent bits of 'value' are given sequentially, lowest bit first
     * @param numberBits the maximum number of bits to write. if value is larger, it returns false and writes nothing
     * @param value the binary data to write
     * @return true if there is no error, false if the data would overrun the end of the bits or if value is too large
     */
    boolean writeBits( int startBit, int numberBits, long value )
    {
        final long max = 1<<numberBits;
        if ( value >= max ) {
            return false;
        }
        while ( numberBits-- != 0 ) {

            setBit( startBit, (value & 1) == 1 );
            ++startBit;
            if ( startBit >= MAX_BITS ) return false;
            value = value>>1;

        }
        return true;
    }

    /**
     * toolkit, package level, not API use
     */
    boolean equalTo(final KeyBitSet key) {
        return this.bits.equals( key.bits );
    }

    /**
     * Parses a key and sets the bits.
     * @param key the key to parse
     * @throws KeycodeException if the key holds a character that is not a base 32 digit, dash or space
     */
    void parse( final String key ) throws KeycodeException   {

        this.clearBits();
        int bitOffset=0;
        for (int s=0; s<key.length(); s++) {
            final char nextChar = key.charAt(s);
            final Integer value = (Integer)VALUE_BY_CHAR.get( new Character(nextChar) );
            if ( value != null ) {
                this.writeBits( bitOffset, 5, value.intValue() );
                bitOffset = bitOffset + 5;
            } else if ( nextChar != '-' && nextChar != ' ' ) {
                throw new KeycodeException.InvalidKeycode();
            }
        }

    }

}
