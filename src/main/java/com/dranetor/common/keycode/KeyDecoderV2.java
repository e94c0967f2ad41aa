/*
 * SetKey loads a key for the other getters to read and Clear drops it. LongToDate turns a packed
 * yyyymmdd day such as 20261217 into a Date at local midnight.
 */
package com.dranetor.common.keycode;

import java.util.Date;
import java.util.List;

/**
 * Decodes a keycode, current or legacy, into named properties.
 */
public interface KeyDecoderV2 {

    void Clear();

    void SetKey(String key) throws KeycodeException;

    boolean IsExpired() throws KeycodeException;

    long GetProduct() throws KeycodeException;

    long GetProperty(String key) throws KeycodeException;

    Date LongToDate(long dateValue);

    long GetDatabaseVersion();

    List GetAllKnownFeatures();

    List GetFeatures();
}
