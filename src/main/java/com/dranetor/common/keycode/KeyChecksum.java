package com.dranetor.common.keycode;

/**
 * The checksum that a keycode carries over its own data. Callers compare its low 10 bits.
 */
final class KeyChecksum {

    private KeyChecksum() {
    }

    /**
     * @return a polynomial hash, base 31, of the first count fields
     */
    static int checksum( final int[] fields, final int count ) {
        int sum = 0;
        for (int i=0; i<count; i++) {
            sum = sum * 31 + fields[i];
        }
        return sum;
    }

    /**
     * @return the checksum of the key's bits, read GROUP_LENGTH bits at a time up to MAX_BITS
     */
    static int checksum( final KeyBitSet bits ) {
        final int[] groups = new int[ bits.MAX_BITS / bits.GROUP_LENGTH ];
        for (int i=0; i<groups.length; i++) {
            groups[i] = (int)bits.readBits( i * bits.GROUP_LENGTH, bits.GROUP_LENGTH );
        }
        return checksum( groups, groups.length );
    }
}
