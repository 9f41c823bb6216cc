/*
 * Plain bean for a schedule's notification settings: who is responsible, who receives messages,
 * which outcomes notify, how, and with what content. Its fields line up with JobInfo's
 * notification setters.
 */
package kd.bos.schedule.api;

/**
 * The notification settings of a schedule.
 */
public class ScheduleMsgInfo {

    /**
     * A long id that stays zero when unset; JobInfo's matching field is jobPrincipal.
     */
    private long schPrincipal;
    /**
     * Matches JobInfo's jobMsgReceiver.
     */
    private long msgreceiver;
    /**
     * failNotify and successNotify are independent, so both, one or neither may be set.
     */
    private boolean failNotify;
    private boolean successNotify;
    /**
     * A String rather than an enum; nothing here limits its values.
     */
    private String notifyType;
    private String msgContent;
    /**
     * JobInfo names the matching flag overTime.
     */
    private boolean timeOut;
    private boolean aborted;

    public long getSchPrincipal() {
        return schPrincipal;
    }

    public void setSchPrincipal(long schPrincipal) {
        this.schPrincipal = schPrincipal;
    }

    public long getMsgreceiver() {
        return msgreceiver;
    }

    public void setMsgreceiver(long msgreceiver) {
        this.msgreceiver = msgreceiver;
    }

    public boolean isFailNotify() {
        return failNotify;
    }

    public void setFailNotify(boolean failNotify) {
        this.failNotify = failNotify;
    }

    public boolean isSuccessNotify() {
        return successNotify;
    }

    public void setSuccessNotify(boolean successNotify) {
        this.successNotify = successNotify;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public boolean isTimeOut() {
        return timeOut;
    }

    public void setTimeOut(boolean timeOut) {
        this.timeOut = timeOut;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

}
