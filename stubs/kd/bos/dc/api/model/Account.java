// Stand-in for the platform's class kd.bos.dc.api.model.Account: an account of the environment; the
// accounts come from the setting "schedule.env.accounts" (tenantId:accountId, comma separated).
package kd.bos.dc.api.model;

import java.util.ArrayList;
import java.util.List;

public class Account {

    private final String tenantId;
    private final String accountId;

    public Account(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        for (String item : System.getProperty("schedule.env.accounts", "tenant1:account1").split(",")) {
            String[] parts = item.trim().split(":");
            accounts.add(new Account(parts[0], parts[1]));
        }
        return accounts;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
