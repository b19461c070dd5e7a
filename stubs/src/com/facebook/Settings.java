// Stand-in for the Facebook SDK 3's Settings, which can't be had here: the stand-in logs nothing,
// so the logging behaviours asked for change nothing.
package com.facebook;

public final class Settings {

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
