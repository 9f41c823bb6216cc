/*
 * Bean for what a feedback message reports. DbMessageSender writes it to the task row, and
 * resultType picks which of its values take effect.
 */
package kd.bos.schedule.api;

import java.util.Map;

/**
 * What a feedback message reports about its task.
 */
public class TaskResult {

    /**
     * PROGRESS causes progress to be written; STATUS with a status other than BEGIN stamps the end
     * time.
     */
    private ResultTypeEnum resultType;
    private String status;
    private String statusDesc;
    private String desc;
    /**
     * Serialized to JSON into fdata when non-null; null keeps the stored data.
     */
    private Map<String, Object> customData;
    /**
     * A primitive int, so it defaults to 0, and it is ignored unless resultType is PROGRESS.
     */
    private int progress;

    public ResultTypeEnum getResultType() {
        return resultType;
    }

    public void setResultType(ResultTypeEnum resultType) {
        this.resultType = resultType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** Which part of the task the result carries. */
    public enum ResultTypeEnum {
        STATUS, PROGRESS, CUSTOMDATA
    }
}
