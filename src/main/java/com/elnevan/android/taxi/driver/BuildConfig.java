package com.elnevan.android.taxi.driver;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
