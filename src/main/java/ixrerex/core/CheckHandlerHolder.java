/*
 * Lets a type receive a CheckHandler of any type parameter.
 */
package ixrerex.core;

import com.ixrerex.core.handler.CheckHandler;

public interface CheckHandlerHolder {
    void setCheckHandler(CheckHandler<?> checkHandler);
}
