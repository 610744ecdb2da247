// Stand-in for Flutter's embedding (no registry serves it): the host's messenger, which keeps each
// channel's handler under the channel's name. No codec, no threads.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Flutter's messenger also sends messages and takes a BinaryMessageHandler here, not any
     * Object.
     */
    void setMessageHandler(String channel, Object handler);
}
