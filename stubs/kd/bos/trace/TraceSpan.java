// Stand-in for the platform's class kd.bos.trace.TraceSpan: a named span with tags.
package kd.bos.trace;

import java.util.HashMap;
import java.util.Map;

public class TraceSpan implements AutoCloseable {

    private final String name;
    private final Map<String, String> tags = new HashMap<>();

    TraceSpan(String name) {
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
    }
}
