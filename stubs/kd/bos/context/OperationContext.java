// Stand-in for the platform's class kd.bos.context.OperationContext: the thread's current operation.
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private String appId;
    private String formId;
    private String formName;

    public static void set(OperationContext oc) {
        CURRENT.set(oc);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }
}
