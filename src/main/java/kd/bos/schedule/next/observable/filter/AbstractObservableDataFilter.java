package kd.bos.schedule.next.observable.filter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.schedule.next.observable.model.ObservableModel;

/**
 * A filter of the observability handler: it takes the events it counts, seeds itself on init and
 * publishes its counts on submitData.
 */
public abstract class AbstractObservableDataFilter {

    private static final String CACHE_KEY_VERSION = "&&v1&&";

    public abstract void handle(ObservableModel model);

    public void handle(Object data) {
    }

    public abstract void init();

    public abstract void submitData();

    public void stop() {
    }

    /** "all" runs on every node; "master" only on the master. */
    public String getFilterType() {
        return "all";
    }

    public static Date getToDayStartTime() {
        return getToDayStartTime(new Date());
    }

    /** Midnight at the start of the given day. */
    public static Date getToDayStartTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        return Account.getAllAccountsOfCurrentEnv();
    }

    public static String getCacheKeyVersion() {
        return CACHE_KEY_VERSION;
    }
}
