/*
 * Sets up one launched MainActivity per instance and lets a test act as both Dart and the device.
 * call sends a method call on the printer channel and returns a Reply that the channel fills in.
 * await pumps the main looper for replies produced on other threads, and sentToDart lists what the
 * app called back. The remaining helpers shape Robolectric shadows for NFC, permissions, Bluetooth
 * and USB before the app looks at them.
 */
package com.pelnetia.pelnetia_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import recieptservice.com.recieptservice.service.PrinterServiceStandIn;

/**
 * Does the host's part around MainActivity under Robolectric: binds the printer stand-in to the
 * printer service's component, launches the activity, makes Dart-side calls on its channel and
 * raises host events (NFC tags, keys, paired Bluetooth and attached USB printers, permissions).
 */
public final class Host {

    /**
     * call posts to this channel name, so it must equal the one MainActivity listens on for the
     * tests to reach it.
     */
    public static final String CHANNEL = "com.pelnetia.pelnetia_flutter/h10_printer";
    /**
     * bindService calls for this component are answered with the printer object below.
     */
    public static final ComponentName PRINTER_SERVICE = new ComponentName(
            "recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService");
    /**
     * The Bluetooth helper asks for the RFCOMM socket under this UUID, so the app must use the
     * same one to reach the recording stream.
     */
    static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final PrinterServiceStandIn printer = new PrinterServiceStandIn();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Accumulates across pairBluetoothPrinter calls, because setBondedDevices replaces the whole
     * bonded set each time.
     */
    private final Set<BluetoothDevice> pairedDevices = new HashSet<>();

    /** Launches MainActivity, with the printer stand-in bound to the printer service's component. */
    public Host() {
        // Registered before launch, so the bind made on start already finds the printer.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(PRINTER_SERVICE, printer);
        // NFC is marked present before launch so that the activity can obtain an adapter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Idling runs posted work, such as the service-connected callback, before a test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call from Dart on the printer channel. */
    public Reply call(String method, Object arguments) {
        // Results land in the Reply; a handler that answers later from another thread leaves it
        // empty until await.
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .callFromDart(CHANNEL, new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Runs the main looper until a reply that comes back from another thread has come, for at most five seconds. */
    public static Reply await(Reply reply) throws InterruptedException {
        // Up to 500 rounds of idle plus a 10 ms sleep, so a reply that never comes gives up after
        // about five seconds and the caller sees it unanswered.
        for (int waited = 0; !reply.answered() && waited < 5000; waited += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle delivers a reply posted just as the loop ended.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** The calls the app has made to Dart. */
    public List<MethodCall> sentToDart() {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().sentToDart;
    }

    /** A tag with this UID brought to the device while the activity runs. */
    public void scanTag(byte[] uid) {
        // A mock tag with no technology lists carries just the given UID.
        Tag tag = Tag.createMockTag(uid, new int[0], new Bundle[0], 0L);
        // newIntent hands the intent to the running activity's onNewIntent, the way foreground
        // dispatch delivers a tag.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    public void grant(String... permissions) {
        // The grants apply to later permission checks in the same application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Pairs a Bluetooth printer; what its RFCOMM socket receives is kept, one write a chunk. */
    public List<byte[]> pairBluetoothPrinter(String address, String name) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        pairedDevices.add(device);
        // The whole set is handed over, so earlier paired printers stay bonded.
        shadowOf(adapter).setBondedDevices(pairedDevices);
        shadowOf(adapter).setEnabled(true);
        List<byte[]> chunks = new ArrayList<>();
        // The socket's output is a subclass that records instead of piping, so each array write
        // becomes its own chunk.
        shadowOf(device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE)).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                byte[] chunk = new byte[len];
                // Copied because the writer may reuse its buffer after write returns.
                System.arraycopy(b, off, chunk, 0, len);
                chunks.add(chunk);
            }
        });
        return chunks;
    }

    /** Attaches a USB printer with one interface and a bulk OUT endpoint. */
    public UsbDevice attachUsbPrinter(int vendorId, int productId, boolean permitted) {
        // Interface 0 of the printer class, with two endpoints.
        UsbInterface intf = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // 0x81 has the USB direction bit set and is the IN endpoint; 0x01 is the bulk OUT endpoint
        // that printing writes to; both use 64-byte packets.
        intf.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{intf});
        // The device path ends in the last digit of the product ID, so 22336 gives
        // /dev/bus/usb/001/006, as PortsTest expects.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (productId % 10), vendorId, productId,
                0, 0, 0, "Acme", "Receipt Printer", "1.0", new UsbConfiguration[]{configuration},
                "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // permitted decides whether the app already holds USB permission for this device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** A map of arguments, as Dart's codec hands one over. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Pairs are read two at a time; an odd count throws ArrayIndexOutOfBoundsException, a
        // non-String key throws ClassCastException, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** What a Dart-side caller gets back. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Each field is filled by only one kind of answer, and a test reads the one it expects.
         */
        public Object value;
        public String code;
        public String message;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }

        boolean answered() {
            // A success carrying null counts as unanswered, so await would wait out its full time
            // for it.
            return value != null || code != null || notImplemented;
        }

        @Override
        public String toString() {
            if (notImplemented) return "not implemented";
            return code != null ? "error " + code + ": " + message : "success " + value;
        }
    }
}
