/*
 * A callback pair for the success and failure of a SumSub step.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

public interface IEkyc2SumsubListener {
    void onSumSubSuccess();

    void onSumSubError();
}
