/*
 * Writes the printer service's binder, wrapped as a PrinterInterface, into MainActivity's printer
 * field when the binding connects, and sets the field back to null when the service goes away.
 */
package support;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelnetia.pelnetia_flutter.MainActivity;

import recieptservice.com.recieptservice.PrinterInterface;

/** Keeps MainActivity's printer in step with its binding to the printer service. */
public final class PrinterServiceConnection implements ServiceConnection {

    public final MainActivity activity;

    public PrinterServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.printer = PrinterInterface.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Users of printer must therefore handle null; the tests show calls then answering
        // UNAVAILABLE, WRITE_ERROR or PRINT_ERROR.
        activity.printer = null;
    }
}
