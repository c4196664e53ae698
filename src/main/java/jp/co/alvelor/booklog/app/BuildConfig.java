package jp.co.alvelor.booklog.app;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
