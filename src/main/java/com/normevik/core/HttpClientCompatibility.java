package com.normevik.core;

import java.lang.reflect.Method;
import java.net.http.HttpClient;

/** Closes an HttpClient reflectively when the runtime provides close(). */
public final class HttpClientCompatibility {
    /**
     * Looked up once, when the class loads. Null when the runtime has no public close(), which
     * turns close() into a no-op.
     */
    private static final Method CLOSE_METHOD = findCloseMethod();

    private HttpClientCompatibility() {}

    public static void close(HttpClient client) {
        if (client == null || CLOSE_METHOD == null) return;
        try {
            CLOSE_METHOD.invoke(client);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Closing is best effort.
        }
    }

    private static Method findCloseMethod() {
        try {
            return HttpClient.class.getMethod("close");
        } catch (NoSuchMethodException ignored) {
            return null; // Runtime without HttpClient.close().
        }
    }
}
