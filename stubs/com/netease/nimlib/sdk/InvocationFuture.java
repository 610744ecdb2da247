// Stand-in for the IM SDK: the future of a request. The in-memory server answers at once, so the
// outcome is known when the future is made and setCallback delivers it straight away.
package com.netease.nimlib.sdk;

public final class InvocationFuture<T> {
    private final int code;
    private final T result;

    public InvocationFuture(int code, T result) {
        this.code = code;
        this.result = result;
    }

    /**
     * onException is never called here, whereas the SDK uses it when a request throws.
     */
    public void setCallback(RequestCallback<T> callback) {
        if (code == NimServer.OK) {
            callback.onSuccess(result);
        } else {
            callback.onFailed(code);
        }
    }
}
