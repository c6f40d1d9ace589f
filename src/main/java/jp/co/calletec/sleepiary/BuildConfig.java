package jp.co.calletec.sleepiary;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
