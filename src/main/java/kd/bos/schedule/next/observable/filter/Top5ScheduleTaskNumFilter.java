/*
 * Keeps a per-account, per-day count of business schedule tasks, keyed by schedule id, and serves
 * the five largest counts. handle adds one to a counter for each task-creation event, while init
 * clears the cache and then seeds the counts from the t_sch_task table for every account on a
 * background thread. The counters live in Item objects held in localData by account id. getItem
 * replaces an account's Item when the requested day start differs from the cached one. Remote
 * callers go through getSchTaskNumList, which invokes _getSchTaskNumList by name on the master RPC
 * node.
 */
package kd.bos.schedule.next.observable.filter;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.endpoint.EndPointDispatchServiceHelper;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.message.rpc.RPCHelper;
import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.next.observable.model.ObservableModel;
import kd.bos.schedule.next.observable.model.SchTaskNumInfo;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 每次启动时或者跨天时 ：
 *  当日执行调度任务前5调度
 */
public class Top5ScheduleTaskNumFilter extends AbstractObservableDataFilter {

    /**
     * key : accountId
     */
    private Map<String, Item> localData = new ConcurrentHashMap<>(8);

    private static final Log logger = LogFactory.getLog(Top5ScheduleTaskNumFilter.class);

    @Override
    public void handle(ObservableModel model) {

        // 只处理任务创建
        if (!"taskCreate".equals(model.getClassfiy()) || !(model.getData() instanceof TaskInfo)) {
            return;
        }
        TaskInfo taskInfo = (TaskInfo) model.getData();
        String scheduleId = taskInfo.getScheduleId();

        if (taskInfo.getJobType() != JobType.BIZ || StringUtils.isEmpty(scheduleId)) {
            return;
        }

        if (taskInfo.getGroupId() != 0) {
            return;
        }

        // The day bucket comes from the current clock, so a task dispatched on another day counts
        // for today and does not reset the account's Item.
        Date date = getToDayStartTime();
        Item item = getItem(model.getAccountId(), model.getAccountId(), date);
        AtomicInteger num = getScheduleNum(scheduleId, item);
        num.incrementAndGet();
    }

    /**
     * Returns the shared counter for a schedule, creating it at zero on first use. The second
     * lookup inside the lock on the Item means two threads that both miss create only one counter,
     * so no increment is lost to a replaced counter.
     */
    private AtomicInteger getScheduleNum(String scheduleId, Item item) {

        AtomicInteger num = item.getData().get(scheduleId);
        if (num == null) {
            // lock
            synchronized (item) {
                num = item.getData().get(scheduleId);
                if (num == null) {
                    num = new AtomicInteger(0);
                    item.getData().put(scheduleId, num);
                }
            }
        }
        return num;
    }

    @Override
    public void init() {

        // Clearing happens before the background reload, so counts from a previous run are
        // dropped. Events handled while innerInit runs go into the same counters, because the seed
        // uses addAndGet rather than a plain set.
        clearCache();
        ThreadPools.executeOnce("BOSSchedule-SchTaskStatusNumFilter.init", this::innerInit);
    }


    private void innerInit() {

        List<Account> list = getAllAccountsOfCurrentEnv();

        Date date = getToDayStartTime();

        // Each account has its own try block, so a failure for one account is logged and the
        // remaining accounts still load.
        for (Account account : list) {
            try {
                // A batch context for the account is set up first, so the query below runs under
                // that tenant and account.
                RequestContextCreator.createBatch(account.getTenantId(), account.getAccountId(), "0");
                StringBuilder sb = new StringBuilder();

                sb.append("SELECT  count(1) AS tasknum, tss.fnumber, tst.fscheduleid FROM t_sch_task tst " +
                        " INNER JOIN t_sch_schedule tss ON tst.fscheduleid = tss.fid \n" +
                        "WHERE tst.fjobtype = 'BIZ' AND tst.fdispatchtime >= ?");

                // In Dev run mode, only tasks recorded as run on this host's IP address are
                // counted.
                if (AbstractService.RunMode.Dev == ZkConfig.getRunMode()) {
                    sb.append(String.format(" and tst.frunat = '%s' ", AbstractService.getHostIpAddress()));
                }
                sb.append("GROUP BY tst.fscheduleid, tss.fnumber;");

                // The result maps schedule id to its task count since the day start. Rows with an
                // empty schedule id are skipped.
                Map<String, Integer> res = DB.query(DBRoute.of("sys"), sb.toString(), new SqlParameter[]{
                        new SqlParameter(":fdispatchtime", java.sql.Types.TIMESTAMP, date),
                }, (ResultSet resultSet) -> {

                    Map<String, Integer> result = new ConcurrentHashMap<>(16);
                    String fscheduleid;
                    int num;
                    while (resultSet.next()) {
                        fscheduleid = resultSet.getString("fscheduleid");
                        if (StringUtils.isEmpty(fscheduleid)) {
                            continue;
                        }
                        num = resultSet.getInt("tasknum");
                        result.put(fscheduleid, num);
                    }
                    return result;
                });
                // 赋值
                Item item = getItem(account.getAccountId(), account.getTenantId(), date);
                for (Map.Entry<String, Integer> entry : res.entrySet()) {
                    String scheduleId = entry.getKey();
                    Integer num = entry.getValue();
                    // The seed is added to any count that handle has already made; for example, a
                    // seeded 12 plus 3 live events gives 15.
                    getScheduleNum(scheduleId, item).addAndGet(num);
                }
                logger.info("Schedule***Top5ScheduleTaskNumFilter init success");
            } catch (Throwable e) {
                logger.error("Schedule***ScheduleTaskStatFilter init error", e);
            }
        }
    }

    @Override
    public void submitData() {

        // do nothing
    }

    /**
     * 判断日期是否变动
     *
     * @param date
     */
    private boolean checkDateChange(Date date, Item item) {

        // A null cached date counts as no change. When the cached day start differs, the account's
        // Item is removed under a class-wide lock, unless another thread already replaced it, and
        // true tells getItem to fetch or build the Item for the new day. For example, an Item
        // cached for day D that receives day D+1 loses all its counts.
        Date cacheDate = item.getDate();
        if (cacheDate == null) {
            return false;
        }
        if (cacheDate.compareTo(date) != 0) {
            // 说明跨天了
            synchronized (Top5ScheduleTaskNumFilter.class) {
                if (localData.get(item.getAccountId()) != item) {
                    return true;
                }
                clearCache(item.getAccountId());
            }
            return true;
        }
        return false;
    }

    private void clearCache() {

        localData.clear();
        logger.info("Top5ScheduleTaskNum.clearCache");
    }

    private void clearCache(String accountId) {

        localData.remove(accountId);
        logger.info("Top5ScheduleTaskNum.clearCache accountId", accountId);
    }

    /**
     * rpc 获取数据
     */
    public static List<SchTaskNumInfo> getSchTaskNumList() {

        String masterRpcIp = RPCHelper.getMasterRpcIp();
        // The remote method is looked up by name, so renaming _getSchTaskNumList breaks this call.
        return EndPointDispatchServiceHelper.invoke(masterRpcIp, Top5ScheduleTaskNumFilter.class.getName(),
                "_getSchTaskNumList", new Object[0]);
    }

    public static List<SchTaskNumInfo> _getSchTaskNumList() {

        RequestContext rc = RequestContext.get();
        Top5ScheduleTaskNumFilter filter = (Top5ScheduleTaskNumFilter) ObservableLogHandler.getFilters(Top5ScheduleTaskNumFilter.class.getName());

        // The caller's request context selects the account. An account with no Item yet gets an
        // empty one for today, and the result is then an empty list.
        Item item = filter.getItem(rc.getAccountId(), rc.getTenantId(), getToDayStartTime());
        Map<String, AtomicInteger> map = item.getData();

        List<SchTaskNumInfo> allList = new ArrayList<>(map.size());
        for (Map.Entry<String, AtomicInteger> entry : map.entrySet()) {
            String scheduleId = entry.getKey();
            int num = entry.getValue().get();

            SchTaskNumInfo info = new SchTaskNumInfo();
            info.setScheduleId(scheduleId);
            info.setNum(num);

            allList.add(info);
        }

        //从大到小排序
        allList.sort(Comparator.comparingInt(o -> o.getNum()));
        Collections.reverse(allList);

        int top = Math.min(allList.size(), 5);
        // subList returns a view backed by allList, not a copy. With fewer than five schedules,
        // all of them are returned.
        List<SchTaskNumInfo> top5List = allList.subList(0, top);
        return top5List;
    }

    /**
     * 看下日期是否一致，不一致时需要情况缓存
     *
     * @return
     */
    private Item getItem(String accountId, String tenantId, Date date) {

        // At most one reset happens per call. If the cached Item belongs to another day, it is
        // dropped and _getItem builds a new one dated with date.
        Item item = _getItem(accountId, tenantId, date);
        if (checkDateChange(date, item)) {
            item = _getItem(accountId, tenantId, date);
        }
        return item;
    }

    /**
     * Creation is double-checked under the localData lock, so concurrent first calls for an
     * account share one Item. An existing Item is returned unchanged even if tenantId or date
     * differ from the stored ones.
     */
    private Item _getItem(String accountId, String tenantId, Date date) {

        String key = accountId;
        Item info = localData.get(key);
        if (info == null) {
            synchronized (localData) {
                info = localData.get(key);
                if (info == null) {
                    info = new Item();
                    info.setAccountId(accountId);
                    info.setTenantId(tenantId);
                    info.setDate(date);
                    localData.put(key, info);
                }
            }
        }
        return info;
    }


    @Override
    public void stop() {

        clearCache();
    }

    @Override
    public String getFilterType() {

        return "master";
    }

    /**
     * Holds one account's day start and its per-schedule counters. data is a concurrent map so
     * that handle and the RPC read can run at the same time, while counter creation is serialized
     * by locking the Item.
     */
    static class Item {
        /**
         * 租户
         */
        private String tenantId;
        /**
         * 账套
         */
        private String accountId;

        /**
         * 日期
         */
        private Date date;

        /**
         * 业务调度任务统计数据
         * key：scheduleId 调度资源ID
         */
        private Map<String, AtomicInteger> data = new ConcurrentHashMap<>(8);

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

        public Map<String, AtomicInteger> getData() {
            return data;
        }

        public void setData(Map<String, AtomicInteger> data) {
            this.data = data;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }
    }

}
