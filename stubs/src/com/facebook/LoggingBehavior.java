// Stand-in for the Facebook SDK 3's LoggingBehavior, which can't be had here.
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
