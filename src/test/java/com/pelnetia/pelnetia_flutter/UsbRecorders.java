/*
 * Robolectric shadows that record USB traffic in static fields: Connection appends the bytes of
 * every bulk transfer to received, and Manager lists each device passed to requestPermission. Both
 * fields are shared by the whole run and never cleared here, so a reader must reset them between
 * checks.
 */
package com.pelnetia.pelnetia_flutter;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Shadows that keep what reaches a USB printer's endpoints and which devices the app asks permission for. */
public final class UsbRecorders {

    public static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public static final List<UsbDevice> permissionRequests = new ArrayList<>();

    private UsbRecorders() {
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Only the first length bytes are kept, and the full length is reported as sent, so a
            // transfer never fails or comes up short.
            received.write(buffer, 0, length);
            return length;
        }
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            // The PendingIntent is never fired, so no permission reply reaches the app.
            permissionRequests.add(device);
        }
    }
}
