// Stand-in for the platform's class kd.bos.thread.OutOfMemoryObserver: reports an out-of-memory error.
package kd.bos.thread;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OutOfMemoryObserver {

    private static final Log log = LogFactory.getLog(OutOfMemoryObserver.class);

    public static void onOutOfMemory(OutOfMemoryError error) {
        log.error("out of memory", error);
    }
}
