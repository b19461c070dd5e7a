// Stand-in for the Facebook SDK 3's GraphPlace, which can't be had here.
package com.facebook.model;

public interface GraphPlace extends GraphObject {

    String getId();

    String getName();
}
