// Stand-in for the platform's class EndPointDispatchServiceHelper: the RPC to an address becomes a call
// of the named static method of that class in this JVM.
package kd.bos.mservice.endpoint;

import java.lang.reflect.Method;

public class EndPointDispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static <T> T invoke(String address, String className, String methodName, Object... args) {
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return (T) method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(className + "." + methodName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("invoke failed at " + address, e);
        }
    }
}
