// Stand-in for the platform's class kd.bos.audit.Audit: the host's audit trail, not kept here.
package kd.bos.audit;

public class Audit {

    public static void finallyAudit() {
    }
}
