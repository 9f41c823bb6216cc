// Stand-in for the platform's class kd.bos.trace.util.TraceIdUtil: the thread's trace id.
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    public static String getCurrentTraceIdString() {
        if (CURRENT.get() == null) {
            CURRENT.set(UUID.randomUUID().toString().replace("-", ""));
        }
        return CURRENT.get();
    }

    public static void setCurrentTraceId(String traceId) {
        CURRENT.set(traceId);
    }
}
