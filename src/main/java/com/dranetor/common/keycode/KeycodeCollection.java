/*
 * Added keys are refused just as a decoder refuses them, and GetProperty reads a feature's merged
 * value for one version. The product-named Save and Load keep one key=value line per product,
 * holding key:date entries that each end with a semicolon.
 */
package com.dranetor.common.keycode;

import java.util.List;

/**
 * A set of keycodes whose feature values are merged per product version.
 */
public interface KeycodeCollection {

    void Clear();

    void SetKeycode(String key) throws KeycodeException;

    void AddKeycode(String key) throws KeycodeException;

    void AddKeycode(String keycode, long startTimeInt) throws KeycodeException;

    int DaysRemaining(String keycode) throws KeycodeException;

    long GetProperty(String name, long version) throws KeycodeException;

    void Save(String filename);

    void Load(String filename);

    void Save(String fileName, String product) throws KeycodeException;

    void Load(String fileName, String product) throws KeycodeException;

    List GetKeys() throws KeycodeException;
}
