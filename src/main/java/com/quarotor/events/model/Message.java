/*
 * Parse subclass for the "Message" class, reading and writing the fromUserid, toUserid, message
 * and seen fields by key. Each getter reads the same key its setter writes, whatever the method
 * name's spelling.
 */
package com.quarotor.events.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Message")
public class Message extends ParseObject {

    public String getFromUserid() { return getString("fromUserid"); }

    public String getToUserid() { return getString("toUserid"); }

    public String getMessage() { return getString("message"); }

    public boolean seen() { return getBoolean("seen"); }

    public void setFromUserId(String userId) {
        put("fromUserid", userId);
    }

    public void setToUserId(String userId) {
        put("toUserid", userId);
    }

    public void setMessage(String message) {
        put("message", message);
    }

    public void setSeen(boolean seen) {
        put("seen", seen);
    }

}
