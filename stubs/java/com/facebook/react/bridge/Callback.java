package com.facebook.react.bridge;

/**
 * Stand-in for React Native's bridge Callback: a JS function handed to native code.
 */
public interface Callback {
    void invoke(Object... args);
}
