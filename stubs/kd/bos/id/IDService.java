// Stand-in for the platform's class kd.bos.id.IDService: hands on to DB.genLongId.
package kd.bos.id;

import kd.bos.db.DB;

public class IDService {

    private static final IDService INSTANCE = new IDService();

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId(String accountId, String table) {
        return DB.genLongId(table);
    }
}
