// Stand-in for the platform's class kd.bos.db.tx.TX: opens transaction scopes on the calling thread.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return TXHandle.open(true);
    }

    public static TXHandle beginNew() {
        return TXHandle.open(true);
    }

    public static TXHandle notSupported() {
        return TXHandle.open(false);
    }

    public static TXHandle notSupported(String name) {
        return TXHandle.open(false);
    }
}
