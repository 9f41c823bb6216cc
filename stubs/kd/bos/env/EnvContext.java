// Stand-in for the platform's class kd.bos.env.EnvContext: values bound to the thread.
package kd.bos.env;

import java.util.HashMap;
import java.util.Map;

import kd.bos.util.ThreadLocals;

public class EnvContext {

    private static final ThreadLocal<EnvContext> THREAD = ThreadLocals.register(ThreadLocal.withInitial(EnvContext::new));

    private final Map<String, Object> values = new HashMap<>();

    public static EnvContext thread() {
        return THREAD.get();
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }
}
