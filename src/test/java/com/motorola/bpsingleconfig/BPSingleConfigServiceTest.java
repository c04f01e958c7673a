/*
 * Tests run the service against the host's own copies of the absolute device paths, so they write
 * under /system and /pds. Each test lays out an image and digest pair in the NVM folder, and may
 * add a fuse line or a recorded reference. It then starts the service through Robolectric and
 * checks the start mode, the recorded reference and whether the service stopped itself. Before
 * each start, the previous controller is destroyed, so the process-wide ModemStatusManager is
 * disconnected between starts.
 */
package com.motorola.bpsingleconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.intel.internal.telephony.MmgrClientException;
import com.intel.internal.telephony.ModemStatusManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Runs the service on this machine's copy of the device paths; needs root, as CI has. */
@RunWith(RobolectricTestRunner.class)
public class BPSingleConfigServiceTest {

    /**
     * Thirty-two hex characters, two spaces, then the file name, in the layout md5sum prints.
     */
    private static final String DIGEST = "0123456789abcdef0123456789abcdef  bp_nvm.bin";
    private static final File NVM_DIR = new File("/system/etc/single_bp_nvm");
    private static final File TOOL = new File("/system/bin/cmfwdl-app");
    private static final File FUSE = new File("/pds/modem_fuse.fus");
    private static final File REFERENCE = new File("/pds/bp_nvm/md5");
    /** Everything the tests may write, removed in this order; a folder goes only when empty. */
    private static final File[] WRITTEN = {TOOL, FUSE, REFERENCE,
            new File(NVM_DIR, "bp_nvm.bin"), new File(NVM_DIR, "md5"),
            new File(NVM_DIR, "bp_nvm_unsecure.bin"), new File(NVM_DIR, "md5_unsecure"),
            REFERENCE.getParentFile(), new File("/pds"), NVM_DIR, new File("/system/etc"),
            TOOL.getParentFile(), new File("/system")};

    private ServiceController<BPSingleConfigService> controller;

    /** Clears what a start layout may have left, as a recorded digest, then installs the tool. */
    @Before
    public void setUp() throws IOException {
        // A reference left by an earlier run would make a start skip the flash, so the first tests
        // would fail without this.
        removeWritten();
        installTool();
    }

    private void installTool() throws IOException {
        TOOL.getParentFile().mkdirs();
        NVM_DIR.mkdirs();
        REFERENCE.getParentFile().mkdirs();
        // The source path is relative, so tests must run from the project root; an earlier test
        // may have overwritten TOOL, hence the replace.
        Files.copy(new File("stubs/cmfwdl-app").toPath(), TOOL.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        TOOL.setExecutable(true);
    }

    @After
    public void removeWritten() {
        destroy();
        // File.delete fails on a folder that still holds entries, so files come first and inner
        // folders before outer ones; failures are ignored, so absent entries are skipped.
        for (File file : WRITTEN) {
            file.delete();
        }
    }

    @Test(timeout = 30000)
    public void firstStartFlashesRecordsDigestRestartsAndStops() throws IOException {
        // The digest file ends in a newline, but the reference must equal DIGEST without it, so
        // the recorded value is the line without its ending.
        pair("", DIGEST + "\n");
        assertEquals(Service.START_STICKY, start());
        assertEquals(DIGEST, read(REFERENCE));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // A tool that writes more than a pipe holds, on both streams, still runs to its end.
        REFERENCE.delete();
        // 100000 bytes per stream exceeds a usual 64 KiB pipe buffer; the 30 second timeout turns
        // a blocked tool into a failure rather than a hang.
        write(TOOL, "#!/bin/sh\nhead -c 100000 /dev/zero\nhead -c 100000 /dev/zero >&2\n");
        start();
        assertEquals(DIGEST, read(REFERENCE));
    }

    @Test
    public void laterStartSkipsOnlyWhenTrustedReferenceMatches() throws IOException {
        pair("", DIGEST);
        write(REFERENCE, DIGEST);
        assertEquals(Service.START_NOT_STICKY, start());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // Here the reference equals the digest file, yet "x" is not in digest layout, and the
        // expected START_STICKY shows that it does not count as a match.
        pair("", "x");
        write(REFERENCE, "x");
        assertEquals(Service.START_STICKY, start());
    }

    @Test
    public void fuseLineOfTwentySixWithZeroAtThirteenTakesUnsecurePair() throws IOException {
        pair("", "secure");
        pair("_unsecure", "unsecure");
        // Twenty-six characters with '0' at index 13 selects the unsecure pair.
        write(FUSE, "11111111111110111111111111\n");
        start();
        assertEquals("unsecure", read(REFERENCE));

        REFERENCE.delete();
        // Same line one character shorter, 25, so the secure pair is taken despite the '0'.
        write(FUSE, "1111111111111011111111111\n");
        start();
        assertEquals("secure", read(REFERENCE));
    }

    @Test
    public void failedFlashRecordsNothingButStillRestartsAndStops() throws IOException {
        pair("", DIGEST);
        write(TOOL, "#!/bin/sh\nexit 3\n");
        assertEquals(Service.START_STICKY, start());
        // With no reference recorded, the next start flashes again.
        assertFalse(REFERENCE.exists());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void missingToolImageOrDigestFileStartsNothing() throws IOException {
        TOOL.delete();
        pair("", DIGEST);
        assertEquals(Service.START_NOT_STICKY, start());

        installTool();
        new File(NVM_DIR, "bp_nvm.bin").delete();
        assertEquals(Service.START_NOT_STICKY, start());

        // Restores the image deleted above, so only the missing digest file is under test.
        pair("", DIGEST);
        new File(NVM_DIR, "md5").delete();
        assertEquals(Service.START_NOT_STICKY, start());
        assertFalse(REFERENCE.exists());
    }

    @Test
    public void destroyDisconnectsFromModemManager() throws IOException {
        pair("", DIGEST);
        start();
        destroy();
        // restartModem throws only while disconnected, so this proves onDestroy disconnected the
        // shared manager.
        assertThrows(MmgrClientException.class,
                () -> ModemStatusManager.getInstance().restartModem());
    }

    /** Destroys the previous service, if any, then creates one and starts it as the platform does. */
    private int start() {
        destroy();
        controller = Robolectric.buildService(BPSingleConfigService.class).create();
        // Calling onStartCommand directly, with flags 0 and start id 1, hands back the mode the
        // platform would get.
        return controller.get().onStartCommand(new Intent(), 0, 1);
    }

    private void destroy() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }

    /** Writes an image and its digest file; suffix "" is the secure pair, "_unsecure" the other. */
    private static void pair(String suffix, String digest) throws IOException {
        write(new File(NVM_DIR, "bp_nvm" + suffix + ".bin"), "image" + suffix);
        write(new File(NVM_DIR, "md5" + suffix), digest);
    }

    private static void write(File file, String text) throws IOException {
        Files.writeString(file.toPath(), text);
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }
}
