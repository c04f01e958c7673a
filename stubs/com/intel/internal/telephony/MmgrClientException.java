/*
 * Stand-in for Intel's modem manager client (com.intel.internal.telephony), which can't be had
 * here: thrown when a request can't reach the modem manager.
 */
package com.intel.internal.telephony;

public class MmgrClientException extends Exception {

    public MmgrClientException(String message) {
        super(message);
    }
}
