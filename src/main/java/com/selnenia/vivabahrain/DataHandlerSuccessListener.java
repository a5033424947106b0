package com.selnenia.vivabahrain;

/**
 * Told when a data handler's call succeeds: its data and the name of the call.
 */
public interface DataHandlerSuccessListener<T> {
    void onSuccess(T data, String tag);
}
