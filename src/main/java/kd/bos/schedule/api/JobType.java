package kd.bos.schedule.api;

/**
 * Job types; the name is what T_SCH_JOB.FJOBTYPE and t_sch_task.fjobtype store.
 */
public enum JobType {
    BIZ, WORKFLOW, REALTIME, DETECT
}
