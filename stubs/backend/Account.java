// Part of the backend stand-in (see BackendServer): a customer account that signs in with its MSISDN, and its lines.
package backend;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Account {

    /** One line (MSISDN) of an account. */
    public static class Line {
        public final String msisdn;
        public String serviceType;      // "prepaid" or "postpaid"
        public String type;             // "voice", "broadband" or "vivafiber" (the login's "type")
        public String planName;
        public String nickname;
        public String accountNumber;
        public String status = "Active";
        public String statusColor = "#2E7D32";
        public BigDecimal balance = BigDecimal.ZERO;    // prepaid credit, BHD
        public BigDecimal amountDue = BigDecimal.ZERO;  // postpaid bill, BHD
        public String billDueDate;                      // dd/MM/yyyy
        public BigDecimal creditLimit;                  // postpaid: what the line may run up before it is barred, BHD

        public Line(String msisdn, String serviceType, String type, String planName) {
            this.msisdn = msisdn;
            this.serviceType = serviceType;
            this.type = type;
            this.planName = planName;
        }

        public boolean isPrepaid() {
            return "prepaid".equalsIgnoreCase(serviceType);
        }
    }

    /** The MSISDN without the 973 country code, as the user types it. */
    public final String msisdn;
    public String password;
    public String name;
    public String nickname;
    public String email;
    public boolean emailConfirmed = true;
    public boolean admin = true;
    public int unreadNotifications;
    /** The first line is the one the account signs in with. */
    public final List<Line> lines = new CopyOnWriteArrayList<>();

    public Account(String msisdn, String password, String name) {
        this.msisdn = msisdn;
        this.password = password;
        this.name = name;
        this.nickname = name;
    }

    public Line primaryLine() {
        return lines.get(0);
    }

    /** The account's line with this MSISDN (with or without 973), or null. */
    public Line line(String msisdn) {
        String wanted = Store.localMsisdn(msisdn);
        for (Line line : lines)
            if (line.msisdn.equals(wanted)) return line;
        return null;
    }

    public Line addLine(Line line) {
        lines.add(line);
        return line;
    }
}
