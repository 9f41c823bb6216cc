// Stand-in for the platform's class kd.bos.db.DB: runs SQL over JDBC on an H2 database.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TXHandle;

public class DB {

    /** Setting with the JDBC URL; the default is an in-memory database kept for the JVM's life. */
    public static final String URL_SETTING = "schedule.db.url";
    private static final String DEFAULT_URL = "jdbc:h2:mem:schedule;DB_CLOSE_DELAY=-1";
    private static final String[] SCRIPTS = {"schedule_schema.sql", "platform_tables.sql"};
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 1000);
    private static volatile boolean initialized;

    public static Connection connect() throws SQLException {
        Connection conn = DriverManager.getConnection(System.getProperty(URL_SETTING, DEFAULT_URL), "sa", "");
        if (!initialized) {
            synchronized (DB.class) {
                if (!initialized) {
                    runScripts(conn);
                    initialized = true;
                }
            }
        }
        return conn;
    }

    private static void runScripts(Connection conn) throws SQLException {
        for (String script : SCRIPTS) {
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream(script);
                 Statement st = conn.createStatement()) {
                for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
        }
    }

    private interface Work<T> {
        T run(Connection conn) throws Exception;
    }

    private static <T> T withConnection(Work<T> work) {
        Connection txConn = TXHandle.currentConnection();
        try {
            if (txConn != null) {
                return work.run(txConn);
            }
            try (Connection conn = connect()) {
                return work.run(conn);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            int type = Types.NULL;
            if (value instanceof kd.bos.dataentity.SqlParameter) {
                type = ((kd.bos.dataentity.SqlParameter) value).getDbType();
                value = ((kd.bos.dataentity.SqlParameter) value).getValue();
            }
            if (value == null) {
                ps.setNull(i + 1, type);
            } else if (value instanceof java.util.Date && !(value instanceof java.sql.Date || value instanceof Timestamp)) {
                ps.setTimestamp(i + 1, new Timestamp(((java.util.Date) value).getTime()));
            } else {
                ps.setObject(i + 1, value);
            }
        }
    }

    /**
     * The route is ignored here: every call uses the one database of schedule.db.url, where the
     * platform picks the database by route.
     */
    public static <T> T query(DBRoute route, String sql, kd.bos.dataentity.SqlParameter[] params, ResultSetHandler<T> handler) {
        return withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static int update(DBRoute route, String sql, kd.bos.dataentity.SqlParameter[] params) {
        return withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    /** Returns true once the statement ran without error. */
    public static boolean execute(DBRoute route, String sql, kd.bos.dataentity.SqlParameter[] params) {
        update(route, sql, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    /**
     * The algoKey is ignored, and all rows are read into memory while the connection is open, so
     * the returned DataSet holds nothing to close.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Row> rows = withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    List<Row> list = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> values = new HashMap<>();
                        for (int c = 1; c <= meta.getColumnCount(); c++) {
                            values.put(meta.getColumnLabel(c).toLowerCase(Locale.ENGLISH), rs.getObject(c));
                        }
                        list.add(name -> {
                            Object v = values.get(name.toLowerCase(Locale.ENGLISH));
                            return v == null ? null : v.toString();
                        });
                    }
                    return list;
                }
            }
        });
        return new DataSet() {
            private int next;

            public boolean hasNext() {
                return next < rows.size();
            }

            public Row next() {
                return rows.get(next++);
            }

            public void close() {
            }
        };
    }

    /** Unique, increasing ids for every table. */
    public static long genLongId(String table) {
        // The table name is ignored: one counter, started at the clock in milliseconds times 1000,
        // serves all tables, unlike the platform's id service.
        return ids.incrementAndGet();
    }
}
