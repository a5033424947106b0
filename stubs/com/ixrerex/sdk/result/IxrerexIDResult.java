// Stand-in for the Ixrerex SDK (see IxrerexSDK): the result of an ID document capture; the document data reaches the app from its backend.
package com.ixrerex.sdk.result;

import java.io.Serializable;

public class IxrerexIDResult implements Serializable {
}
