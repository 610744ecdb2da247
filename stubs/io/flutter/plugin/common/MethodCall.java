// Stand-in for Flutter's embedding: a method call with its arguments as a map.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Flutter also reads JSONObject arguments; here any arguments that are not a Map throw
        // ClassCastException.
        return arguments == null ? null : (T) ((Map<String, Object>) arguments).get(key);
    }
}
