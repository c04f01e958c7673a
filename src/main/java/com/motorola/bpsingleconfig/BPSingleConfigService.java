/*
 * Flashes a modem NVM configuration image once and records its digest so later starts can skip it.
 * On start it picks a secure or unsecure image by reading a fuse file, then compares the image's
 * shipped MD5 text with a stored reference MD5. If they differ, it subscribes to modem events and
 * connects to the modem status manager, and the work continues in the callbacks. The first
 * modem-up event runs the flash tool and restarts the modem, and the second modem-up stops the
 * service. The callbacks share the counters, the status and the chosen file paths that
 * onStartCommand sets up.
 */
package com.motorola.bpsingleconfig;

import android.app.Service;
import android.content.Intent;
import android.os.FileUtils;
import android.os.IBinder;
import android.util.Log;

import com.intel.internal.telephony.MmgrClientException;
import com.intel.internal.telephony.ModemEventListener;
import com.intel.internal.telephony.ModemNotification;
import com.intel.internal.telephony.ModemNotificationArgs;
import com.intel.internal.telephony.ModemStatus;
import com.intel.internal.telephony.ModemStatusManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class BPSingleConfigService extends Service implements ModemEventListener {

    private static final String TAG = "BPSingleConfigService";
    /**
     * Holds the digest of the last image flashed with exit code 0; only applyConfig writes it, and
     * onStartCommand reads it to decide whether to flash.
     */
    private static final File REFERENCE_MD5_FILE = new File("/pds/bp_nvm/md5");
    /**
     * Chosen on each start by bpPartSecure; applyConfig relies on this being set before the modem
     * subscription exists.
     */
    private File SINGLE_BP_NVM_FILE;
    private File SINGLE_BP_NVM_MD5_FILE;
    private static final String CMFWDL_APP_CMD = "cmfwdl-app -d -p /dev/gsmtty14 -k ";
    private static final File CMFWDL_APP_BIN_FILE = new File("/system/bin/cmfwdl-app");

    /**
     * Kept after startup because applyConfig copies this exact string into the reference file on
     * success.
     */
    private String singleMd5 = null;
    private String refMd5 = null;
    /**
     * Counts onModemUp calls since subscribing; a value of 1 triggers the flash and a value of 2
     * stops the service.
     */
    private int modemUpCount = 0;
    private boolean isConfigApplied = false;
    /**
     * Updated by the modem callbacks and read by applyConfig to decide whether a restart is
     * possible.
     */
    private ModemStatus currentStatus = ModemStatus.NONE;
    private ModemStatusManager modemStatusManager = null;

    @Override
    public void onCreate() {

    }

    /**
     * Every branch that does not subscribe returns START_NOT_STICKY, so the service is only kept
     * alive when it is waiting for modem events.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        Log.d(TAG,"Enter");
        if (CMFWDL_APP_BIN_FILE.exists()) {

            // The secure pair is used when bpPartSecure returns true, which is also its default
            // when the fuse file cannot be read.
            if (bpPartSecure()) {
                SINGLE_BP_NVM_FILE = new File("/system/etc/single_bp_nvm/bp_nvm.bin");
                SINGLE_BP_NVM_MD5_FILE = new File("/system/etc/single_bp_nvm/md5");
            } else {
                SINGLE_BP_NVM_FILE = new File("/system/etc/single_bp_nvm/bp_nvm_unsecure.bin");
                SINGLE_BP_NVM_MD5_FILE = new File("/system/etc/single_bp_nvm/md5_unsecure");
            }

            if (SINGLE_BP_NVM_FILE.exists()) {

                Log.d(TAG, "SINGLE_BP_NVM_FILE "+ SINGLE_BP_NVM_FILE +" Exists");

                if (SINGLE_BP_NVM_MD5_FILE.exists()) {

                    Log.d(TAG, "SINGLE_BP_NVM_MD5_FILE "+ SINGLE_BP_NVM_MD5_FILE +" Exists");

                    singleMd5 = readMd5(SINGLE_BP_NVM_MD5_FILE);
                    Log.d(TAG,"SINGLE_BP_NVM_MD5_FILE contents=" +singleMd5);

                    if (REFERENCE_MD5_FILE.exists()) {
                        Log.d(TAG, "REFERENCE_MD5_FILE "+ REFERENCE_MD5_FILE +" Exists");
                        refMd5 = readMd5(REFERENCE_MD5_FILE);
                        Log.d(TAG,"REFERENCE_MD5_FILE contents=" +refMd5);
                        // Both digests must be non-null and longer than one character before they
                        // are compared; an empty or one-character file leaves isConfigApplied
                        // false, so the image is flashed.
                        if ((refMd5 != null) && (singleMd5 != null) && (refMd5.length() > 1)
                                && (singleMd5.length() > 1)) {
                            isConfigApplied = refMd5.equals(singleMd5);
                            Log.d(TAG, "Contents of both files are SAME=" +isConfigApplied);
                        }
                    }

                    Log.d(TAG, "isConfigApplied=" + isConfigApplied);

                    if (!isConfigApplied) {
                        try {
                            Log.d(TAG,"Start ModemStatusManager");
                            modemStatusManager = ModemStatusManager.getInstance();
                            modemStatusManager.subscribeToEvent(this,
                                    ModemStatus.ALL, ModemNotification.ALL);
                            modemStatusManager.connect("BPSingleConfigService");
                            // START_STICKY keeps the service running so the listener can receive
                            // onModemUp; if subscribing or connecting throws, control falls
                            // through to the final START_NOT_STICKY.
                            return START_STICKY;
                        } catch (Throwable t) {
                            Log.e(TAG,"Throwable : "+t.getMessage());
                        }
                    } else {
                        Log.i(TAG, "Config file is already applied");
                    }

                } else {
                    Log.i(TAG, "Config md5 file not found");
                    return START_NOT_STICKY;
                }
            } else {
                Log.i(TAG, "Config file not found");
                return START_NOT_STICKY;
            }
        } else {
            Log.i(TAG, "cmfwdl-app binary not found");
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The field is cleared after disconnecting, so a second onDestroy call does nothing.
        if (modemStatusManager != null) {
            modemStatusManager.disconnect();
            modemStatusManager=null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads the first line of the fuse file and treats the character at index 13 as the flag: '1'
     * means secure and any other character means unsecure. For example, a 30-character line with
     * '0' at index 13 yields false.
     */
    private static boolean bpPartSecure() {
        BufferedReader bpSecReader = null;
        // A missing file, a null line or a line shorter than 26 characters keeps this default of
        // true.
        boolean bpSecure = true;
        try {
            bpSecReader = new BufferedReader(new FileReader("/pds/modem_fuse.fus"));
            String bpSec = bpSecReader.readLine();

            if (bpSec != null && bpSec.length() >= 26) {
                bpSecure = bpSec.charAt(13) == '1';
            }

        } catch (NullPointerException e) {
            Log.e(TAG,"NullPointerException : "+e.getMessage());
        } catch (IOException e) {
            Log.e(TAG,"IOException : "+e.getMessage());
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG,"IndexOutOfBoundsException : "+e.getMessage());
        } finally {
            try {
                if (bpSecReader!= null) {
                    bpSecReader.close();
                }
            } catch (IOException e) {
                Log.e(TAG,"IOException : "+e.getMessage());
            }
        }

        Log.e(TAG, "BP Secure : "+bpSecure);
        return bpSecure;
    }

    /**
     * Runs the flash tool on the chosen image, waits for it to exit, and writes the reference MD5
     * only on exit code 0. It is called from onModemUp, so that callback thread blocks for the
     * whole run.
     */
    private boolean applyConfig() {
        boolean ret = false;
        try {
            Log.d(TAG,"Applying the config file "+SINGLE_BP_NVM_FILE);
            // The tool's output is discarded and its input closed, so no pipe is left open or
            // fills up while waiting for it to exit.
            Process p = new ProcessBuilder((CMFWDL_APP_CMD+SINGLE_BP_NVM_FILE).split(" "))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            p.waitFor();
            final int exitValue = p.exitValue();
            // Codes 1 to 7 are only logged, and any other non-zero code is silently treated as
            // failure; in every failure case the result stays false.
            switch (exitValue) {
                case 0:
                    writeMd5(REFERENCE_MD5_FILE, singleMd5);
                    ret = true;
                    Log.d(TAG, "Config file applied");
                    break;

                case 1:
                    Log.d(TAG, "cmfwdl-app exitValue: CMFWDL_NVM_ERR_INTERNAL_AP_ERROR");
                    break;

                case 2:
                    Log.d(TAG, "cmfwdl-app exitValue: CMFWDL_NVM_ERR_MODEM_OPEN");
                    break;

                case 3:
                    Log.d(TAG, "cmfwdl-app exitValue: CMFWDL_NVM_ERR_MODEM_WRITE");
                    break;

                case 4:
                    Log.d(TAG,"cmfwdl-app exitValue: CMFWDL_NVM_ERR_MODEM_READ");
                    break;

                case 5:
                    Log.d(TAG,"cmfwdl-app exitValue: CMFWDL_NVM_ERR_DELTA_FILE_NOT_FOUND");
                    break;

                case 6:
                    Log.d(TAG,"cmfwdl-app exitValue: CMFWDL_NVM_ERR_SET_SCRIPT_ERROR");
                    break;

                case 7:
                    Log.d(TAG,"cmfwdl-app exitValue: CMFWDL_NVM_ERR_RUN_SCRIPT_ERROR");
                    break;
            }
        } catch (Throwable t) {
            Log.e(TAG,"Throwable : "+t.getMessage());
        }

        // Apply reset if modem status is UP
        if (currentStatus==ModemStatus.UP) {
            Log.e(TAG,"After apply Config: Modem status is UP");
            try {
                modemStatusManager.restartModem();
            } catch(MmgrClientException e) {
                Log.e(TAG,"MmgrClientException : "+e.getMessage());
            }
        } else {
            Log.e(TAG,"After apply Config: Modem status is not UP");
        }

        return ret;
    }


    /**
     * Returns only the first line of the file, or null if the file cannot be opened or read or is
     * empty; callers compare that line as plain text.
     */
    private static String readMd5(File file) {
        BufferedReader md5Reader = null;
        String md5 = null;
        try {
            md5Reader = new BufferedReader(new FileReader(file));
            md5 = md5Reader.readLine();
        } catch (NullPointerException e) {
            Log.e(TAG,"NullPointerException : "+e.getMessage());
        } catch (IOException e) {
            Log.e(TAG,"IOException : "+e.getMessage());
        } finally {
            try {
                if (md5Reader != null) {
                    md5Reader.close();
                }
            } catch (IOException e) {
                Log.e(TAG,"IOException : "+e.getMessage());
            }
        }

        return md5;
    }

    /**
     * Overwrites the file with the digest and no trailing newline, so readMd5 returns the same
     * string on the next start. Errors are logged and not reported to the caller.
     */
    private static void writeMd5(File file, String md5) {
        PrintWriter md5Writer = null;
        try {
            md5Writer = new PrintWriter(new FileWriter(file));
            md5Writer.print(md5);
            md5Writer.flush();

            // change the file permissions & ownerships so that the STMD can
            // read the md5
            final int ret = FileUtils.setPermissions(file.getAbsolutePath(),
                    FileUtils.S_IRUSR | FileUtils.S_IWUSR | FileUtils.S_IRGRP, 1001, 1001);
            if (ret < 0) {
                Log.e(TAG, "Could not change permissions on file");
            } else {
                Log.e(TAG, "Changed permissions on file for STMD to read");
            }

        } catch (NullPointerException e) {
            Log.e(TAG,"NullPointerException : "+e.getMessage());
        } catch (IOException e) {
            Log.e(TAG,"IOException : "+e.getMessage());
        } finally {
            if (md5Writer != null) {
                md5Writer.close();
            }
        }
    }

    @Override
    public void onModemWarmReset(ModemNotificationArgs args) {
        Log.d(TAG,"Modem Warm Reset");
    }

    @Override
    public void onModemColdReset(ModemNotificationArgs args) {
        Log.d(TAG,"Modem Cold Reset");
    }

    @Override
    public void onModemShutdown(ModemNotificationArgs args) {
        Log.d(TAG,"Modem Shut Down");
    }

    @Override
    public void onPlatformReboot(ModemNotificationArgs args) {
        Log.d(TAG,"Platform Reboot");
    }

    @Override
    public void onModemCoreDump(ModemNotificationArgs args) {
        Log.d(TAG,"Modem Core Dump");
    }

    /**
     * Counts modem-up events to run the flash once and then stop after the restart that
     * applyConfig requests.
     */
    @Override
    public void onModemUp() {
        currentStatus = ModemStatus.UP;
        Log.d(TAG,"Modem Up");
        modemUpCount++;

        // Modem up count=1 means after first boot
        // Modem up count=2 means after applying the config file
        if ((modemUpCount == 1) && (!isConfigApplied)) {
            Log.d(TAG, "First Modem Up After Boot & No Config Applied. Hence Apply");
            isConfigApplied = applyConfig();
        } else if (modemUpCount == 2) {
            Log.d(TAG, "Second Modem Up Config Would have been Applied Already. Hence Stop");
            stopSelf();
        }
    }

    @Override
    public void onModemDown() {
        currentStatus = ModemStatus.DOWN;
        Log.d(TAG,"Modem Down");
    }

    @Override
    public void onModemDead() {
        onModemDown();
        currentStatus = ModemStatus.DEAD;
        Log.d(TAG,"Modem Dead");
    }
}
