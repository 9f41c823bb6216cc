package kd.bos.schedule.api;

/**
 * Run strategies of a job that must not run concurrently, by the value stored in T_SCH_JOB.FSTRATEGY.
 * The default "1" runs serially and skips a task while another holds the job's lock.
 */
public enum StrategyType {
    COVERBEFORETASK("2");

    private final String value;

    StrategyType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
