package com.milelor.dict;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
