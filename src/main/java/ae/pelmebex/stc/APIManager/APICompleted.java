/*
 * Callback that hands an API request's outcome, text and request code to its caller.
 */
package ae.pelmebex.stc.APIManager;

public interface APICompleted {
    void onAPIRequestComplete(Boolean isSuccess, String result, int requestCode);
}
