/*
 * Callback contract that reports a failure with a message string.
 */
package com.lorvevan.gmatesmartplus.com;

public interface BaseCallBack {
    void onFail(String message);
}
