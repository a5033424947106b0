package com.selnenia.vivabahrain;

import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.ErrorInfo;

/**
 * Told when a data handler's call fails: the result, the error to show, the handler's class and
 * the name of the call.
 */
public interface DataHandlerErrorListener {
    <T> void onDataResultError(DataResult result, ErrorInfo errorInfo, Class<T> caller, String tag);
}
