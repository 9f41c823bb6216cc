// Stand-in for the platform's class kd.bos.instance.Instance: this node's application name and instance id.
package kd.bos.instance;

import java.util.UUID;

public class Instance {

    private static final String INSTANCE_ID = UUID.randomUUID().toString();

    public static String getAppName() {
        return System.getProperty("appName", "schedule");
    }

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
