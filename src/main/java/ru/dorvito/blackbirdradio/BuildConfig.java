package ru.dorvito.blackbirdradio;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
