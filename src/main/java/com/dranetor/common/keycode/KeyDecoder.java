package com.dranetor.common.keycode;

/**
 * Decodes a keycode into numbered properties.
 */
interface KeyDecoder {

    Object GetProperty(int propertyId) throws KeycodeException;

    int GetIntProperty(int propertyId) throws KeycodeException;

    void Clear();

    void SetKey(String key) throws KeycodeException;
}
