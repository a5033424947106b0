// Stand-in for the BenefitPay in-app SDK (no public artifact): callbacks of the pay button.
package mobi.foo.benefitinapp.listener;

public interface BenefitInAppButtonListener {
    void onButtonClicked();

    void onFail(int status);
}
