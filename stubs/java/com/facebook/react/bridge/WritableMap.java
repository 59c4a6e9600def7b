package com.facebook.react.bridge;

/**
 * Stand-in for React Native's WritableMap: a JS object that native code fills.
 */
public interface WritableMap extends ReadableMap {
    void putBoolean(String key, boolean value);

    void putString(String key, String value);

    void putMap(String key, WritableMap value);
}
