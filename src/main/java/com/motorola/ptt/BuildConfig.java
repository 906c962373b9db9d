package com.motorola.ptt;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.motorola.ptt.prip.br";
}
