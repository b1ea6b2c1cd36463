package fr.talraria.aceradios;

/** What Android's build would generate: the version the app announces, and a release build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "fr.talraria.aceradios";
    public static final String VERSION_NAME = "2026.12.01.3";
}
