// Part of the backend stand-in (see BackendServer): the data it keeps between requests. Each area keeps its
// own tables here as fields, filled by the area's file.
package backend;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store {
    /** Named tables that the areas keep, e.g. table("accounts"). */
    private final Map<String, Map<String, Object>> tables = new ConcurrentHashMap<>();

    public Store() {
        seedAccounts();
    }

    @SuppressWarnings("unchecked")
    public <T> Map<String, T> table(String name) {
        return (Map<String, T>) (Map<String, ?>) tables.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    /** Accounts by MSISDN without the country code. */
    public Map<String, Account> accounts() {
        return table("accounts");
    }

    /** The account with this MSISDN (with or without 973 / +973), or null. */
    public Account account(String msisdn) {
        return msisdn == null ? null : accounts().get(localMsisdn(msisdn));
    }

    /** The account holding this line (with or without 973), or null. */
    public Account accountOfLine(String msisdn) {
        for (Account account : accounts().values())
            if (account.line(msisdn) != null) return account;
        return null;
    }

    /** "+97333000001" and "97333000001" become "33000001"; a local number stays as it is. */
    public static String localMsisdn(String msisdn) {
        String m = msisdn.trim();
        if (m.startsWith("+")) m = m.substring(1);
        if (m.startsWith("973") && m.length() > 8) m = m.substring(3);
        return m;
    }

    /** The test accounts every run starts with (listed in README.md). */
    private void seedAccounts() {
        Account prepaid = new Account("33000001", "Prepaid#1", "Sara Ahmed");
        Account.Line line = prepaid.addLine(new Account.Line("33000001", "prepaid", "voice", "Prepaid Flex 5"));
        line.accountNumber = "1000000101";
        line.balance = new BigDecimal("3.250");
        prepaid.email = "sara@example.com";
        prepaid.unreadNotifications = 2;
        accounts().put(prepaid.msisdn, prepaid);

        // the last bill (a month before its due date) was issued before today and falls due after it
        String due = java.time.LocalDate.now().plusDays(14).format(EkycEndpoints.DATE);
        Account postpaid = new Account("33000002", "Postpaid#2", "Ali Hasan");
        line = postpaid.addLine(new Account.Line("33000002", "postpaid", "voice", "Postpaid 15"));
        line.accountNumber = "1000000202";
        line.amountDue = new BigDecimal("16.500");
        line.creditLimit = new BigDecimal("50.000");
        line.billDueDate = due;
        line = postpaid.addLine(new Account.Line("36000002", "postpaid", "broadband", "Home Broadband 25"));
        line.accountNumber = "1000000203";
        line.nickname = "Home";
        line.amountDue = new BigDecimal("27.500");
        line.creditLimit = new BigDecimal("50.000");
        line.billDueDate = due;
        postpaid.email = "ali@example.com";
        accounts().put(postpaid.msisdn, postpaid);
    }
}
