// Stand-in for the IM SDK: a state that an account published (its online state).
package com.netease.nimlib.sdk.event.model;

public class Event {
    public final String publisherAccount;
    public final int eventValue;

    public Event(String publisherAccount, int eventValue) {
        this.publisherAccount = publisherAccount;
        this.eventValue = eventValue;
    }
}
