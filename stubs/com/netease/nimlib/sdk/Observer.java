// Stand-in for the IM SDK (no registry serves it): an observer of SDK events.
package com.netease.nimlib.sdk;

public interface Observer<T> {
    void onEvent(T event);
}
