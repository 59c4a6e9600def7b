package com.facebook.react.bridge;

/**
 * Stand-in for React Native's bridge Promise: settles a JS promise from native code.
 */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
