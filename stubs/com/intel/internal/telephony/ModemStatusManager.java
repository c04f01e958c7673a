/*
 * Stand-in for Intel's modem manager client (com.intel.internal.telephony). On the device it talks
 * to the modem manager daemon, which commands the modem; here there is no modem, so the manager
 * plays one that is up. Events reach the listener on the calling thread, in order.
 */
package com.intel.internal.telephony;

public class ModemStatusManager {

    private static final ModemStatusManager INSTANCE = new ModemStatusManager();

    private ModemEventListener listener = null;
    private boolean connected = false;

    private ModemStatusManager() {
    }

    /** The one manager of the process. */
    public static ModemStatusManager getInstance() {
        return INSTANCE;
    }

    public void subscribeToEvent(ModemEventListener listener, ModemStatus status,
            ModemNotification notification) {
        this.listener = listener;
    }

    /** Connects and, as the daemon does for a new client, tells the modem's status: up. */
    public void connect(String clientName) {
        connected = true;
        if (listener != null) {
            listener.onModemUp();
        }
    }

    /** Takes the modem down and up again. */
    public void restartModem() throws MmgrClientException {
        if (!connected) {
            throw new MmgrClientException("Not connected to the modem manager");
        }
        if (listener != null) {
            listener.onModemDown();
            listener.onModemUp();
        }
    }

    /** Ends the connection: no event is sent after it. */
    public void disconnect() {
        connected = false;
    }
}
