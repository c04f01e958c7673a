/*
 * Stand-in for Intel's modem manager client (com.intel.internal.telephony), which can't be had
 * here: the notifications a client subscribes to; only ALL is used.
 */
package com.intel.internal.telephony;

public enum ModemNotification {
    ALL
}
