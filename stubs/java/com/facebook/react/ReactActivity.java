package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for React Native's ReactActivity (the host runtime, whose JS engine the JVM can't
 * load). It sets a plain root view for the JS component that getMainComponentName() names, where
 * React Native would render that component; no JS runs.
 */
public abstract class ReactActivity extends Activity {

    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView rootView = new TextView(this);
        rootView.setText(getMainComponentName());
        setContentView(rootView);
    }
}
