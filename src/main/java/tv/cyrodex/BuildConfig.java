package tv.cyrodex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
