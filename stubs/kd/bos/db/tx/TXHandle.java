// Stand-in for the platform's class kd.bos.db.tx.TXHandle: a thread-bound scope that holds a real
// transaction (or none); close commits unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private final Connection connection;
    private boolean rollback;

    private TXHandle(Connection connection) {
        this.connection = connection;
    }

    static TXHandle open(boolean transactional) {
        Connection conn = null;
        if (transactional) {
            try {
                conn = DB.connect();
                conn.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        TXHandle handle = new TXHandle(conn);
        SCOPES.get().push(handle);
        return handle;
    }

    /** The connection of the innermost scope, or null when it runs without a transaction. */
    public static Connection currentConnection() {
        TXHandle top = SCOPES.get().peek();
        return top == null ? null : top.connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        SCOPES.get().remove(this);
        if (connection == null) {
            return;
        }
        try (Connection conn = connection) {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
