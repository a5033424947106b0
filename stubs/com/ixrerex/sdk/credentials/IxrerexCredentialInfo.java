// Stand-in for the Ixrerex SDK (see IxrerexSDK): one credential (document) captured in a scan.
package com.ixrerex.sdk.credentials;

import java.io.Serializable;

public class IxrerexCredentialInfo implements Serializable {

    private final String type;

    public IxrerexCredentialInfo(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IxrerexCredentialInfo && type.equals(((IxrerexCredentialInfo) other).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
