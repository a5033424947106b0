// Stand-in for the BenefitPay in-app SDK (no public artifact): one checkout's reference and message.
package mobi.foo.benefitinapp.data;

public class Transaction {

    private final String referenceNumber;
    private final String transactionMessage;

    public Transaction(String referenceNumber, String transactionMessage) {
        this.referenceNumber = referenceNumber;
        this.transactionMessage = transactionMessage;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getTransactionMessage() {
        return transactionMessage;
    }
}
