/*
 * Empty interface that declares no methods or constants.
 */
package ixrerex.datadog;

public interface DatadogEventSink {}
