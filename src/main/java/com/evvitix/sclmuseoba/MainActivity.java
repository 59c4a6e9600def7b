package com.evvitix.sclmuseoba;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    // Changing this name also requires the same change where JavaScript registers the component.
    return "MNBAChile";
  }
}
