/*
 * Reads the executor servers registered for one app from ZooKeeper into a map sorted by server
 * name. Each call opens a new session and waits up to the timeout for it to connect. It then reads
 * each child of the app's node and parses the child's data as a number, and always closes the
 * session. The map is emptied at the start of each call, so it holds only the latest app read.
 */
package kd.bos.schedule.zk;

import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Reads the executor servers registered in ZooKeeper: each app has a node under EXE_SERVER_ROOT whose
 * children are its servers, each holding a number.
 */
public class ActiveKeyValueStore {

    public static final String EXE_SERVER_ROOT = "/schedule/exeserver";
    /**
     * Milliseconds, used both as the session timeout and as the longest wait for the first
     * connection.
     */
    private static final int SESSION_TIMEOUT = 30000;

    /**
     * A TreeMap, so the servers come out in name order.
     */
    private final TreeMap<String, Integer> exeServerMap = new TreeMap<>();

    public static ActiveKeyValueStore create() {
        return new ActiveKeyValueStore();
    }

    /** Fills the map with the servers registered for the app, server name to its stored number. */
    public void initAppIdExeServerMap(String appId) {
        // Emptied first so that servers of an earlier app are not kept; an app without a node
        // leaves the map empty.
        exeServerMap.clear();
        CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zk = null;
        try {
            // The constructor returns before the session is connected; the watcher releases the
            // latch only on SyncConnected.
            zk = new ZooKeeper(ZkConfig.getZkAddress(), SESSION_TIMEOUT, event -> {
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            // After 30 seconds without a connection this throws, and the finally block still
            // closes the session.
            if (!connected.await(SESSION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("Schedule***cannot connect to ZooKeeper at " + ZkConfig.getZkAddress());
            }
            String path = EXE_SERVER_ROOT + "/" + appId;
            // An unregistered app is not an error; the method returns with the map empty.
            if (zk.exists(path, false) == null) {
                return;
            }
            for (String server : zk.getChildren(path, false)) {
                byte[] data = zk.getData(path + "/" + server, false, null);
                // Missing or blank data counts as 0. For example, bytes " 3\n" trim to "3" and
                // give 3, while any other text makes parseInt throw NumberFormatException, which
                // passes through uncaught.
                String num = data == null ? "" : new String(data, StandardCharsets.UTF_8).trim();
                exeServerMap.put(server, num.isEmpty() ? 0 : Integer.parseInt(num));
            }
        } catch (java.io.IOException | KeeperException e) {
            // The checked ZooKeeper and I/O errors are rethrown as unchecked.
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so that callers can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } finally {
            // zk stays null when the constructor itself threw, and then there is nothing to close.
            if (zk != null) {
                try {
                    zk.close();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Returns the live map, not a copy, so the next initAppIdExeServerMap call changes what the
     * caller holds.
     */
    public TreeMap<String, Integer> getExeServerMap() {
        return exeServerMap;
    }
}
