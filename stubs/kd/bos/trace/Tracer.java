// Stand-in for the platform's class kd.bos.trace.Tracer: creates spans.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String component, String name) {
        return new TraceSpan(component + "." + name);
    }
}
