/*
 * Drives MainActivity under Robolectric through Host. The printer service binds on start and
 * unbinds on destroy. Channel calls print through the bound printer, or answer error codes once it
 * disconnects. NFC foreground dispatch follows resume and pause and sends tag UIDs to Dart in hex,
 * and volume-up is forwarded and consumed. PrinterChannelHandler matches views by class.
 */
package com.pelnetia.pelnetia_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.bridge.PrinterChannelHandler;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startBindsThePrinterServiceAndDestroyUnbindsIt() {
        Host host = new Host();
        assertNotNull(host.activity.channel);
        assertNotNull(host.activity.printer);
        // Tearing down to destroy must unbind the very connection the activity bound.
        host.controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(host.activity.serviceConnection));
    }

    @Test
    public void printTestPrintsATestPageOrAnswersUnavailable() {
        Host host = new Host();
        // The printed text is read back from the host's printer object.
        assertEquals(true, host.call("printTest", null).value);
        assertTrue(host.printer.take().contains("Built-in Printer Test"));

        // Calling onServiceDisconnected directly clears activity.printer, as when the service
        // dies.
        host.activity.serviceConnection.onServiceDisconnected(Host.PRINTER_SERVICE);
        assertEquals("UNAVAILABLE", host.call("printTest", null).code);
    }

    @Test
    public void printReceiptSendsRawBytesOrNamesWhatIsMissing() {
        Host host = new Host();
        Map<String, Object> args = Host.map("data", "PAID\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(true, host.call("printReceipt", args).value);
        // The five bytes of PAID plus a newline arrive raw, shown after their byte count.
        assertEquals("[ESC/POS 5 bytes]\nPAID\n", host.printer.take());
        // An empty map lacks the data key, so the call fails with INVALID_ARGUMENT before
        // printing.
        assertEquals("INVALID_ARGUMENT", host.call("printReceipt", Host.map()).code);

        host.activity.serviceConnection.onServiceDisconnected(Host.PRINTER_SERVICE);
        // With no printer, the raw write fails as WRITE_ERROR rather than UNAVAILABLE.
        assertEquals("WRITE_ERROR", host.call("printReceipt", args).code);
    }

    @Test
    public void minimizeAppAndUnknownMethods() {
        Host host = new Host();
        assertEquals(true, host.call("minimizeApp", null).value);
        // A method name the channel does not handle is answered as not implemented.
        assertTrue(host.call("openDrawer", null).notImplemented);
    }

    @Test
    public void nfcTagSendsItsUidInHexWhileDispatchFollowsResumeAndPause() {
        Host host = new Host();
        NfcAdapter adapter = host.activity.nfcAdapter;
        shadowOf(adapter).setEnabled(true);
        // The adapter was enabled after setup, so a pause and resume is needed before foreground
        // dispatch turns on for this activity.
        host.controller.pause().resume();
        assertSame(host.activity, shadowOf(adapter).getEnabledActivity());

        // Each UID byte becomes two upper-case hex digits, so 0x04, 0xA1, 0x0B, 0xFF arrive as
        // 04A10BFF.
        host.scanTag(new byte[]{0x04, (byte) 0xA1, 0x0B, (byte) 0xFF});
        MethodCall sent = host.sentToDart().get(0);
        assertEquals("onNfcScanned", sent.method);
        assertEquals("04A10BFF", sent.arguments);

        // Pausing turns foreground dispatch off again.
        host.controller.pause();
        assertSame(host.activity, shadowOf(adapter).getDisabledActivity());
    }

    @Test
    public void volumeUpGoesToDartAndIsConsumedWhileOtherKeysGoOn() {
        Host host = new Host();
        // True means the activity consumed volume-up after forwarding it to Dart.
        assertTrue(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals("onVolumeUp", host.sentToDart().get(0).method);

        // Volume-down is not consumed and sends nothing, so the list still holds one call.
        assertFalse(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(1, host.sentToDart().size());
    }

    @Test
    public void viewVisitorMatchesTheClassesItWasMadeWith() {
        Host host = new Host();
        // A visitor built with TextView matches a Button, which is a TextView subclass, and
        // refuses a bare View.
        PrinterChannelHandler visitor = new PrinterChannelHandler(new Class[]{TextView.class});
        assertTrue(visitor.run(new Button(host.activity)));
        assertFalse(visitor.run(new View(host.activity)));
        // Built from the activity instead, it does not match a Button.
        assertFalse(new PrinterChannelHandler(host.activity).run(new Button(host.activity)));
    }
}
