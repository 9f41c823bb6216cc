package kd.bos.schedule.api;

/**
 * Kinds of schedule reported to the observability handler.
 */
public enum ScheduleTypeNextEnums {
    Detect
}
