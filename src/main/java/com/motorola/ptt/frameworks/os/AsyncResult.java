/*
 * A plain mutable holder for one asynchronous outcome; the constructor stores its three arguments
 * as given, so any of them may be null.
 */
package com.motorola.ptt.frameworks.os;

/** What a registrant gets in Message.obj: its own object, the result and the failure, if any. */
public class AsyncResult {
    public Object userObj;
    public Object result;
    public Throwable exception;

    public AsyncResult(Object userObj, Object result, Throwable exception) {
        this.userObj = userObj;
        this.result = result;
        this.exception = exception;
    }
}
