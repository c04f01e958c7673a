/*
 * Starts the service as the platform does, with Robolectric as the host: create, then one start
 * command. The device files are laid out by the user beforehand (see README.md).
 */
package com.motorola.bpsingleconfig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartBPSingleConfig {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ServiceController<BPSingleConfigService> controller =
                Robolectric.buildService(BPSingleConfigService.class).create();
        BPSingleConfigService service = controller.get();
        int mode = service.onStartCommand(new Intent(), 0, 1);
        System.out.println("onStartCommand returned "
                + (mode == Service.START_STICKY ? "START_STICKY" : "START_NOT_STICKY"));
        if (shadowOf(service).isStoppedBySelf() || mode == Service.START_NOT_STICKY) {
            controller.destroy();
        }
    }
}
