/*
 * Counts created scheduler tasks per tenant and account, per day, per job type and per hour of
 * day, and keeps the totals in a shared distributed cache. handle(ObservableModel) only bumps
 * in-memory counters held in localData. submitData later pushes those deltas into the cache with
 * incrBy and subtracts what it pushed. init seeds today's totals from t_sch_task so tasks created
 * before this instance started are included. getTaskJobTypeNum reads the hourly totals back for
 * the current request's account. Because keys embed the day, the first submitData after a day
 * change removes the previous day's keys and local counters instead of flushing.
 */
package kd.bos.schedule.next.observable.filter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.next.observable.model.ObservableModel;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class SchTaskJobTypeNumFilter extends AbstractObservableDataFilter {

    /**
     * Maps a cache key prefix (tenant, account, day, job type) to an Item whose per-hour counters
     * hold only deltas not yet flushed to the cache.
     */
    private final Map<String, Item> localData = new ConcurrentHashMap<>(8);

    private static final Log logger = LogFactory.getLog(SchTaskJobTypeNumFilter.class);

    private static final String CACHE_KEY = "observable-SchTaskJobTypeNumFilter";

    /**
     * One distributed cache shared by every instance, so the per-hour totals are the sum of all
     * instances' flushes.
     */
    private static final DistributeSessionlessCache cache;

    /**
     * Only these types are seeded by innerInit, read by getTaskJobTypeNum and removed by
     * clearCache. handle does not check this list.
     */
    private static final JobType[] JOBTYPES = new JobType[] {
            JobType.BIZ,
            JobType.WORKFLOW,
            JobType.REALTIME
    };


    static {
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_KEY, new DistributeCacheHAPolicy(true, true));
    }

    /**
     * The day submitData is currently flushing for. It starts as today's day-start value when the
     * filter object is built and moves forward only in submitData.
     */
    private Date cacheDate = getToDayStartTime();

    /**
     * Reacts only to "taskCreate" events whose payload is a TaskInfo. Every other event is
     * ignored.
     */
    public void handle(ObservableModel model) {
        if ("taskCreate".equals(model.getClassfiy()) && model.getData() instanceof TaskInfo) {
            TaskInfo info = (TaskInfo) model.getData();

            // The day bucket comes from the task's dispatch time, while the hour slot comes from
            // the current clock. For example, a task dispatched and observed at 10:20 increments
            // slot 10 of that day's Item.
            Date date = getToDayStartTime(new Date(info.getDispachTime()));
            String jobType = String.valueOf(info.getJobType());
            Item item = getItem(model.getTenantId(), model.getAccountId(), date, jobType);
            AtomicInteger num = getNum(item, getNowHour());
            num.incrementAndGet();
        }
    }


    /**
     * Lazily creates a zero counter the first time an hour is seen for an Item, atomically, so
     * concurrent first calls share one counter.
     */
    private AtomicInteger getNum(Item item, int hour) {
        AtomicInteger num = item.getData().get(hour);
        if (num == null) {
            num = item.getData().computeIfAbsent(hour, key -> new AtomicInteger(0));
        }
        return num;
    }

    /**
     * Hour of day from the JVM's default calendar, 0 to 23, matching the slot numbers used in
     * cache keys.
     */
    private static int getNowHour() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    @Override
    public void handle(Object data) {
    }

    public void init() {
        // Hands the seeding work to ThreadPools.executeOnce under a fixed task name.
        ThreadPools.executeOnce("BOSSchedule-SchTaskStatusNumFilter.init",
                this::innerInit);
    }

    /**
     * For each account, binds a batch request context, then copies today's per-hour task counts
     * into the cache unless the account looks already seeded.
     */
    private void innerInit() {
        final List<Account> list = getAllAccountsOfCurrentEnv();
        final Date date = getToDayStartTime();

        for (Account account : list) {
            try {
                RequestContextCreator.createBatch(account.getTenantId(), account.getAccountId(), "0");
                final String cacheKey = getCacheKeyAccount(account.getTenantId(), account.getAccountId(), date, "BIZ");
                // The BIZ counter for hour 0 serves as the marker. If it exists, the whole account
                // is skipped and no query runs.
                final String cacheStr = cache.get(cacheKey + 0);
                if (StringUtils.isNotEmpty(cacheStr)) {
                    continue;
                }

                // Counts tasks dispatched after the day start, grouped by hour and job type.
                // hour() yields 0 to 23, matching the cache slot suffixes.
                String sql = "select count(1) num, hour(fdispatchtime) val,fjobtype jobtype from t_sch_task where fdispatchtime > ? group by hour(fdispatchtime),fjobtype order by val";
                SqlParameter[] params = new SqlParameter[1];
                params[0] = new SqlParameter(":fdispatchtime", Types.TIMESTAMP, date);
                Map<String, Map<Integer, AtomicInteger>> res = DB.query(DBRoute.of("sys"), sql,
                        params,
                        resultSet -> {
                            // Pre-filling the map with the three counted types means rows of any
                            // other job type find no map and are dropped.
                            final Map<String, Map<Integer, AtomicInteger>> result = new LinkedHashMap<>(8);
                            for (JobType jobtypeEnum : getJobTypes()) {
                                result.put(String.valueOf(jobtypeEnum), new HashMap<>(24));
                            }
                            while (resultSet.next()) {
                                final String jobtype = resultSet.getString("jobtype");
                                final int num = resultSet.getInt("num");
                                final int val = resultSet.getInt("val");
                                final Map<Integer, AtomicInteger> map = result.get(jobtype);
                                if (map != null) {
                                    map.put(val, new AtomicInteger(num));
                                }
                            }
                            return result;
                        });
                // Each count is written with a 24-hour TTL (86400 seconds). The first hour already
                // present in the cache ends the writes for that job type, so existing cache values
                // are not overwritten by query results.
                for (Map.Entry<String, Map<Integer, AtomicInteger>> entry : res.entrySet()) {
                    String jobType = entry.getKey();
                    String key = getCacheKeyAccount(account.getTenantId(), account.getAccountId(), date, jobType);
                    for (Map.Entry<Integer, AtomicInteger> data : entry.getValue().entrySet()) {
                        if (StringUtils.isNotEmpty(cache.get(key + data.getKey()))) {
                            break;
                        }
                        cache.put(key + data.getKey(), String.valueOf(data.getValue().get()), 60 * 60 * 24, TimeUnit.SECONDS);
                    }
                }
                logger.info("Schedule***ScheduleTaskStatFilter init success");
            } catch (Throwable e) {
                logger.error("Schedule***ScheduleTaskStatFilter init error", e);
            }
        }
    }

    @Override
    public void submitData() {
        // On a day change, the old day's keys and all local counters are discarded and this call
        // returns without flushing. Counting for the new day continues from the next call.
        Date today = getToDayStartTime();
        if (cacheDate.compareTo(today) != 0) {
            clearCache(cacheDate);
            cacheDate = today;
            return;
        }

        for (Map.Entry<String, Item> entry : localData.entrySet()) {
            Item localItem = entry.getValue();
            if (localItem.getData().isEmpty()) {
                continue;
            }
            String cacheKey = entry.getKey();
            for (Map.Entry<Integer, AtomicInteger> data : localItem.getData().entrySet()) {
                // Subtracting the pushed amount rather than resetting keeps increments that arrive
                // mid-flush. For example, a counter at 5 is pushed as 5; if it reaches 7
                // meanwhile, getAndAdd(-5) leaves 2 for the next flush.
                int incrNum = data.getValue().get();
                if (incrNum > 0) {
                    cache.incrBy(cacheKey + data.getKey(), incrNum);
                    data.getValue().getAndAdd(-incrNum);
                    // Each flush renews the key's 24-hour lifetime, so active counters outlive the
                    // TTL set by innerInit.
                    cache.expireAfter(cacheKey + data.getKey(), 60 * 60 * 24, TimeUnit.SECONDS);
                }
            }
        }
    }


    /**
     * Builds every possible key for the given day: accounts × 3 job types × 24 hours. With 2
     * accounts that is 144 keys, removed in one call.
     */
    private void clearCache(Date date) {
        localData.clear();
        List<Account> accounts = getAllAccountsOfCurrentEnv();
        List<String> cacheKeys = new ArrayList<>(accounts.size());
        for (Account account : accounts) {
            for (JobType jobType : getJobTypes()) {
                String cacheKey = getCacheKeyAccount(account.getTenantId(), account.getAccountId(), date, String.valueOf(jobType));
                for (int i = 0; i < 24; i++) {
                    cacheKeys.add(cacheKey + i);
                }
            }
        }
        if (!cacheKeys.isEmpty()) {
            cache.remove(cacheKeys.toArray(new String[0]));
        }
    }

    private static JobType[] getJobTypes() {
        return JOBTYPES;
    }


    /**
     * Produces the prefix, e.g. CACHE_KEY&&t1&&a1&&<day millis>&&BIZ followed by the version.
     * Callers append the hour, so slot 13 ends in "...13". In Dev run mode the host IP is
     * inserted, giving each development host separate counters.
     */
    private static String getCacheKeyAccount(String tenantId, String accountId, Date date, String jobType) {
        String str = CACHE_KEY + "&&" + tenantId + "&&" + accountId + "&&" + date.getTime() + "&&" + jobType;
        if (AbstractService.RunMode.Dev == ZkConfig.getRunMode()) {
            str += ZkConfig.getHostIpAddress();
        }
        return str + getCacheKeyVersion();
    }

    /**
     * Returns, for each of the three job types, hours 0 through the current hour mapped to cached
     * totals. Missing keys count as 0, so at 09:xx each map has 10 entries. Unflushed local deltas
     * are not included.
     */
    public static Map<String, Map<Integer, Integer>> getTaskJobTypeNum() {
        final int hour = getNowHour();
        Map<String, Map<Integer, Integer>> result = new HashMap<>(8);
        final RequestContext rc = RequestContext.get();
        for (JobType jobTypeEnum : getJobTypes()) {
            final Map<Integer, Integer> map = new LinkedHashMap<>(8);
            final String jobType = String.valueOf(jobTypeEnum);
            final String cacheKey = getCacheKeyAccount(rc.getTenantId(), rc.getAccountId(), getToDayStartTime(), jobType);
            for (int i = 0; i <= hour; i++) {
                int num = 0;
                final String content = cache.get(cacheKey + i);
                if (StringUtils.isNotEmpty(content)) {
                    num = Integer.parseInt(content);
                }
                map.put(i, num);
            }
            result.put(jobType, map);
        }
        return result;
    }


    /**
     * Double-checked lookup: the unlocked get serves the common case, and the second get inside
     * the lock stops two threads from each inserting their own Item and losing counts.
     */
    private Item getItem(String tenantId, String accountId, Date date, String jobType) {
        final String key = getCacheKeyAccount(tenantId, accountId, date, jobType);
        Item info = localData.get(key);
        if (info == null) {
            synchronized (localData) {
                info = localData.get(key);
                if (info == null) {
                    info = new Item();
                    info.setAccountId(accountId);
                    info.setTenantId(tenantId);
                    info.setDate(date);
                    info.setJobType(jobType);
                    localData.put(key, info);
                }
            }
        }
        return info;
    }


    /**
     * Per-key holder. Only data is used for counting, with hour slots 0 to 23 mapped to pending
     * increments. The other fields record what the key was built from.
     */
    static class Item {
        private String tenantId;
        private String accountId;
        private String jobType;
        private Date date;
        private Map<Integer, AtomicInteger> data = new ConcurrentHashMap<>(8);

        public String getTenantId() {
            return tenantId;
        }

        public void setTenantId(String tenantId) {
            this.tenantId = tenantId;
        }

        public String getAccountId() {
            return accountId;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public Map<Integer, AtomicInteger> getData() {
            return data;
        }

        public void setData(Map<Integer, AtomicInteger> data) {
            this.data = data;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public String getJobType() {
            return jobType;
        }

        public void setJobType(String jobType) {
            this.jobType = jobType;
        }

    }
}
