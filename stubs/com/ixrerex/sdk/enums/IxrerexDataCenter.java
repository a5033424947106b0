// Stand-in for the Ixrerex SDK (see IxrerexSDK): the data center a scan is sent to.
package com.ixrerex.sdk.enums;

public enum IxrerexDataCenter {
    EU
}
