// Stand-in for the H10's printer service app (recieptservice.com.recieptservice), a device's app:
// it turns what it is sent into readable text, so that a run can read the printed slip.
package recieptservice.com.recieptservice.service;

import recieptservice.com.recieptservice.PrinterInterface;

public class PrinterServiceStandIn extends PrinterInterface.Stub {

    private final StringBuilder printed = new StringBuilder();

    /** What was printed since the last call, as text. */
    public synchronized String take() {
        String text = printed.toString();
        printed.setLength(0);
        return text;
    }

    @Override
    public void beginWork() {
    }

    @Override
    public void endWork() {
    }

    @Override
    public void setAlignment(int alignment) {
    }

    @Override
    public void setTextBold(boolean bold) {
    }

    @Override
    public void setTextDoubleWidth(boolean enable) {
    }

    @Override
    public void setTextDoubleHeight(boolean enable) {
    }

    @Override
    public synchronized void printText(String text) {
        printed.append(text);
    }

    @Override
    public synchronized void printQRCode(String data, int moduleSize, int errorLevel) {
        printed.append("[QR code: ").append(data).append("]\n");
    }

    @Override
    public synchronized void printEpson(byte[] data) {
        printed.append("[ESC/POS ").append(data.length).append(" bytes]\n").append(readable(data));
    }

    /** Bytes as text: printable ASCII and line feeds as they are, other bytes as \xNN. */
    public static String readable(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            char c = (char) (b & 0xFF);
            if (c == '\n' || (c >= ' ' && c < 0x7F)) sb.append(c);
            else sb.append(String.format("\\x%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
