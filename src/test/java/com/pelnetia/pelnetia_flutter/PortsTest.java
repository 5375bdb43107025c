/*
 * Exercises the channel's port methods against a launched host. It covers listing serial devices
 * and attached USB printers, and writing raw bytes to a serial file path or a USB endpoint. It
 * checks the errors for a USB printer without permission and for missing arguments. It also lists
 * and prints to a paired Bluetooth printer once its connect permission is granted.
 */
package com.pelnetia.pelnetia_flutter;

import static com.pelnetia.pelnetia_flutter.Host.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PortsTest {

    /**
     * Eleven bytes long, which drives the chunking example below.
     */
    private static final byte[] SLIP = "PAID 12.00\n".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;

    @Before
    public void launch() {
        host = new Host();
        // The recorders are static and outlive each host, so they are reset before every test to
        // keep earlier writes and requests out.
        UsbRecorders.received.reset();
        UsbRecorders.permissionRequests.clear();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listsSerialDevicesAndAttachedUsbPrinters() {
        host.attachUsbPrinter(1155, 22336, true);
        List<Map<String, String>> ports = (List<Map<String, String>>) host.call("getUsbSerialPorts", null).value;
        boolean serial = false;
        for (Map<String, String> port : ports) {
            if ("Serial".equals(port.get("type"))) {
                serial = true;
                // Serial entries are expected to be numbered tty device paths.
                assertTrue(port.toString(), port.get("value").matches("/dev/tty(S|USB|ACM|AMA)\\d+"));
            }
        }
        assertTrue(serial);
        // The USB printer is expected last, named from its manufacturer, product, device path,
        // vendor ID and product ID.
        Map<String, String> usb = ports.get(ports.size() - 1);
        assertEquals("usb://1155/22336", usb.get("value"));
        assertEquals("USB: Acme Receipt Printer (/dev/bus/usb/001/006 VID:1155 PID:22336)", usb.get("name"));
    }

    @Test
    public void printsToSerialFilesAndUsbEndpoints() throws Exception {
        // Any file path works as a serial port, and the bytes land in it unchanged.
        File serial = folder.newFile("ttyS1");
        assertEquals(true, host.call("printUsbSerial", map("port", serial.getPath(), "bytes", SLIP)).value);
        assertArrayEquals(SLIP, Files.readAllBytes(serial.toPath()));

        host.attachUsbPrinter(1155, 22336, true);
        assertEquals(true, host.call("printUsbSerial", map("port", "usb://1155/22336", "bytes", SLIP)).value);
        assertArrayEquals(SLIP, UsbRecorders.received.toByteArray());
    }

    @Test
    public void usbPrinterWithoutPermissionOrArgumentsAnswersAnError() {
        UsbDevice device = host.attachUsbPrinter(1155, 22336, false);
        // Without permission the print fails, a permission request is made for exactly this
        // device, and nothing is sent.
        assertEquals("PRINT_ERROR", host.call("printUsbSerial", map("port", "usb://1155/22336", "bytes", SLIP)).code);
        assertEquals(List.of(device), UsbRecorders.permissionRequests);
        assertEquals(0, UsbRecorders.received.size());
        // A path that does not exist fails the same way.
        assertEquals("PRINT_ERROR", host.call("printUsbSerial", map("port", "/dev/no-such-port", "bytes", SLIP)).code);
        // A missing bytes or port argument is answered with INVALID_ARGUMENT instead.
        assertEquals("INVALID_ARGUMENT", host.call("printUsbSerial", map("port", "usb://1155/22336")).code);
        assertEquals("INVALID_ARGUMENT", host.call("printUsbSerial", map("bytes", SLIP)).code);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listsPairedBluetoothPrintersOnceConnectIsGranted() throws Exception {
        host.pairBluetoothPrinter("00:11:22:33:44:55", "BT Printer");
        // Without BLUETOOTH_CONNECT the list comes back empty and the permission is requested
        // under code 1002.
        assertEquals(new ArrayList<>(), host.call("getBluetoothDevices", null).value);
        assertEquals(1002, shadowOf(host.activity).getLastRequestedPermission().requestCode);

        host.grant("android.permission.BLUETOOTH_CONNECT");
        List<Map<String, String>> devices = (List<Map<String, String>>) host.call("getBluetoothDevices", null).value;
        // name joins the device name and the address, while value and address both carry the
        // address.
        assertEquals("BT Printer (00:11:22:33:44:55)", devices.get(0).get("name"));
        assertEquals("00:11:22:33:44:55", devices.get(0).get("value"));
        assertEquals("00:11:22:33:44:55", devices.get(0).get("address"));
    }

    @Test
    public void printsOverBluetoothInChunks() throws Exception {
        List<byte[]> chunks = host.pairBluetoothPrinter("00:11:22:33:44:55", "BT Printer");
        host.grant("android.permission.BLUETOOTH_CONNECT");
        Host.Reply reply = host.call("printBluetooth", map("address", "00:11:22:33:44:55", "bytes", SLIP,
                "chunkSize", 4, "chunkDelay", 0));
        // Printing runs off the main thread, so the reply is still empty when call returns.
        assertNull("the main thread waited for the printer", reply.value);
        // await pumps the looper until the posted success arrives.
        assertEquals(true, Host.await(reply).value);
        // The 11 bytes with chunkSize 4 arrive as three writes of 4, 4 and 3 bytes: PAID,
        // space-12., and 00 plus a newline.
        assertEquals(3, chunks.size());
        assertEquals("PAID", new String(chunks.get(0), StandardCharsets.UTF_8));
        assertEquals(" 12.", new String(chunks.get(1), StandardCharsets.UTF_8));
        assertEquals("00\n", new String(chunks.get(2), StandardCharsets.UTF_8));

        // A missing argument of either kind is refused before any connection.
        assertEquals("INVALID_ARGUMENT", host.call("printBluetooth", map("bytes", SLIP)).code);
        assertEquals("INVALID_ARGUMENT", host.call("printBluetooth", map("address", "00:11:22:33:44:55")).code);
    }
}
