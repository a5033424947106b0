// Stand-in for the Ixrerex SDK (see IxrerexSDK): why a scan did not succeed.
package com.ixrerex.sdk.result;

import java.io.Serializable;

public class IxrerexError implements Serializable {

    private final String code;
    private final String message;

    public IxrerexError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
