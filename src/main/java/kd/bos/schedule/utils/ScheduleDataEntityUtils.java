package kd.bos.schedule.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.SchEntityType;

/**
 * Loads schedules and jobs as data entities and caches them by type and id until they change.
 */
public class ScheduleDataEntityUtils {

    private static final ScheduleDataEntityUtils INVOKER = new ScheduleDataEntityUtils();

    /** type:id to the entities loaded for it, by the fields asked for. */
    private final Map<String, Map<String, DynamicObject>> cache = new ConcurrentHashMap<>();

    public static ScheduleDataEntityUtils getInvoker() {
        return INVOKER;
    }

    /** The entity with the given fields, or null when there is no such row. */
    public DynamicObject loadSingleFromCache(SchEntityType type, Object id, String fields) {
        Map<String, DynamicObject> loaded = cache.computeIfAbsent(type + ":" + id, key -> new ConcurrentHashMap<>());
        DynamicObject obj = loaded.get(fields);
        if (obj == null) {
            obj = ORM.create().queryOne(type.getTable(), fields, new QFilter[] {new QFilter("id", "=", id)});
            if (obj != null) {
                loaded.put(fields, obj);
            }
        }
        return obj;
    }

    public void updateDataEntityCache(SchEntityType type, Object[] ids) {
        for (Object id : ids) {
            cache.remove(type + ":" + id);
        }
    }
}
