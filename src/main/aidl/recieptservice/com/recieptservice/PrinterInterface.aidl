package recieptservice.com.recieptservice;

// The interface of the H10's printer service app (recieptservice.com.recieptservice)
interface PrinterInterface {
    void beginWork();
    void endWork();
    void setAlignment(int alignment);
    void setTextBold(boolean bold);
    void setTextDoubleWidth(boolean enable);
    void setTextDoubleHeight(boolean enable);
    void printText(String text);
    void printQRCode(String data, int moduleSize, int errorLevel);
    void printEpson(in byte[] data);
}
