package jp.mellevio.stereoroidpro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
