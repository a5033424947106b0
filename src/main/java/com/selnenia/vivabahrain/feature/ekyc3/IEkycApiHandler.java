/*
 * Callbacks an eKYC API caller gets for progress start and end, request errors and data errors.
 */
package com.selnenia.vivabahrain.feature.ekyc3;

import com.selnenia.vivabahrain.data.DataResult;

public interface IEkycApiHandler {
    void onProgress();
    void onEndProgress();
    <T> void onError(DataResult dataResult, Class<T> cls, String methodName);
    void onDataError();
}
