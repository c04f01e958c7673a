/*
 * Stand-in for Intel's modem manager client (com.intel.internal.telephony), which can't be had
 * here: the callbacks that ModemStatusManager sends to a subscribed client.
 */
package com.intel.internal.telephony;

public interface ModemEventListener {

    void onModemWarmReset(ModemNotificationArgs args);

    void onModemColdReset(ModemNotificationArgs args);

    void onModemShutdown(ModemNotificationArgs args);

    void onPlatformReboot(ModemNotificationArgs args);

    void onModemCoreDump(ModemNotificationArgs args);

    void onModemUp();

    void onModemDown();

    void onModemDead();
}
