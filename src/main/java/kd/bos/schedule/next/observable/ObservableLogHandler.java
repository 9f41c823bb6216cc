/*
 * Sends observed scheduler events to a set of filters and has each filter publish its counts on a
 * timer. start builds both filters and keeps those that fit this node. It initialises each kept
 * filter and stores it by class name in a shared map, then starts one daemon thread that calls
 * submitData on every stored filter. collectData hands an event to every stored filter. stop ends
 * the timer, stops the filters and empties the map so that a later start builds them again.
 */
package kd.bos.schedule.next.observable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.message.rpc.RPCHelper;
import kd.bos.schedule.next.observable.filter.AbstractObservableDataFilter;
import kd.bos.schedule.next.observable.filter.SchTaskJobTypeNumFilter;
import kd.bos.schedule.next.observable.filter.Top5ScheduleTaskNumFilter;
import kd.bos.schedule.next.observable.model.ObservableModel;

/**
 * Hands the scheduler's observed events to its started filters and has them publish their counts
 * every "schedule.observable.submit.seconds" (default 60) seconds.
 */
public class ObservableLogHandler {

    private static final Log log = LogFactory.getLog(ObservableLogHandler.class);
    private static final Map<String, AbstractObservableDataFilter> filters = new ConcurrentHashMap<>();
    private static ScheduledExecutorService submitter;

    /** Starts the filters, the master-only ones only when this node is the master. */
    public static synchronized void start() {
        // A non-null submitter means start has already run, so a second call does nothing until
        // stop clears it.
        if (submitter != null) {
            return;
        }
        // When "schedule.master.rpc" is unset, the master address defaults to this host's own
        // address, so every node then counts as master.
        boolean master = RPCHelper.getMasterRpcIp().equals(AbstractService.getHostIpAddress());
        for (AbstractObservableDataFilter filter : new AbstractObservableDataFilter[] {new SchTaskJobTypeNumFilter(),
                new Top5ScheduleTaskNumFilter()}) {
            // A filter of any type other than "master", such as the default "all", is kept on
            // every node.
            if (!"master".equals(filter.getFilterType()) || master) {
                filter.init();
                // Keyed by class name, so each filter class has one instance, and getFilters finds
                // it by that same name.
                filters.put(filter.getClass().getName(), filter);
            }
        }
        // Long.getLong falls back to 60 when the property is missing or not a number; a value of
        // zero or less makes scheduleAtFixedRate throw.
        long period = Long.getLong("schedule.observable.submit.seconds", 60);
        submitter = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "BOSSchedule-observable-submit");
            thread.setDaemon(true);
            return thread;
        });
        // The first submission comes one period after start and then at a fixed rate, for example
        // at 60s, 120s and so on.
        submitter.scheduleAtFixedRate(() -> {
            for (AbstractObservableDataFilter filter : filters.values()) {
                try {
                    filter.submitData();
                } catch (RuntimeException e) {
                    log.error("Schedule***observable submitData error", e);
                }
            }
        }, period, period, TimeUnit.SECONDS);
    }

    public static synchronized void stop() {
        if (submitter != null) {
            submitter.shutdownNow();
            submitter = null;
        }
        // A filter is stopped only after the timer has been shut down.
        filters.values().forEach(AbstractObservableDataFilter::stop);
        filters.clear();
    }

    /**
     * This method takes no lock. Before start, or after stop, the map is empty and the event is
     * dropped.
     */
    public static void collectData(ObservableModel model) {
        for (AbstractObservableDataFilter filter : filters.values()) {
            try {
                filter.handle(model);
            } catch (RuntimeException e) {
                log.error("Schedule***observable handle error", e);
            }
        }
    }

    /**
     * Returns null for a filter that was not started, such as a master-only filter on a node that
     * is not the master.
     */
    public static AbstractObservableDataFilter getFilters(String className) {
        return filters.get(className);
    }
}
