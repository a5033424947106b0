// Stand-in for the Ixrerex SDK (see IxrerexSDK): what the scan screen returns, either the captured credentials or an error.
package com.ixrerex.sdk.result;

import com.ixrerex.sdk.credentials.IxrerexCredentialInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class IxrerexResult implements Serializable {

    private final LinkedHashMap<IxrerexCredentialInfo, Serializable> results = new LinkedHashMap<>();
    private final IxrerexError error;

    private IxrerexResult(IxrerexError error) {
        this.error = error;
    }

    public static IxrerexResult success(IxrerexCredentialInfo credential, Serializable result) {
        IxrerexResult ixrerexResult = new IxrerexResult(null);
        ixrerexResult.results.put(credential, result);
        return ixrerexResult;
    }

    public static IxrerexResult failure(String code, String message) {
        return new IxrerexResult(new IxrerexError(code, message));
    }

    public boolean isSuccess() {
        return error == null;
    }

    public List<IxrerexCredentialInfo> getCredentialInfos() {
        return new ArrayList<>(results.keySet());
    }

    public Object getResult(IxrerexCredentialInfo credentialInfo) {
        return results.get(credentialInfo);
    }

    public IxrerexError getError() {
        return error;
    }
}
