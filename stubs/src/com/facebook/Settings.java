// Stand-in for the Facebook SDK 3's Settings, which can't be had here: it keeps the logging
// behaviours asked for; the stand-in logs nothing.
package com.facebook;

import java.util.EnumSet;

public final class Settings {

    private static final EnumSet<LoggingBehavior> sLoggingBehaviors =
            EnumSet.noneOf(LoggingBehavior.class);

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        sLoggingBehaviors.add(behavior);
    }
}
