// Stand-in for the Facebook SDK 3's GraphUser, which can't be had here.
package com.facebook.model;

public interface GraphUser extends GraphObject {

    String getId();

    String getName();
}
