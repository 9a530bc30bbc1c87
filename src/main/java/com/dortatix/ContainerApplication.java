/*
 * Application class that installs MultiDex support when the base context attaches and obtains the
 * Firebase Analytics instance once the application is created.
 */
package com.dortatix;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public class ContainerApplication extends MultiDexApplication {

  @Override
  public void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    FirebaseAnalytics.getInstance(this);
  }

}
