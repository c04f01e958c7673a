/*
 * Stand-in for Intel's modem manager client (com.intel.internal.telephony), which can't be had
 * here: the modem's states, and ALL to subscribe to every one.
 */
package com.intel.internal.telephony;

public enum ModemStatus {
    NONE, UP, DOWN, DEAD, ALL
}
