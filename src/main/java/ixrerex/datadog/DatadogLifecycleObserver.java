/*
 * Adds no members to DefaultLifecycleObserver; it inherits its callbacks.
 */
package ixrerex.datadog;

import androidx.lifecycle.DefaultLifecycleObserver;

public interface DatadogLifecycleObserver extends DefaultLifecycleObserver {}
