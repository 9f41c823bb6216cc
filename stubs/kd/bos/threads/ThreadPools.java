// Stand-in for the platform's class kd.bos.threads.ThreadPools: runs each task on a new thread.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
