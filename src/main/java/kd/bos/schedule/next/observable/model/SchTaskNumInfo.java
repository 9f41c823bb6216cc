package kd.bos.schedule.next.observable.model;

/**
 * A schedule and the number of its tasks today.
 */
public class SchTaskNumInfo {

    private String scheduleId;
    private int num;

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
