// Stand-in for the platform's class kd.bos.util.ThreadLocals: releases the thread values registered with it.
package kd.bos.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadLocals {

    private static final List<ThreadLocal<?>> REGISTERED = new CopyOnWriteArrayList<>();

    public static <T> ThreadLocal<T> register(ThreadLocal<T> threadLocal) {
        REGISTERED.add(threadLocal);
        return threadLocal;
    }

    public static void release() {
        for (ThreadLocal<?> threadLocal : REGISTERED) {
            threadLocal.remove();
        }
    }
}
