/*
 * Each map keeps its values in an insertion-ordered Java LinkedHashMap, whereas React Native's
 * createMap returns a natively backed WritableNativeMap.
 */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for React Native's Arguments: makes the maps passed across the bridge, here plain Java
 * maps with no JS runtime behind them.
 */
public class Arguments {

    public static WritableMap createMap() {
        return new JavaMap();
    }

    private static class JavaMap implements WritableMap {
        private final Map<String, Object> values = new LinkedHashMap<>();

        @Override
        public boolean hasKey(String name) {
            return values.containsKey(name);
        }

        @Override
        public boolean getBoolean(String name) {
            return (Boolean) values.get(name);
        }

        @Override
        public String getString(String name) {
            return (String) values.get(name);
        }

        @Override
        public ReadableMap getMap(String name) {
            return (ReadableMap) values.get(name);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            values.put(key, value);
        }

        @Override
        public void putString(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void putMap(String key, WritableMap value) {
            values.put(key, value);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
