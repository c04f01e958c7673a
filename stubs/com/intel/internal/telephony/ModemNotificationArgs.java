/*
 * Stand-in for Intel's modem manager client (com.intel.internal.telephony), which can't be had
 * here: the arguments of a notification; the stand-in's modem sends none, so it holds nothing.
 */
package com.intel.internal.telephony;

public class ModemNotificationArgs {
}
