package de.lorberio.robotxkey;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
