package com.dortatix;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import d.n.a;
import d.n.b;

public class ContainerApplication extends b {

  @Override
  public void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs as soon as the base context is attached, before onCreate.
    a.f(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    FirebaseAnalytics.getInstance(this);
  }

}
