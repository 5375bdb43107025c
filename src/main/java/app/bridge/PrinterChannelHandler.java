/*
 * Answers Flutter method-channel calls for receipt printing and printer discovery on behalf of a
 * MainActivity. onMethodCall dispatches on the method name. The built-in printer paths go through
 * the activity's printer object or its printReceipt, port listing scans /dev and the USB manager,
 * and printUsbSerial writes either through a USB bulk endpoint or to a device file. printBluetooth
 * writes over an RFCOMM socket on a background thread and posts its reply back on the UI thread.
 * Every branch answers through result, and unknown method names get notImplemented.
 */
package app.bridge;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.view.View;

import com.pelnetia.pelnetia_flutter.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import compat.PermissionCompat;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import recieptservice.com.recieptservice.PrinterInterface;

public final class PrinterChannelHandler implements MethodChannel.MethodCallHandler, ViewUtils.ViewVisitor {

    /**
     * Held as Object: onMethodCall casts it to MainActivity, while run only acts on it when it is
     * a Class array.
     */
    public final Object activity;

    public PrinterChannelHandler(Object activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The cast runs before the method name is checked, so every call, even an unknown one,
        // needs this field to hold a MainActivity or a ClassCastException is thrown.
        MainActivity activity = (MainActivity) this.activity;

        if (Intrinsics.areEqual(call.method, "printTest")) {
            // The test page is built as a list of boxed bytes: each piece is turned into a byte
            // list and appended in order, then copied into a primitive array below.
            List<Number> data = new ArrayList<>();

            data.addAll(ArraysKt.toList(new byte[]{}));
            data.addAll(ArraysKt.toList(new byte[]{}));
            data.addAll(ArraysKt.toList(new byte[]{}));
            data.addAll(ArraysKt.toList(new byte[]{}));

            data.addAll(ArraysKt.toList("DEMOPOS H10\n".getBytes(Charsets.UTF_8)));
            data.addAll(ArraysKt.toList(new byte[]{}));
            data.addAll(ArraysKt.toList(new byte[]{}));
            data.addAll(ArraysKt.toList("Built-in Printer Test\n".getBytes(Charsets.UTF_8)));

            data.addAll(ArraysKt.toList(new byte[]{}));
            data.addAll(ArraysKt.toList("".getBytes(Charsets.UTF_8)));
            data.addAll(ArraysKt.toList("Interface: Senraise Printer Service\n".getBytes(Charsets.UTF_8)));
            data.addAll(ArraysKt.toList("Paper:     58mm Width\n".getBytes(Charsets.UTF_8)));
            data.addAll(ArraysKt.toList("Status:    ONLINE & VERIFIED\n".getBytes(Charsets.UTF_8)));
            data.addAll(ArraysKt.toList("".getBytes(Charsets.UTF_8)));
            data.addAll(ArraysKt.toList("Test output completed successfully.\n\n\n\n".getBytes(Charsets.UTF_8)));

            data.addAll(ArraysKt.toList(new byte[]{}));

            // The array is sized to the list; byteValue loses nothing here because every element
            // came from a byte.
            byte[] bs = new byte[data.size()];
            int index = 0;
            for (Number b : data) {
                bs[index] = b.byteValue();
                index++;
            }

            // A null printer and a throwing print call both give the same UNAVAILABLE error; the
            // return after the error keeps success from also being sent.
            PrinterInterface printer = activity.printer;
            if (printer != null) {
                try {
                    // beginWork, printEpson and endWork are called in that order; if printEpson
                    // throws, endWork is skipped and the catch block answers.
                    printer.beginWork();
                    printer.printEpson(bs);
                    printer.endWork();
                } catch (Exception e) {
                    e.printStackTrace();
                    result.error("UNAVAILABLE", "H10 printer service unreachable.", null);
                    return;
                }
                result.success(true);
            } else {
                result.error("UNAVAILABLE", "H10 printer service unreachable.", null);
            }

        } else if (Intrinsics.areEqual(call.method, "printReceipt")) {
            // A missing data argument gives INVALID_ARGUMENT, while a missing printer and a failed
            // write both give WRITE_ERROR.
            byte[] data = call.argument("data");
            if (data != null) {
                PrinterInterface printer = activity.printer;
                if (printer != null) {
                    try {
                        printer.beginWork();
                        printer.printEpson(data);
                        printer.endWork();
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.error("WRITE_ERROR", "Failed to write data to H10 printer.", null);
                        return;
                    }
                    result.success(true);
                } else {
                    result.error("WRITE_ERROR", "Failed to write data to H10 printer.", null);
                }
            } else {
                result.error("INVALID_ARGUMENT", "Data is null", null);
            }

        } else if (Intrinsics.areEqual(call.method, "printReceiptMap")) {
            Object arguments = call.arguments;
            // The whole argument object must be a Map, and any other type, including null, falls
            // to INVALID_ARGUMENT; the cast is unchecked, so key and value types are not verified
            // here.
            Map<String, Object> data = arguments instanceof Map ? (Map<String, Object>) arguments : null;
            if (data != null) {
                // Printing is left to the activity, and its boolean result picks the reply.
                boolean success = activity.printReceipt(data);
                if (success) {
                    result.success(true);
                } else {
                    result.error("PRINT_ERROR", "Failed to print receipt map.", null);
                }
            } else {
                result.error("INVALID_ARGUMENT", "Receipt map is null", null);
            }

        } else if (Intrinsics.areEqual(call.method, "getUsbSerialPorts")) {
            List<Map<String, String>> availablePorts = new ArrayList<>();

            try {
                File devDir = new File("/dev");
                if (devDir.exists() && devDir.isDirectory()) {
                    // listFiles returns null when the directory can't be listed, which leaves the
                    // list empty and triggers the fallback below.
                    File[] files = devDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            String name = file.getName();
                            // Only the four tty prefixes count; for example /dev/ttyUSB0 is listed
                            // with name and value both set to that absolute path.
                            if (name.startsWith("ttyS") || name.startsWith("ttyUSB") || name.startsWith("ttyACM") || name.startsWith("ttyAMA")) {
                                availablePorts.add(MapsKt.mapOf(
                                        new Pair<>("name", file.getAbsolutePath()),
                                        new Pair<>("type", "Serial"),
                                        new Pair<>("value", file.getAbsolutePath())
                                ));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failed scan is only logged, so the fallback list below still applies.
                e.printStackTrace();
            }

            // Nothing found under /dev: offer the usual serial port paths
            if (availablePorts.isEmpty()) {
                // The fallback adds ten entries, alternating ttyS and ttyUSB for indexes 0 to 4
                // (/dev/ttyS0, /dev/ttyUSB0, … /dev/ttyUSB4), without checking that any of them
                // exist.
                for (int i = 0; i < 5; i++) {
                    availablePorts.add(MapsKt.mapOf(
                            new Pair<>("name", "/dev/ttyS" + i),
                            new Pair<>("type", "Serial"),
                            new Pair<>("value", "/dev/ttyS" + i)
                    ));
                    availablePorts.add(MapsKt.mapOf(
                            new Pair<>("name", "/dev/ttyUSB" + i),
                            new Pair<>("type", "Serial"),
                            new Pair<>("value", "/dev/ttyUSB" + i)
                    ));
                }
            }

            try {
                // USB devices are appended after the serial entries, whether those came from the
                // scan or the fallback.
                UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                for (UsbDevice usbDevice : deviceList.values()) {
                    int vendorId = usbDevice.getVendorId();
                    int productId = usbDevice.getProductId();
                    String productName = usbDevice.getProductName();
                    if (productName == null) productName = "USB Device";
                    String manufacturer = usbDevice.getManufacturerName();
                    if (manufacturer == null) manufacturer = "";

                    availablePorts.add(MapsKt.mapOf(
                            new Pair<>("name", "USB: " + manufacturer + " " + productName + " (" + usbDevice.getDeviceName() + " VID:" + vendorId + " PID:" + productId + ")"),
                            new Pair<>("type", "USB"),
                            new Pair<>("value", "usb://" + vendorId + "/" + productId)
                    ));
                }
            } catch (Exception e) {
                // USB manager errors are only logged, and the serial entries are still returned.
                e.printStackTrace();
            }

            result.success(availablePorts);

        } else if (Intrinsics.areEqual(call.method, "printUsbSerial")) {
            // call.argument is generic, so the stored values must really be a String and a byte[]
            // at runtime.
            String port = call.argument("port");
            byte[] dataBytes = call.argument("bytes");

            if (port == null || dataBytes == null) {
                result.error("INVALID_ARGUMENT", "Port or bytes is null", null);
                return;
            }

            // Stays false on every path that doesn't finish a write, so a silent failure is
            // answered with PRINT_ERROR.
            boolean success = false;

            // USB devices are addressed as usb://vendorId/productId or by their device path
            if (port.startsWith("usb://") || StringsKt.contains(port, "/bus/usb/", false)) {
                UsbDeviceConnection connection = null;
                try {
                    UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
                    UsbDevice targetDevice = null;

                    if (port.startsWith("usb://")) {
                        String cleanPort = port.substring("usb://".length());
                        List<String> parts = StringsKt.split(cleanPort, new String[]{"/"}, false, 0);
                        if (parts.size() >= 2) {
                            Integer vid = StringsKt.toIntOrNull(parts.get(0));
                            Integer pid = StringsKt.toIntOrNull(parts.get(1));
                            if (vid != null && pid != null) {
                                for (UsbDevice dev : usbManager.getDeviceList().values()) {
                                    if (dev.getVendorId() == vid.intValue() && dev.getProductId() == pid.intValue()) {
                                        targetDevice = dev;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        String targetPath = StringsKt.replace(port, "", "/dev/", false);
                        for (UsbDevice dev : usbManager.getDeviceList().values()) {
                            String devName = StringsKt.replace(dev.getDeviceName(), "", "/dev/", false);
                            if (devName.equals(targetPath)) {
                                targetDevice = dev;
                                break;
                            }
                        }
                    }

                    if (targetDevice != null) {
                        // Without permission nothing is written: a permission request goes out and
                        // this call still answers PRINT_ERROR, so the caller has to retry after
                        // access is granted.
                        if (usbManager.hasPermission(targetDevice)) {
                            connection = usbManager.openDevice(targetDevice);
                            if (connection != null) {
                                boolean sentAll = false;
                                try {
                                    // Only the first interface is used, and it is claimed with
                                    // force set to true, which disconnects a kernel driver bound
                                    // to it if needed.
                                    UsbInterface intf = targetDevice.getInterface(0);
                                    boolean claimed = connection.claimInterface(intf, true);
                                    if (claimed) {
                                        try {
                                            UsbEndpoint bulkEndpoint = null;
                                            // The first bulk endpoint that points out to the
                                            // device is picked; if there is none, sentAll stays
                                            // false.
                                            for (int i = 0; i < intf.getEndpointCount(); i++) {
                                                UsbEndpoint ep = intf.getEndpoint(i);
                                                if ((ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) &&
                                                        (ep.getDirection() == UsbConstants.USB_DIR_OUT)) {
                                                    bulkEndpoint = ep;
                                                    break;
                                                }
                                            }

                                            if (bulkEndpoint != null) {
                                                // Data goes out in chunks of at most 16384 bytes
                                                // with a 5000 ms timeout each, so 40000 bytes go as
                                                // 16384, 16384 and 7232; a negative return stops the
                                                // loop, leaving offset short of the length and
                                                // sentAll false.
                                                int offset = 0;
                                                while (offset < dataBytes.length) {
                                                    int chunkSize = Math.min(dataBytes.length - offset, 16384);
                                                    byte[] chunk = Arrays.copyOfRange(dataBytes, offset, offset + chunkSize);
                                                    int sent = connection.bulkTransfer(bulkEndpoint, chunk, chunk.length, 5000);
                                                    if (sent < 0) {
                                                        break;
                                                    }
                                                    offset += chunkSize;
                                                }
                                                sentAll = offset >= dataBytes.length;
                                            }
                                        } finally {
                                            // Nested finally blocks release the interface before
                                            // the connection closes, even when a transfer throws.
                                            connection.releaseInterface(intf);
                                        }
                                    }
                                } finally {
                                    connection.close();
                                }
                                success = sentAll;
                            }
                        } else {
                            // The broadcast carries the activity's usbPermissionAction with
                            // request code 0; newer Android releases require a mutability flag on
                            // PendingIntents, hence FLAG_IMMUTABLE.
                            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                                    activity, 0, new Intent(activity.usbPermissionAction),
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            usbManager.requestPermission(targetDevice, permissionIntent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Any other port is treated as a file path: a missing file leaves success
                    // false, and otherwise the whole array is written, flushed and closed, with an
                    // I/O error logged and answered as PRINT_ERROR.
                    File devicePort = new File(port);
                    if (devicePort.exists()) {
                        FileOutputStream out = new FileOutputStream(devicePort);
                        try {
                            out.write(dataBytes);
                            out.flush();
                        } finally {
                            out.close();
                        }
                        success = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (success) {
                result.success(true);
            } else {
                result.error("PRINT_ERROR", "Failed to print to USB/Serial port " + port, null);
            }

        } else if (Intrinsics.areEqual(call.method, "getBluetoothDevices")) {
            // On Android 12 and later without BLUETOOTH_CONNECT, the permissions are requested and
            // an empty list is returned at once; devices appear only on a later call.
            List<Map<String, String>> bondedDevices = new ArrayList<>();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        PermissionCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    PermissionCompat.requestPermissions(activity, new String[]{
                            "android.permission.BLUETOOTH_CONNECT",
                            "android.permission.BLUETOOTH_SCAN"
                    }, activity.requestCode);
                } else {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // A missing or disabled adapter also gives an empty list rather than an error.
                    if (adapter != null && adapter.isEnabled()) {
                        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                        if (pairedDevices != null) {
                            for (BluetoothDevice device : pairedDevices) {
                                String deviceName = device.getName();
                                if (deviceName == null) deviceName = "Unknown Device";
                                String deviceAddress = device.getAddress();
                                // value and address both hold the device's hardware address; name
                                // adds it in parentheses and uses Unknown Device when the device
                                // name is null.
                                bondedDevices.add(MapsKt.mapOf(
                                        new Pair<>("name", deviceName + " (" + deviceAddress + ")"),
                                        new Pair<>("value", deviceAddress),
                                        new Pair<>("address", deviceAddress)
                                ));
                            }
                        }
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            result.success(bondedDevices);

        } else if (Intrinsics.areEqual(call.method, "printBluetooth")) {
            String address = call.argument("address");
            byte[] dataBytes = call.argument("bytes");
            Integer chunkSizeArg = call.argument("chunkSize");
            // By default data goes in 256-byte chunks with a 12 ms pause after each; an Integer
            // chunkDelay is widened to long.
            int chunkSize = chunkSizeArg != null ? chunkSizeArg : 256;
            Integer chunkDelayArg = call.argument("chunkDelay");
            long chunkDelay = chunkDelayArg != null ? chunkDelayArg : 12L;

            // These checks run before the thread starts, so bad arguments are answered
            // synchronously on the calling thread.
            if (address == null || dataBytes == null) {
                result.error("INVALID_ARGUMENT", "Address or bytes is null", null);
                return;
            }

            // Connecting, writing and the chunk delays block, so they run off the main thread; the reply goes back on it
            new Thread(() -> {
                boolean success = false;
                try {
                    // A missing permission here also triggers a request, and this call answers
                    // PRINT_ERROR.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            PermissionCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                        PermissionCompat.requestPermissions(activity, new String[]{
                                "android.permission.BLUETOOTH_CONNECT",
                                "android.permission.BLUETOOTH_SCAN"
                        }, activity.requestCode);
                    } else {
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter != null && adapter.isEnabled()) {
                            BluetoothDevice targetDevice = adapter.getRemoteDevice(address);
                            if (targetDevice != null) {
                                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                                // A running discovery scan slows connection setup, so it is
                                // stopped before the first connect attempt.
                                adapter.cancelDiscovery();

                                // Try a secure socket, then an insecure one, then the hidden channel-1 socket
                                BluetoothSocket socket = null;
                                try {
                                    socket = targetDevice.createRfcommSocketToServiceRecord(uuid);
                                    socket.connect();
                                } catch (Exception e1) {
                                    // closeQuietly accepts null and swallows close errors, so
                                    // closing a socket that was never created, or was already
                                    // closed, does no harm here.
                                    closeQuietly(socket);
                                    try {
                                        socket = targetDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                                        socket.connect();
                                    } catch (Exception e2) {
                                        closeQuietly(socket);
                                        try {
                                            // The third attempt calls createRfcommSocket(int) by
                                            // reflection with channel 1; if all three attempts
                                            // fail, socket is reset to null and nothing is sent.
                                            java.lang.reflect.Method m = targetDevice.getClass().getMethod("createRfcommSocket", int.class);
                                            socket = (BluetoothSocket) m.invoke(targetDevice, 1);
                                            socket.connect();
                                        } catch (Exception e3) {
                                            e3.printStackTrace();
                                            closeQuietly(socket);
                                            socket = null;
                                        }
                                    }
                                }

                                if (socket != null) {
                                    OutputStream outputStream = socket.getOutputStream();
                                    try {
                                        // Each chunk is written and flushed, then followed by the
                                        // delay; 600 bytes at chunk size 256 go as 256, 256 and
                                        // 88, with a 12 ms sleep after each one, the last
                                        // included.
                                        int offset = 0;
                                        while (offset < dataBytes.length) {
                                            int nextChunk = Math.min(chunkSize, dataBytes.length - offset);
                                            outputStream.write(dataBytes, offset, nextChunk);
                                            outputStream.flush();
                                            offset += nextChunk;
                                            if (chunkDelay > 0) {
                                                Thread.sleep(chunkDelay);
                                            }
                                        }
                                        // A final 100 ms pause comes before closing, and success
                                        // is set only after the whole array has been written.
                                        Thread.sleep(100);
                                        success = true;
                                    } finally {
                                        // The stream and the socket are closed separately, each
                                        // swallowing its own error, so a failed close doesn't undo
                                        // a finished write.
                                        try {
                                            outputStream.close();
                                        } catch (Exception ignored) {
                                        }
                                        try {
                                            socket.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied into a final local because success is reassigned, and the lambda can
                // capture only effectively final variables.
                boolean printed = success;
                activity.runOnUiThread(() -> {
                    if (printed) {
                        result.success(true);
                    } else {
                        result.error("PRINT_ERROR", "Failed to print to Bluetooth device " + address, null);
                    }
                });
            }).start();

        } else if (Intrinsics.areEqual(call.method, "minimizeApp")) {
            try {
                // Passing true moves the task to the background whether or not this activity is
                // the task's root.
                activity.moveTaskToBack(true);
                result.success(true);
            } catch (Exception e) {
                result.error("MINIMIZE_ERROR", e.getMessage(), null);
            }
        } else {
            result.notImplemented();
        }
    }

    @Override
    public boolean run(View view) {
        // Matches only when the held object is a Class array, and then ViewUtils.isViewOfType
        // decides from the view; while a MainActivity is held, this returns false.
        return activity instanceof Class[] && ViewUtils.isViewOfType((Class[]) activity, view);
    }

    /**
     * Lets the Bluetooth fallback chain close a failed socket without a try block of its own.
     */
    private static void closeQuietly(BluetoothSocket socket) {
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
    }
}
