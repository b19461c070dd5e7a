// Stand-in for the Facebook SDK 3's HttpMethod, which can't be had here.
package com.facebook;

public enum HttpMethod {
    GET, POST
}
