// Stand-in for the platform's class kd.bos.session.SessionManager: opens sessions held in memory.
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

    private static final Map<String, Map<String, String>> SESSIONS = new ConcurrentHashMap<>();

    public static String newSession(Map<String, String> sessionInfo, int timeoutSeconds) {
        String id = UUID.randomUUID().toString();
        SESSIONS.put(id, sessionInfo);
        return id;
    }
}
