/*
 * Describes a screen to open: fragment class, arguments, launch options and intent flags, which
 * default to 0.
 */
package com.ralritec.app.ui.common.navigation;

import android.app.Activity;
import android.os.Bundle;

public abstract class Destination {
  public abstract Class<?> getFragmentClass();

  public abstract Bundle getArgs();

  public abstract Bundle makeOptions(Activity fromActivity);

  public int getFlags() {
    return 0;
  }
}
