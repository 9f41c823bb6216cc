// Stand-in for the platform's class kd.bos.logging.LogFactory: slf4j loggers.
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(LoggerFactory.getLogger(type));
    }

    public static Log getLog(String name) {
        return new Log(LoggerFactory.getLogger(name));
    }
}
