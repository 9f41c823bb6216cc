package kd.bos.schedule.api;

/**
 * What kind of plug-in a task definition runs; stored by name in T_SCH_TASKDEFINE.FPLUGINTYPE.
 */
public enum PluginType {
    JAVA, SCRIPT;

    /** The type stored under the given name, any case; null when none matches. */
    public static PluginType getPluginType(String value) {
        for (PluginType type : values()) {
            if (type.name().equalsIgnoreCase(value.trim())) {
                return type;
            }
        }
        return null;
    }
}
