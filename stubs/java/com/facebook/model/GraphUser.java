// Stand-in for the Facebook SDK's GraphUser: a stand-in user read from the stand-in Graph data.
package com.facebook.model;

public interface GraphUser {

    String getId();

    String getName();
}
