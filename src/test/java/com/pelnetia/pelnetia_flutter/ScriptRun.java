/*
 * Drives MainActivity from a line-based script and prints what each line caused. Every script line
 * becomes one action on a Host: a Dart call, a tag, a key, a printer or device appearing, granted
 * permissions, or a lifecycle move for a back handler. After each line the run drains every sink
 * it watches: calls sent to Dart, the built-in printer, each Bluetooth chunk list, the last
 * permission request, the USB recorders and each serial file. Each sink is cleared or indexed past
 * once it is printed, so each block shows only that line's effects. At the end the activity is
 * torn down to see whether its printer service connection was unbound.
 */
package com.pelnetia.pelnetia_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.view.KeyEvent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.bridge.ActivityHost;
import app.bridge.BackEventHandler;
import app.bridge.BackNavigationBinder;
import app.bridge.BackPressedOwner;
import io.flutter.plugin.common.MethodCall;
import recieptservice.com.recieptservice.service.PrinterServiceStandIn;

/**
 * Starts the app on a script (not a test): launches MainActivity under Robolectric with the printer
 * stand-in bound, then reads the script named by -Dscript one line at a time:
 * <pre>
 * call METHOD [JSON arguments]    a Dart-side call; a string under "data" or "bytes" goes as its UTF-8 bytes
 * nfc UID                         a tag with this UID (hex) delivered to the activity
 * key NAME                        a key pressed, e.g. VOLUME_UP
 * bluetooth ADDRESS NAME          a paired Bluetooth printer
 * usb VENDOR PRODUCT granted|denied   a USB printer attached, with or without permission
 * serial PATH                     a file standing in for a serial device
 * grant PERMISSION...             permissions granted
 * back STATE                      a lifecycle owner with a back callback attached (at its first line)
 *                                 moved to CREATED, STARTED or DESTROYED
 * </pre>
 * It prints each reply, each call the app makes to Dart and what each printer received.
 * Run it with: mvn test -Dtest=ScriptRun -Dscript=FILE (examples/demo.script when none is named)
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRun {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        System.out.println("started MainActivity: channel " + (host.activity.channel != null ? Host.CHANNEL : "missing") + ", printer service "
                + (host.activity.printer != null ? "bound" : "not bound"));
        // Keyed by Bluetooth address in insertion order, so printers are reported in the order the
        // script paired them. Each value is the chunk list that host.pairBluetoothPrinter handed
        // back; it is cleared after every line.
        Map<String, List<byte[]>> bluetoothPrinters = new LinkedHashMap<>();
        List<File> serialDevices = new ArrayList<>();
        // Index of the first entry in host.sentToDart() not yet printed. The list is never cleared
        // here, so this index alone keeps a call from printing twice.
        int seenDartCalls = 0;
        // Given an ActivityHost with no overrides; only the back lines use the binder.
        BackNavigationBinder binder = new BackNavigationBinder(new ActivityHost() {
        });
        // A one-element array, so the owner lambda can read a registry that is created later, on
        // the first back line; a plain local would have to be effectively final.
        LifecycleRegistry[] lifecycle = new LifecycleRegistry[1];
        LifecycleOwner owner = () -> lifecycle[0];
        BackEventHandler backHandler = null;
        // Robolectric keeps returning the same last request until a new one is made, so the
        // request already printed is remembered here.
        ShadowActivity.PermissionsRequest lastRequest = null;
        for (String line : Files.readAllLines(new File(System.getProperty("script", "examples/demo.script")).toPath())) {
            // Split into at most three words, so a call keeps its whole JSON and a bluetooth name
            // may contain spaces; the usb and grant lines need every word and split again.
            String[] words = line.trim().split("\\s+", 3);
            // Trimming a blank line gives one empty word, so blank lines and # comments are
            // skipped without being echoed.
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "call":
                    // The top-level key is null, so a bare JSON string stays a string. Only
                    // strings under a data or bytes key become byte arrays.
                    Object arguments = words.length > 2 ? dartValue(null, new JSONTokener(words[2]).nextValue()) : null;
                    System.out.println("  reply: " + Host.await(host.call(words[1], arguments)));
                    break;
                case "nfc":
                    // Two hex digits per byte, e.g. 04A1 gives {0x04, 0xA1}; an odd last digit is
                    // dropped by the integer division.
                    byte[] uid = new byte[words[1].length() / 2];
                    for (int i = 0; i < uid.length; i++) uid[i] = (byte) Integer.parseInt(words[1].substring(2 * i, 2 * i + 2), 16);
                    host.scanTag(uid);
                    break;
                case "key":
                    // The name gets a KEYCODE_ prefix, so VOLUME_UP looks up KEYCODE_VOLUME_UP.
                    // Only a down event is sent, and the printed value is dispatchKeyEvent's
                    // result.
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_" + words[1]));
                    System.out.println("  consumed: " + host.activity.dispatchKeyEvent(event));
                    break;
                case "bluetooth":
                    // The name is the rest of the line; when it is absent, null is passed.
                    bluetoothPrinters.put(words[1], host.pairBluetoothPrinter(words[1], words.length > 2 ? words[2] : null));
                    break;
                case "usb":
                    // Split again without a limit because four words are needed: vendor and
                    // product as decimal ints, then the word granted; any other word counts as
                    // denied.
                    String[] ids = line.trim().split("\\s+");
                    host.attachUsbPrinter(Integer.parseInt(ids[1]), Integer.parseInt(ids[2]), "granted".equals(ids[3]));
                    break;
                case "serial":
                    File device = new File(words[1]);
                    // Creates or truncates the file, so after each line it holds exactly what the
                    // app wrote to that device during the line.
                    Files.write(device.toPath(), new byte[0]);
                    serialDevices.add(device);
                    break;
                case "grant":
                    // Drops the five-letter grant keyword and passes each remaining word as one
                    // permission name.
                    host.grant(line.trim().substring(5).trim().split("\\s+"));
                    break;
                case "back":
                    // The registry, owner and callback are set up once, at CREATED, before the
                    // first requested state is applied; later back lines only move the state.
                    if (lifecycle[0] == null) {
                        lifecycle[0] = LifecycleRegistry.createUnsafe(owner);
                        lifecycle[0].setCurrentState(Lifecycle.State.CREATED);
                        binder.attachBackCallback(owner, new BackPressedOwner());
                        // The handler at the front of the dispatcher's ordered stack is kept, as
                        // the one that attachBackCallback has just added.
                        backHandler = binder.getDispatcherState().registry.stack.orderedHandlers.peekFirst();
                    }
                    // valueOf needs the exact capitalised enum name, e.g. STARTED; any other text
                    // throws and ends the run.
                    lifecycle[0].setCurrentState(Lifecycle.State.valueOf(words[1]));
                    // Membership in the registry's handler set shows whether the lifecycle change
                    // removed the handler; only a handler still registered is asked whether it is
                    // enabled.
                    boolean registered = binder.getDispatcherState().registry.handlers.contains(backHandler);
                    System.out.println("  back handler: " + (!registered ? "removed" : backHandler.isEnabled() ? "enabled" : "disabled"));
                    break;
                default:
                    System.out.println("  unknown line");
            }
            // Only calls past seenDartCalls are printed, which are the ones this line caused.
            List<MethodCall> sent = host.sentToDart();
            for (; seenDartCalls < sent.size(); seenDartCalls++) {
                System.out.println("  to Dart: " + sent.get(seenDartCalls).method + " " + sent.get(seenDartCalls).arguments);
            }
            printReceived("built-in printer", host.printer.take());
            for (Map.Entry<String, List<byte[]>> printer : bluetoothPrinters.entrySet()) {
                // The chunks are joined into one readable block, and their sizes are listed
                // separately so the chunking still shows, e.g. chunks of [20, 20, 5] for 45 bytes.
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                List<Integer> sizes = new ArrayList<>();
                for (byte[] chunk : printer.getValue()) {
                    all.write(chunk);
                    sizes.add(chunk.length);
                }
                printReceived("Bluetooth " + printer.getKey() + " (chunks of " + sizes + ")", PrinterServiceStandIn.readable(all.toByteArray()));
                // Clears the very list the host handed back, so the next line shows only new
                // chunks.
                printer.getValue().clear();
            }
            ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
            if (request != null && request != lastRequest) {
                System.out.println("  permissions requested: " + Arrays.toString(request.requestedPermissions));
                lastRequest = request;
            }
            // The static buffer gathers bytes across calls, so it is read and then reset to hold
            // one line's output.
            printReceived("USB endpoint", PrinterServiceStandIn.readable(UsbRecorders.received.toByteArray()));
            UsbRecorders.received.reset();
            for (UsbDevice device : UsbRecorders.permissionRequests) {
                System.out.println("  USB permission requested for " + device.getVendorId() + "/" + device.getProductId());
            }
            UsbRecorders.permissionRequests.clear();
            for (File device : serialDevices) {
                printReceived("serial " + device, PrinterServiceStandIn.readable(Files.readAllBytes(device.toPath())));
                // Emptied after printing so that the next line's block shows only new writes.
                Files.write(device.toPath(), new byte[0]);
            }
        }
        // Takes the activity through pause, stop and destroy in order. The check below then looks
        // for its serviceConnection among the application's unbound connections.
        host.controller.pause().stop().destroy();
        System.out.println("destroyed MainActivity: printer service unbound: " + shadowOf(host.activity.getApplication())
                .getUnboundServiceConnections().contains(host.activity.serviceConnection));
    }

    /**
     * Prints nothing when the printer got nothing. Otherwise it prints a header and then each line
     * behind "| "; a trailing newline adds no empty last line, because split drops trailing empty
     * strings.
     */
    private static void printReceived(String printer, String text) {
        if (text.isEmpty()) return;
        System.out.println("  " + printer + " received:");
        for (String line : text.split("\n")) System.out.println("  | " + line);
    }

    /** A JSON value as Dart's codec would hand it over: maps, lists, numbers, strings, and bytes. */
    private static Object dartValue(String key, Object json) throws Exception {
        // Recurses with each member's own name as the key, so the data/bytes rule applies to such
        // a field at any depth. Array elements get a null key, so a list of strings under data
        // stays strings.
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String name = keys.next();
                map.put(name, dartValue(name, object.get(name)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(dartValue(null, array.get(i)));
            return list;
        }
        // JSON null becomes Java null.
        if (json == JSONObject.NULL) return null;
        if (json instanceof String && ("data".equals(key) || "bytes".equals(key))) {
            return ((String) json).getBytes(StandardCharsets.UTF_8);
        }
        // Numbers stay as the tokener parsed them, e.g. Integer for 3, Long for values beyond int
        // range and Double for 1.5; booleans stay Boolean.
        return json;
    }
}
