// Stand-in for the platform's class kd.bos.db.SqlParameter.
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {

    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
