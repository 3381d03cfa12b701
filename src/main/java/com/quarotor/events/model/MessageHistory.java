/*
 * Realm model of one chat message: its text, its time and the sending and receiving user ids,
 * behind plain accessors.
 */
package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * One chat message sent or received, with its time in epoch milliseconds.
 */
@RealmClass
public class MessageHistory extends RealmObject {

    private String message;
    /**
     * Held as a long because epoch milliseconds, around 1.7e12 today, overflow an int.
     */
    private long date;
    private String fromUserid;
    private String toUserid;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getFromUserid() {
        return fromUserid;
    }

    public void setFromUserid(String fromUserid) {
        this.fromUserid = fromUserid;
    }

    public String getToUserid() {
        return toUserid;
    }

    public void setToUserid(String toUserid) {
        this.toUserid = toUserid;
    }
}
