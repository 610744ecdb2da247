// Stand-in for the IM SDK: observers of the states other accounts publish.
package com.netease.nimlib.sdk.event;

import com.netease.nimlib.sdk.NimServer;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.event.model.Event;
import java.util.List;

public class EventSubscribeServiceObserver {
    public void observeEventChanged(Observer<List<Event>> observer, boolean register) {
        NimServer.observe("eventChanged", observer, register);
    }
}
