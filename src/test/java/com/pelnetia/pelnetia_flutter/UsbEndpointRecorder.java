package com.pelnetia.pelnetia_flutter;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;

/** Keeps the bytes that reach a USB device's endpoints, with no pipe to fill. */
@Implements(UsbDeviceConnection.class)
public class UsbEndpointRecorder extends ShadowUsbDeviceConnection {

    public static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        received.write(buffer, 0, length);
        return length;
    }
}
