// Stand-in for the IM SDK: the client's entry point over the in-memory server (NimServer).
package com.netease.nimlib.sdk;

public final class NIMClient {
    private NIMClient() {
    }

    public static <T> T getService(Class<T> service) {
        try {
            return service.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(service.getName(), e);
        }
    }

    public static StatusCode getStatus() {
        return NimServer.status;
    }
}
