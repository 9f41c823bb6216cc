// Stand-in for the platform's class kd.bos.orm.ORM: reads an entity's table (column "f" + field) by filters.
// It loads the reference fields schprincipal and msgreceiver (both refer to bos_user) as a DynamicObject
// holding the stored id as its primary key; a NULL or 0 column gives null.
package kd.bos.orm;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final List<String> REFERENCE_FIELDS = Arrays.asList("schprincipal", "msgreceiver");

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (String field : fields.split(",")) {
            sql.append('f').append(field.trim()).append(',');
        }
        sql.setLength(sql.length() - 1);
        sql.append(" FROM ").append(entityName).append(" WHERE 1 = 1");
        List<SqlParameter> params = new ArrayList<>();
        for (QFilter filter : filters) {
            sql.append(" AND f").append(filter.getProperty()).append(' ').append(filter.getCp()).append(" ?");
            params.add(new SqlParameter(":" + filter.getProperty(), java.sql.Types.OTHER, filter.getValue()));
        }
        return DB.query(DBRoute.basedata, sql.toString(), params.toArray(new SqlParameter[0]), rs -> {
            if (!rs.next()) {
                return null;
            }
            DynamicObject obj = new DynamicObject();
            ResultSetMetaData meta = rs.getMetaData();
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                String field = meta.getColumnLabel(c).toLowerCase().substring(1);
                obj.set(field, REFERENCE_FIELDS.contains(field) ? reference(rs.getObject(c)) : rs.getObject(c));
            }
            return obj;
        });
    }

    private static DynamicObject reference(Object id) {
        if (id == null || ((Number) id).longValue() == 0) {
            return null;
        }
        DynamicObject ref = new DynamicObject();
        ref.set("id", id);
        return ref;
    }
}
