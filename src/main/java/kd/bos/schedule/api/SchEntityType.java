package kd.bos.schedule.api;

/**
 * The scheduler's cached data entities and their tables.
 */
public enum SchEntityType {
    Job("T_SCH_JOB"), Schedule("T_SCH_SCHEDULE");

    private final String table;

    SchEntityType(String table) {
        this.table = table;
    }

    public String getTable() {
        return table;
    }
}
