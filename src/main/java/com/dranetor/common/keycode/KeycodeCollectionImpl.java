package com.dranetor.common.keycode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Collects keycodes, validates them and merges their feature values. It also acts as a cache for the merged field values.
 */
public class KeycodeCollectionImpl implements KeycodeCollection {

    private Map values = new HashMap<String, Long>(); // "fieldName-product" -> combined value
    private Set knownNames = new HashSet<String>(); //name
    private Set keycodes = new TreeSet<String>(); //keycode string
    private Map startTimes = new HashMap<String,Long>(); //keycode -> start time




    private String keyFor(final String fieldName, final long product) {
        return fieldName + '-' + product;
    }

    @Override
    public void Clear() {
        values.clear();
        knownNames.clear();
        keycodes.clear();
        startTimes.clear();
    }


    @Override
    public void SetKeycode(String key) throws KeycodeException {
        Clear();
        AddKeycode( key );
    }


    /**
     * Determines how long the keycode has before it runs out. If the keycode has neither an expiry date nor a timeout, MAX_VALUE is returned.
     * A difference of zero or less means the keycode has expired.
     * @param keycodeStartTime the start time of the keycode, in the current date format
     * @return the difference in full days between the keycode's expiration and nowTime
     */
    private int remainingDays(KeyDecoderV2Impl keyDecoder, long keycodeStartTime, long nowTime) throws KeycodeException
    {
        boolean expiresContains = keyDecoder.hasProperty( "KC.ExpiryDate" );
        boolean evalContains = keyDecoder.hasProperty( "KC.Timeout" );

        long expires = 0;
        if ( expiresContains ) expires = keyDecoder.GetProperty( "KC.ExpiryDate" );
        long eval = 0;
        if ( evalContains ) {
            long evalDuration = keyDecoder.GetProperty( "KC.Timeout" );
            evalDuration = KeyDates.packValue( KeyDates.unpackValue( keycodeStartTime )+evalDuration );
            eval = evalDuration;
        }

        long cmp = 0;

        if ( expiresContains && evalContains ) cmp = Math.min( expires, eval );
        else if ( expiresContains ) cmp = expires;
        else if ( evalContains ) cmp = eval;
        else return Integer.MAX_VALUE;

        //cmp is the earlier of the dates, convert to days and compare to now
        return (int)(KeyDates.unpackValue( cmp ) - KeyDates.unpackValue( nowTime ));

    }

    /**
     * Performs these functions:
     * Removes dashes and spaces
     * Converts to upper case and replaces L and I with 1, O and Q with 0
     * Inserts a dash after the first five characters, then at every eighth position
     *
     * @param key unformatted base 32 keycode string
     * @return formatted base 32 keycode
     */
    private String normalize( final String key ) {

        int position = 5;

        String key2 = key.replaceAll( "-", "" ).replaceAll( " ", "" ).toUpperCase().replace('L','1').replace('I','1').replace('O','0').replace('Q','0');

        final StringBuffer s = new StringBuffer( key2 );

        while ( position < s.length() ) {
            s.insert( position,'-' );
            position += 8;
        }

        return s.toString();

    }




    private void addKeycodeAt(final String key, final long keycodeStartTime, final long nowTime) throws KeycodeException
    {
        if ( key == null ) throw new KeycodeException.InvalidKeycode();
        final String key2 = normalize( key );

        KeyDecoderV2Impl keyDecoder = new KeyDecoderV2Impl();
        keyDecoder.SetKey(key2);

        long keyProductLong = keyDecoder.GetProperty( "KC.ProductVersion" );
        long groupA = valueOr("KC.ProductMixingGroup",keyProductLong,0);
        long groupB = keyDecoder.getPropertyOr( "KC.ProductMixingGroup", 0);

        boolean throwError = groupA != 0 && groupB != 0 && groupA != groupB;

        if(throwError) throw new KeycodeException.ProductConflict();

        final int daysLeft = remainingDays(keyDecoder, keycodeStartTime, nowTime );

        if ( daysLeft <= 0 ) {
            if ( keycodes.contains( key2 ) ) throw new KeycodeException.DuplicateKeycode();
            keycodes.add(key2);
            startTimes.put( key2, new Long( keycodeStartTime ) );
            return;
        }

        //the merged values only replace the current ones once all checks have passed
        final HashMap localValues = new HashMap( this.values );
        final HashSet maxminChecks = new HashSet();

        final List features = new KeycodeTable().forProduct( keyDecoder.product );

        for (Iterator i=features.iterator(); i.hasNext(); ) {
            KeycodeTable.KeyEntry feature = (KeycodeTable.KeyEntry)i.next();
            String fname = feature.m_propertyName;
            if (  feature.m_kind == KeycodeTable.KIND_INFO ||
                  feature.m_kind == KeycodeTable.KIND_DATE ||
                  feature.m_kind == KeycodeTable.KIND_IF) {
                knownNames.add(fname);
                continue;
            }


            if ( !keyDecoder.hasProperty( fname ) ) continue;
            final long newVal = keyDecoder.GetProperty( fname );
            final Long currentObj = (Long)localValues.get( keyFor(fname,keyProductLong) );
            final long currentVal;
            if (currentObj == null) currentVal = 0; else currentVal = currentObj.longValue();

            long result;

            switch(feature.m_kind) {
                case KeycodeTable.KIND_MAX: result = Math.max( currentVal, newVal );
                    break;
                case KeycodeTable.KIND_MIN: result = Math.min( currentVal, newVal );
                    break;
                case KeycodeTable.KIND_SUM:
                    if ( (currentVal == Integer.MAX_VALUE || newVal == Integer.MAX_VALUE) ) {
                        result = Integer.MAX_VALUE;
                    } else {
                        result = currentVal + newVal;
                    }
                    break;
                case KeycodeTable.KIND_OR: result = currentVal | newVal;
                    break;
                default:
                    throw new KeycodeException.InvalidKeycode();
            }

            localValues.put( keyFor(fname,keyProductLong),new Long(result) );

            //remember the features to check against their limits once all values are merged
            if ( feature.m_flags != 1 ) {
                maxminChecks.add(feature);
            }
        }

        for (Iterator i=maxminChecks.iterator(); i.hasNext(); ) {
            KeycodeTable.KeyEntry spec = (KeycodeTable.KeyEntry)i.next();
            final String fname = spec.m_propertyName;
            String cname = null;
            if (spec.m_flags == 2) {
                cname = fname + ".Max";
            } else if (spec.m_flags == 3) {
                cname = fname + ".Min";
            } else {
                throw new KeycodeException.InvalidKeycode();
            }
            final Long minval = (Long) localValues.get(  keyFor(cname,keyProductLong) );
            final Long currentObj = (Long)localValues.get(  keyFor(fname,keyProductLong) );
            final long featureval = currentObj.longValue();
            final boolean errorCondition =
                (spec.m_flags == 3 && featureval < minval)
                ||
                (spec.m_flags == 2 && featureval > minval);
            if (errorCondition) {
                throw new KeycodeException.LimitExceeded(spec.m_flags == 3 ? 1 : 2, spec.m_propertyName, featureval, minval.longValue());
            }
        }


        if ( keycodes.contains( key2 ) ) throw new KeycodeException.DuplicateKeycode();
        keycodes.add(key2);
        startTimes.put( key2, new Long( keycodeStartTime ) );

        //if there is an error, we never get here.
        values.clear(); values.putAll(localValues);
    }

    @Override
    public void AddKeycode( String key ) throws KeycodeException
    {
        long keyTime = KeyDates.packDate( new Date() );
        addKeycodeAt(key, keyTime, keyTime);
    }

    /**
     * Adds a keycode whose clock started at the given time.
     * @param keycode the keycode to add
     * @param startTimeInt the start time of the keycode, in the current date format
     * @throws KeycodeException if the keycode is invalid or conflicts with the keycodes already added
     */
    @Override
    public void AddKeycode( String keycode, long startTimeInt ) throws KeycodeException
    {
        addKeycodeAt(keycode, startTimeInt, KeyDates.packDate( new Date() ));
    }



    @Override
    public int DaysRemaining(String keycode) throws KeycodeException {

        if ( !startTimes.containsKey( keycode ) ) throw new KeycodeException.InvalidKeycode();

        KeyDecoderV2Impl keyDecoder = new KeyDecoderV2Impl();
        keyDecoder.SetKey( keycode );

        return remainingDays(keyDecoder, ((Long)startTimes.get( keycode )).longValue(), KeyDates.packDate( new Date() ));

    }


    @Override
    public long GetProperty( String name, long version ) throws KeycodeException
    {

        final Long result =  (Long) values.get( keyFor( name, version ) );
        if ( result == null ) {
            if ( knownNames.contains( name ) ) throw new KeycodeException.PropertyUnavailable();
            throw new KeycodeException.PropertyNotFound();
        }

        return result.longValue();

    }

    private long valueOr(String key, long product, long defaultValue) {
        Long value = (Long)values.get(keyFor(key, product));
        if ( value == null ) return defaultValue;
        return value.longValue();
    }

    @Override
    public void Save( final String filename ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void Load( final String filename ) {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes the keycodes and their start times into a properties file under the given product key.
     * Other lines of the file are kept as they are.
     *
     * @param fileName  the properties file to update
     * @param product   the property key to store the keycodes under
     *
     * @throws KeycodeException if the file cannot be read or written
     */
    @Override
    public void Save( final String fileName, final String product) throws KeycodeException {

        String storedValue = "";
        for (Iterator i=startTimes.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();
            storedValue += e.getKey();
            storedValue += ':';
            storedValue += e.getValue();
            storedValue += ';';
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader( new InputStreamReader( new FileInputStream( fileName ), "ISO-8859-1" ) );
        } catch ( IOException ex ) {
            //carry on - the file may not exist yet
        }
        String fileText = "";
        boolean replaced = false;
        if ( reader != null) {

            //copy each line, replacing the one stored under this product
            while (true) {
                String line = null;
                try {
                    line = reader.readLine();
                }
                catch ( IOException ex ) { throw new KeycodeException.SaveFailed(ex); }
                if (line == null) break;

                int separatorIndex = -1;
                for (int i = 0; i < line.length(); i++) {
                    final char c = line.charAt(i);
                    if ( c == '\\'){ i++; continue; } //skip the escaped character
                    if ( c == '=' || c == ':' ){ separatorIndex = i; break; }
                }

                String oldKey = "";
                if ( separatorIndex != -1 ) {
                    oldKey = line.substring( 0, separatorIndex );
                    oldKey = oldKey.trim();
                }

                String key = ""; //of field
                boolean isEscaped = false;
                for (int i = 0; i < oldKey.length(); i++) {
                    char c = oldKey.charAt(i);

                    if ( isEscaped ) {
                        switch ( c )
                        {
                        case 't' : key += '\t'; break;
                        case 'r' : key += '\r'; break;
                        case 'n' : key += '\n'; break;
                        case 'f' : key += '\f'; break;
                        default :
                            key += c;
                        }
                        isEscaped = false;
                    } else {
                        if ( c == '\\' ) {
                            isEscaped = true;
                        } else {
                            key += c;
                        }
                    }
                }

                if ( key.equals( product ) ) {
                    fileText+= line.substring(0,separatorIndex+1) + storedValue + "\n";
                    replaced = true;
                } else {
                    fileText+= line + "\n";
                }

            }
        }

        if ( !replaced ) {

            //construct the final key
            String finalKey = "";
            for (int i=0; i<product.length(); i++) {
                final char b = product.charAt(i);
                switch (b) {
                    case '\r': finalKey += "\\r"; break;
                    case '\n': finalKey += "\\n"; break;
                    case '\f': finalKey += "\\f"; break;
                    case '\t': finalKey += "\\t"; break;
                    case ' ': finalKey += "\\ "; break;
                    case '\\': finalKey += "\\\\"; break;

                    default: finalKey += b;

                }
            }
            fileText+= finalKey + "=" + storedValue + "\n";
        }


        try {
            if (reader != null) reader.close();
        } catch ( IOException ex ) {
            throw new KeycodeException.SaveFailed(ex);
        }


        try {
            BufferedWriter output = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( fileName ), "ISO-8859-1" ), fileText.length() );
            output.write( fileText );
            output.close();
        } catch ( IOException ex ) {
            throw new KeycodeException.SaveFailed(ex);
        }

    }

    /**
     * Reads the keycodes stored under the given product key of a properties file and adds them.
     * Entries that cannot be parsed or added are skipped.
     *
     * @param fileName the properties file to read
     * @param product the property key the keycodes are stored under
     */
    @Override
    public void Load(String fileName, final String product ) throws KeycodeException {

        Properties propertyObject = new Properties();
        try {
            BufferedInputStream stream = new BufferedInputStream( new FileInputStream( fileName ) );
            propertyObject.load( stream );
            stream.close();
        }
        catch (IOException ex) {
            throw new KeycodeException.LoadFailed( ex );
        }

        final String block = propertyObject.getProperty( product );
        if ( block == null || block.length() == 0 ) throw new KeycodeException.LoadFailed();

        final String[] splits = block.split( ";" );

        final int len = splits.length;
        final String[] keySplits = new String[len];
        final String[] valueSplits = new String[len];

        for (int i=0; i<len; i++) {
            final String ks = splits[i];

            final int colon = ks.indexOf(':');
            if ( colon != -1 ) {
                keySplits[i] = ks.substring( 0, colon );
                valueSplits[i] = ks.substring( colon+1 );          
            }            
        }
        

        for (int i = 0; i < len; i++) {
        
                try {
                    AddKeycode( keySplits[i], Long.parseLong( valueSplits[i] ) );
                } catch (KeycodeException ex) {
                    continue;
                } catch (NumberFormatException ex) {
                    continue;
                }                
        }
    }


    /**
     * @return a list of the keycode strings that were added
     */
    @Override
    public List GetKeys() throws KeycodeException {
        return new ArrayList( this.keycodes );
    }
}
