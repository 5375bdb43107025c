/*
 * Connects a Flutter app to a bound receipt-printer service and the device's NFC reader, and turns
 * print requests into formatted slips. onCreate binds the printer service and checks the launch
 * intent for a tag. onResume and onPause switch NFC foreground dispatch on and off, so scanned
 * tags come back through onNewIntent. Tag UIDs and volume-up presses go to Dart over one
 * MethodChannel created in configureFlutterEngine. printReceipt reads a loosely typed argument
 * map, picks one of three layouts (order pass, membership activity, order/bill or ticket) and
 * drives the printer through the static text helpers at the bottom.
 */
package com.pelnetia.pelnetia_flutter;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bridge.PrinterChannelHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import recieptservice.com.recieptservice.PrinterInterface;

import support.ByteFormatter;
import support.PrinterServiceConnection;

/**
 * Holds the state shared across the lifecycle callbacks: the channel to Dart, the printer proxy
 * and the NFC adapter.
 */
public final class MainActivity extends FlutterActivity {
    /**
     * Passed as the request code of the PendingIntent that NFC foreground dispatch fires back into
     * this activity.
     */
    public static final int NFC_REQUEST_CODE = 0;

    public final String printerChannel = "com.pelnetia.pelnetia_flutter/h10_printer";
    public final String usbPermissionAction = "com.pelnetia.pelnetia_flutter.USB_PERMISSION";
    /**
     * The same instance is passed to bindService in onCreate and unbindService in onDestroy;
     * unbinding needs that same object.
     */
    public final PrinterServiceConnection serviceConnection = new PrinterServiceConnection(this);
    public final int requestCode = 1002;

    /**
     * Assigned in configureFlutterEngine; every outgoing call checks it for null and silently
     * drops the event while it is unset.
     */
    public MethodChannel channel;
    /**
     * Nothing in this class assigns it; printReceipt returns false for as long as it stays null.
     */
    public PrinterInterface printer;
    /**
     * Null on devices without NFC, so onResume and onPause test it before use.
     */
    @Nullable
    public NfcAdapter nfcAdapter;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getDefaultAdapter returns null when the hardware has no NFC, which leaves the dispatch
        // code in onResume and onPause inactive.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // An explicit component is set by package and class name, so the bind reaches only that
        // printer service.
        Intent intent = new Intent();
        intent.setClassName(
                "recieptservice.com.recieptservice",
                "recieptservice.com.recieptservice.service.PrinterService"
        );
        // BIND_AUTO_CREATE makes the system start the service if it is not running; the matching
        // unbind is in onDestroy.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        // A tag that launched the activity arrives in the launch intent, not in onNewIntent, so it
        // is handled here.
        handleNfcIntent(getIntent());
    }

    @Override
    public final void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent so later getIntent calls see this tag intent rather
        // than the launch one.
        setIntent(intent);
        handleNfcIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            NfcAdapter adapter = nfcAdapter;
            // Dispatch is enabled only when an adapter exists and NFC is switched on; otherwise
            // tags take the system's normal route.
            if (adapter != null && adapter.isEnabled()) {
                int flags = 0;
                // From Android 12 a PendingIntent must declare its mutability; it is made mutable
                // so the system can add the tag extras when it fires.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                // FLAG_ACTIVITY_SINGLE_TOP reuses the running instance, so a scan arrives through
                // onNewIntent instead of starting a new activity.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this,
                        NFC_REQUEST_CODE,
                        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        flags
                );
                // With null filters and null tech lists, every discovered tag is routed to this
                // activity while it is in the foreground.
                adapter.enableForegroundDispatch(this, pendingIntent, null, null);
            }
        } catch (Throwable e) {
            // Any failure while enabling dispatch is only logged, so resuming the activity never
            // fails because of NFC.
            e.printStackTrace();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        try {
            NfcAdapter adapter = nfcAdapter;
            if (adapter != null && adapter.isEnabled()) {
                // Foreground dispatch has to be turned off before the activity leaves the
                // foreground, which is why it is paired with onResume.
                adapter.disableForegroundDispatch(this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate; the printer proxy is not cleared here.
        unbindService(serviceConnection);
    }

    @Override
    public final boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Only the key press is matched; the release event of the same key falls through to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Forward to Flutter
            if (channel != null) {
                channel.invokeMethod("onVolumeUp", null);
            }
            // The press is consumed even when no channel exists, so the system never handles it.
            return true; // consume the key event
        }
        // All other keys keep their default handling.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Accepts the three NFC discovery actions and ignores any other intent, a null intent and a
     * missing tag extra. The UID is sent to Dart as a string under "onNfcScanned".
     */
    public final void handleNfcIntent(@Nullable Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) return;

            // Join the tag UID bytes into a single string
            byte[] uid = tag.getId();
            // Each UID byte goes through ByteFormatter and the results are joined with empty
            // separator, prefix and postfix; a limit of -1 means no truncation, so the "..."
            // marker is never added.
            String hexUid = ArraysKt.joinToString(uid, "", "", "", -1, "...", new ByteFormatter());
            // A scan that arrives before the channel exists is dropped, not queued.
            if (channel != null) {
                channel.invokeMethod("onNfcScanned", hexUid);
            }
        }
    }

    @Override
    public final void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // The channel is bound to the engine's binary messenger under the printerChannel name;
        // this same channel carries the NFC and volume events to Dart.
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), printerChannel);
        // Incoming Dart calls go to PrinterChannelHandler, which receives this activity.
        channel.setMethodCallHandler(new PrinterChannelHandler(this));
    }

    /**
     * Prints one slip from Flutter's argument map and returns true once printing finishes, false
     * when there is no printer or any exception is thrown. Missing or wrongly typed values fall
     * back to defaults instead of failing. Sections are chosen in order: an ORDER PASS payment
     * method, then the isMembershipActivity flag, then the general order/bill layout, where
     * isTicket drops prices and totals.
     */
    public final boolean printReceipt(Map args) {
        // Returns before beginWork, so nothing is sent to the printer while it is unset.
        if (printer == null) return false;

        try {
            // beginWork is issued first, and each layout below ends with endWork before returning
            // true.
            printer.beginWork();

            // Each value is used only if it has the expected Java type; anything else, including a
            // missing key, becomes null and then the default on the following lines.
            String storeNameStr = args.get("storeName") instanceof String ? (String) args.get("storeName") : null;
            String orderNumberStr = args.get("orderNumber") instanceof String ? (String) args.get("orderNumber") : null;
            String orderDateStr = args.get("orderDate") instanceof String ? (String) args.get("orderDate") : null;
            String paymentMethodStr = args.get("paymentMethod") instanceof String ? (String) args.get("paymentMethod") : null;
            String serviceTypeStr = args.get("serviceType") instanceof String ? (String) args.get("serviceType") : null;
            String cashierIdStr = args.get("cashierId") instanceof String ? (String) args.get("cashierId") : null;

            // Only the store name has a non-empty default; the other strings default to "", which
            // the layouts use to decide whether to print a line.
            String storeName = storeNameStr != null ? storeNameStr : "NORTHWIND";
            String orderNumber = orderNumberStr != null ? orderNumberStr : "";
            String orderDate = orderDateStr != null ? orderDateStr : "";
            String paymentMethod = paymentMethodStr != null ? paymentMethodStr : "";
            String serviceType = serviceTypeStr != null ? serviceTypeStr : "";
            String cashierId = cashierIdStr != null ? cashierIdStr : "";

            // Testing for Number accepts both Integer and Double values from the Dart side;
            // doubleValue converts either.
            double subTotal = args.get("subTotal") instanceof Number ? ((Number) args.get("subTotal")).doubleValue() : 0.0;
            double discountAmount = args.get("discountAmount") instanceof Number ? ((Number) args.get("discountAmount")).doubleValue() : 0.0;
            double loyaltyPointsDiscountAmount = args.get("loyaltyPointsDiscountAmount") instanceof Number
                    ? ((Number) args.get("loyaltyPointsDiscountAmount")).doubleValue() : 0.0;
            // intValue truncates, so a value of 12.9 points prints as 12.
            int loyaltyPointsRedeemed = args.get("loyaltyPointsRedeemed") instanceof Number
                    ? ((Number) args.get("loyaltyPointsRedeemed")).intValue() : 0;
            int loyaltyPointsEarned = args.get("loyaltyPointsEarned") instanceof Number
                    ? ((Number) args.get("loyaltyPointsEarned")).intValue() : 0;
            String customerNameStr = args.get("customerName") instanceof String ? (String) args.get("customerName") : null;
            String customerPhoneStr = args.get("customerPhone") instanceof String ? (String) args.get("customerPhone") : null;
            String customerName = customerNameStr != null ? customerNameStr : "";
            String customerPhone = customerPhoneStr != null ? customerPhoneStr : "";
            double taxAmount = args.get("taxAmount") instanceof Number ? ((Number) args.get("taxAmount")).doubleValue() : 0.0;
            // When the key is missing, 10 is used; it affects only the printed tax label, not any
            // amount.
            double taxPercentage = args.get("taxPercentage") instanceof Number ? ((Number) args.get("taxPercentage")).doubleValue() : 10.0;
            String taxModeStr = args.get("taxMode") instanceof String ? (String) args.get("taxMode") : null;
            String taxMode = taxModeStr != null ? taxModeStr : "Exclusive";
            double totalAmount = args.get("totalAmount") instanceof Number ? ((Number) args.get("totalAmount")).doubleValue() : 0.0;
            String discountTypeStr = args.get("discountType") instanceof String ? (String) args.get("discountType") : null;
            String discountType = discountTypeStr != null ? discountTypeStr : "Percentage";
            double discountValue = args.get("discountValue") instanceof Number ? ((Number) args.get("discountValue")).doubleValue() : 0.0;
            Object receiptItemsObj = args.get("receiptItems");
            // The cast is unchecked: an element that is not a Map throws ClassCastException inside
            // the item loop, and printReceipt then returns false.
            List<Map<String, Object>> receiptItems = receiptItemsObj instanceof List ? (List<Map<String, Object>>) receiptItemsObj : Collections.emptyList();

            String currencySymbolStr = args.get("currencySymbol") instanceof String ? (String) args.get("currencySymbol") : null;
            String currencySymbol = currencySymbolStr != null ? currencySymbolStr : "$";
            String currencyPositionStr = args.get("currencyPosition") instanceof String ? (String) args.get("currencyPosition") : null;
            String currencyPosition = currencyPositionStr != null ? currencyPositionStr : "Prefix";
            // Currency defaults give a prefixed "$" with 2 decimals, "," grouping and "."
            // decimals, which formatAmount turns into "$1,234.50" for 1234.5.
            int currencyDecimalPlaces = args.get("currencyDecimalPlaces") instanceof Number
                    ? ((Number) args.get("currencyDecimalPlaces")).intValue() : 2;
            String currencyThousandSeparatorStr = args.get("currencyThousandSeparator") instanceof String
                    ? (String) args.get("currencyThousandSeparator") : null;
            String currencyThousandSeparator = currencyThousandSeparatorStr != null ? currencyThousandSeparatorStr : ",";
            String currencyDecimalSeparatorStr = args.get("currencyDecimalSeparator") instanceof String
                    ? (String) args.get("currencyDecimalSeparator") : null;
            String currencyDecimalSeparator = currencyDecimalSeparatorStr != null ? currencyDecimalSeparatorStr : ".";

            // Exact, case-sensitive match. This layout is handled before the date is reformatted,
            // so orderDate is never used here.
            if ("ORDER PASS".equals(paymentMethod)) {
                // ── ORDER PASS PRINT ─────────────────────────────────────
                printer.setAlignment(1);
                printer.setTextDoubleWidth(true);
                printer.setTextDoubleHeight(true);
                printer.setTextBold(true);
                printer.printText(storeName + "\n");
                printer.setTextDoubleWidth(false);
                printer.setTextDoubleHeight(false);
                printer.setTextBold(false);

                String storeAddressStr = args.get("storeAddress") instanceof String ? (String) args.get("storeAddress") : null;
                String storePhoneStr = args.get("storePhone") instanceof String ? (String) args.get("storePhone") : null;
                String storeAddress = storeAddressStr != null ? storeAddressStr : "";
                String storePhone = storePhoneStr != null ? storePhoneStr : "";
                // Address and phone lines are printed only when non-empty.
                if (storeAddress.length() > 0) printer.printText(storeAddress + "\n");
                if (storePhone.length() > 0) printer.printText("" + storePhone + "\n");
                printer.printText("");

                printer.setTextDoubleWidth(true);
                printer.setTextDoubleHeight(true);
                printer.setTextBold(true);
                printer.printText("ORDER PASS\n\n");
                printer.setTextDoubleWidth(false);
                printer.setTextDoubleHeight(false);
                printer.setTextBold(false);

                printer.printText("Scan QR code below to self-order\n\n");

                String passCodeStr = args.get("passCode") instanceof String ? (String) args.get("passCode") : null;
                String passCode = passCodeStr != null ? passCodeStr : "";
                String rawUrlStr = args.get("rawUrl") instanceof String ? (String) args.get("rawUrl") : null;
                String rawUrl = rawUrlStr != null ? rawUrlStr : "";
                // The QR code is printed only when a URL is supplied; the "Code:" line below is
                // printed even when passCode is empty.
                if (rawUrl.length() > 0) {
                    printer.printQRCode(rawUrl, 6, 2);
                    printer.printText("\n");
                }
                printer.setTextBold(true);
                printer.printText("Code: " + passCode + "\n");
                printer.setTextBold(false);

                if (orderNumber.length() > 0) printer.printText("Inv: " + orderNumber + "\n");
                printer.printText("");
                // Blank lines feed the paper past the cutter position before the job ends.
                printer.printText("\n\n\n\n");
                printer.printEpson(new byte[]{});
                printer.endWork();
                return true;
            }

            // Boxed Double keeps null for a missing value, so the cash lines later appear only
            // when Flutter actually sent them.
            Double cashReceived = args.get("cashReceived") instanceof Number ? ((Number) args.get("cashReceived")).doubleValue() : null;
            Double cashChange = args.get("cashChange") instanceof Number ? ((Number) args.get("cashChange")).doubleValue() : null;
            String cardNameStr = args.get("cardName") instanceof String ? (String) args.get("cardName") : null;
            String cardName = cardNameStr != null ? cardNameStr : "";
            String cardSuffixStr = args.get("cardSuffix") instanceof String ? (String) args.get("cardSuffix") : null;
            String cardSuffix = cardSuffixStr != null ? cardSuffixStr : "";
            String approvalCodeStr = args.get("approvalCode") instanceof String ? (String) args.get("approvalCode") : null;
            String approvalCode = approvalCodeStr != null ? approvalCodeStr : "";
            String qrRefStr = args.get("qrRef") instanceof String ? (String) args.get("qrRef") : null;
            String qrRef = qrRefStr != null ? qrRefStr : "";
            Boolean isTicketObj = args.get("isTicket") instanceof Boolean ? (Boolean) args.get("isTicket") : null;
            // A missing or non-Boolean isTicket means a full receipt.
            boolean isTicket = isTicketObj != null ? isTicketObj : false;

            // Reformat the order date; fall back to splitting the raw value
            try {
                // Any exception here leaves orderDate as it was, because the assignments only run
                // after their expressions succeed.
                if (orderDate.length() > 0) {
                    // formatIsoDateTime returns null when it cannot parse the value, which
                    // triggers the fallback below.
                    String iso = formatIsoDateTime(orderDate);
                    if (iso != null) {
                        orderDate = iso;
                    } else if (orderDate.contains("T")) {
                        String[] parts = orderDate.split(Pattern.quote("T"), -1);
                        orderDate = parts[0] + " " + parts[1].substring(0, 5);
                    }
                }
            } catch (Exception ignored) {}

            Boolean isMembershipCardObj = args.get("isMembershipActivity") instanceof Boolean
                    ? (Boolean) args.get("isMembershipActivity") : null;
            // A true flag selects the membership layout, which returns before the order/bill
            // layout below.
            boolean isMembershipCard = isMembershipCardObj != null ? isMembershipCardObj : false;

            if (isMembershipCard) {
                String membershipActivityTypeStr = args.get("membershipActivityType") instanceof String
                        ? (String) args.get("membershipActivityType") : null;
                // The default "Activity" matches neither the registration test nor any switch
                // case, so it prints with the generic "Amount:" label.
                String membershipActivityType = membershipActivityTypeStr != null ? membershipActivityTypeStr : "Activity";
                String cardNumberStr = args.get("cardNumber") instanceof String ? (String) args.get("cardNumber") : null;
                String cardNumber = cardNumberStr != null ? cardNumberStr : "";
                // Holder and phone come from the same customerName and customerPhone keys the
                // order layout uses.
                String memberNameStr = args.get("customerName") instanceof String ? (String) args.get("customerName") : null;
                String memberName = memberNameStr != null ? memberNameStr : "";
                String memberPhoneStr = args.get("customerPhone") instanceof String ? (String) args.get("customerPhone") : null;
                String memberPhone = memberPhoneStr != null ? memberPhoneStr : "";
                double amount = args.get("amount") instanceof Number ? ((Number) args.get("amount")).doubleValue() : 0.0;
                // Reads the same paymentMethod key again, so payMethod always equals
                // paymentMethod.
                String payMethodStr = args.get("paymentMethod") instanceof String ? (String) args.get("paymentMethod") : null;
                String payMethod = payMethodStr != null ? payMethodStr : "";
                double balanceBefore = args.get("balanceBefore") instanceof Number ? ((Number) args.get("balanceBefore")).doubleValue() : 0.0;
                double balanceAfter = args.get("balanceAfter") instanceof Number ? ((Number) args.get("balanceAfter")).doubleValue() : 0.0;
                String referenceNoStr = args.get("referenceNo") instanceof String ? (String) args.get("referenceNo") : null;
                String referenceNo = referenceNoStr != null ? referenceNoStr : "";
                String notesStr = args.get("notes") instanceof String ? (String) args.get("notes") : null;
                String notes = notesStr != null ? notesStr : "";
                String storeAddressStr = args.get("storeAddress") instanceof String ? (String) args.get("storeAddress") : null;
                String storeAddress = storeAddressStr != null ? storeAddressStr : "";
                String storePhoneStr = args.get("storePhone") instanceof String ? (String) args.get("storePhone") : null;
                String storePhone = storePhoneStr != null ? storePhoneStr : "";
                String receiptFooterStr = args.get("receiptFooter") instanceof String ? (String) args.get("receiptFooter") : null;
                String receiptFooter = receiptFooterStr != null ? receiptFooterStr : "";

                // ── H10 MEMBERSHIP CARD PRINT ────────────────────────────────
                printer.setAlignment(1);
                printer.setTextDoubleWidth(true);
                printer.setTextDoubleHeight(true);
                printer.setTextBold(true);
                printer.printText(storeName + "\n");
                printer.setTextDoubleWidth(false);
                printer.setTextDoubleHeight(false);
                printer.setTextBold(false);

                if (storeAddress.length() > 0) printer.printText(storeAddress + "\n");
                if (storePhone.length() > 0) printer.printText("" + storePhone + "\n");

                printer.printText("MEMBERSHIP CARD\n");
                printer.setTextBold(true);
                // Locale.US keeps upper-casing independent of the device locale.
                printer.printText(membershipActivityType.toUpperCase(Locale.US) + "\n\n");
                printer.setTextBold(false);
                printer.setAlignment(0);
                printer.printText("");

                printer.printText("Date  : " + orderDate + "\n");
                printer.printText("Card  : " + cardNumber + "\n");
                if (memberName.length() > 0) printer.printText("Holder: " + memberName + "\n");
                if (memberPhone.length() > 0) printer.printText("Phone : " + memberPhone + "\n");
                if (cashierId.length() > 0) printer.printText("Cashier: " + cashierId + "\n");
                printer.printText("");

                // All three amounts share one currency setup, so their separators and symbol
                // position match.
                String amtFmt = formatAmount(amount, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator);
                String prevBalFmt = formatAmount(balanceBefore, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator);
                String currBalFmt = formatAmount(balanceAfter, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator);

                // Registration matching ignores case; this branch shows the fee and the resulting
                // balance but no previous balance.
                if (StringsKt.equals(membershipActivityType, "Registration", true) ||
                    StringsKt.equals(membershipActivityType, "RegistrationFee", true)) {
                    printer.printText(formatLeftRightLine("Reg Fee Paid:", amtFmt));
                    printer.printText(formatLeftRightLine("Pay Method:", payMethod));
                    if (notes.length() > 0) printer.printText("Notes : " + notes + "\n");
                    printer.printText("");
                    printer.setTextBold(true);
                    printer.printText(formatLeftRightLine("Card Balance:", currBalFmt));
                    printer.setTextBold(false);
                } else {
                    String amountLabel = "Amount:";
                    // Unlike the registration test, the switch is case-sensitive: "topup" keeps
                    // the generic "Amount:" label.
                    switch (membershipActivityType) {
                        case "TopUp": amountLabel = "Top-Up Amount:"; break;
                        case "Withdraw": amountLabel = "Withdraw Amount:"; break;
                        case "Payment": amountLabel = "Payment Amount:"; break;
                    }
                    printer.setTextBold(true);
                    printer.printText(formatLeftRightLine(amountLabel, amtFmt));
                    printer.setTextBold(false);
                    printer.printText(formatLeftRightLine("Pay Method:", payMethod));
                    if (referenceNo.length() > 0) printer.printText("Ref No: " + referenceNo + "\n");
                    if (notes.length() > 0) printer.printText("Notes : " + notes + "\n");
                    printer.printText("");
                    // Balances are printed as supplied; nothing here checks that before minus or
                    // plus amount equals after.
                    printer.printText(formatLeftRightLine("Previous Balance:", prevBalFmt));
                    printer.setTextBold(true);
                    printer.printText(formatLeftRightLine("Current Balance:", currBalFmt));
                    printer.setTextBold(false);
                }

                printer.printText("");
                printer.setAlignment(1);
                if (receiptFooter.length() > 0) {
                    // Splitting with limit -1 keeps trailing empty strings, so a footer ending in
                    // "\n" prints an extra blank line.
                    for (String footerLine : receiptFooter.split("\n", -1)) printer.printText(footerLine + "\n");
                } else {
                    printer.printText("Thank you for your business!\n");
                }
                printer.printText("\n\n\n\n");
                // The membership layout calls printEpson once, as tickets do; full receipts call
                // it twice.
                printer.printEpson(new byte[]{});
                printer.endWork();
                return true;
            }

            // ── ORDER/BILL PRINT ──────────────────────────────────────────────
            printer.setAlignment(1);
            printer.setTextDoubleWidth(true);
            printer.setTextDoubleHeight(true);
            printer.setTextBold(true);
            printer.printText(storeName + "\n");
            printer.setTextDoubleWidth(false);
            printer.setTextDoubleHeight(false);
            printer.setTextBold(false);

            // Tickets skip the store address and phone and show only the store name.
            if (!isTicket) {
                String storeAddressStr = args.get("storeAddress") instanceof String ? (String) args.get("storeAddress") : null;
                String storePhoneStr = args.get("storePhone") instanceof String ? (String) args.get("storePhone") : null;
                String storeAddress = storeAddressStr != null ? storeAddressStr : "";
                String storePhone = storePhoneStr != null ? storePhoneStr : "";
                if (storeAddress.length() > 0) printer.printText(storeAddress + "\n");
                if (storePhone.length() > 0) printer.printText("" + storePhone + "\n");
            }
            
            // Tickets get an "ORDER TICKET" heading; receipts get RECEIPT or UNPAID BILL.
            if (isTicket) {
                printer.printText("ORDER TICKET\n");
                
                String orderType = "";
                Matcher matcher = Pattern.compile("").matcher(serviceType);
                if (matcher.find(0) && matcher.groupCount() > 0) {
                    String group = matcher.group(1);
                    orderType = (group != null ? group : "").trim();
                } else if (StringsKt.contains(serviceType, "Dine-in", true)
                        || StringsKt.contains(serviceType, "Order Pass", true)) {
                    // Fallback heading: a serviceType that mentions Dine-in or Order Pass in any
                    // case is printed whole as the order type.
                    orderType = serviceType;
                }

                // The order type is printed double-size and bold, then the text style is reset for
                // the lines that follow.
                if (orderType.length() > 0) {
                    printer.printText("");
                    printer.setTextDoubleWidth(true);
                    printer.setTextDoubleHeight(true);
                    printer.setTextBold(true);
                    printer.printText(orderType + "\n");
                    printer.setTextDoubleWidth(false);
                    printer.setTextDoubleHeight(false);
                    printer.setTextBold(false);
                }
                printer.printText("\n");
            } else if (!StringsKt.equals(paymentMethod, "UNPAID BILL", true)) {
                // Any method containing "BILL" in any case prints UNPAID BILL, not only the exact
                // "UNPAID BILL"; "Cash" prints RECEIPT.
                String upperPayment = paymentMethod.toUpperCase(Locale.US);
                if (!upperPayment.contains("BILL")) {
                    printer.printText("RECEIPT\n\n");
                } else {
                    printer.printText("UNPAID BILL\n\n");
                }
            } else {
                printer.printText("UNPAID BILL\n\n");
            }

            // Alignment switches from 1 for the header to 0 for the detail lines.
            printer.setAlignment(0);
            printer.printText("");

            // The order line is left out when no number is given, while the date line always
            // prints, even if empty.
            if (orderNumber.length() > 0) printer.printText("Order : " + orderNumber + "\n");
            printer.printText("Date  : " + orderDate + "\n");
            // Tickets leave out the payment and cashier lines.
            if (!isTicket) printer.printText("Pay   : " + paymentMethod + "\n");
            printer.printText("Type  : " + serviceType + "\n");
            if (!isTicket) printer.printText("Cashier: " + cashierId + "\n");
            printer.printText("");

            // Each item prints its name in bold, then a quantity line, and for receipts a price
            // line and an optional discount line, then its modifiers and note.
            for (Map<String, Object> item : receiptItems) {
                String name = item.get("name") instanceof String ? (String) item.get("name") : null;
                String displayName = name != null ? name : "";
                // A missing qty counts as 1, so an item without a quantity still prints "1 x
                // price".
                double qty = item.get("qty") instanceof Number ? ((Number) item.get("qty")).doubleValue() : 1.0;
                double unitPrice = item.get("unitPrice") instanceof Number ? ((Number) item.get("unitPrice")).doubleValue() : 0.0;
                double total = item.get("total") instanceof Number ? ((Number) item.get("total")).doubleValue() : 0.0;
                Object modifiersObj = item.get("modifiers");
                List<String> modifiers = modifiersObj instanceof List ? (List<String>) modifiersObj : Collections.emptyList();
                // A non-empty unit is printed after the quantity, e.g. "2 kg".
                String itemDeductUnit = item.get("itemDeductUnit") instanceof String ? (String) item.get("itemDeductUnit") : "";

                printer.setTextBold(true);
                printer.printText(displayName + "\n");
                printer.setTextBold(false);

                // formatQuantity drops trailing zeros, so 2.0 prints as "2" and 1.25 as "1.25".
                String qtyStr = formatQuantity(qty);

                if (isTicket) {
                    // Tickets show only the quantity and unit, never prices.
                    printer.printText("  QTY: " + qtyStr + (itemDeductUnit.length() > 0 ? " " + itemDeductUnit : "") + "\n");
                } else {
                    String unitStr = formatAmount(unitPrice, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator);
                    String qtyDisplay = itemDeductUnit.length() > 0 ? qtyStr + " " + itemDeductUnit : qtyStr;
                    String leftCol = "  " + qtyDisplay + " x " + unitStr;
                    // The right column is unitPrice × qty computed here; the item's "total" value
                    // is read but not printed. For qty 2 at 3.5 the line reads "  2 x $3.50"
                    // padded to "$7.00".
                    double lineTotal = unitPrice * qty;
                    String rightCol = formatAmount(lineTotal, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator);
                    printer.printText(formatLeftRight(leftCol, rightCol));

                    // Per-item discount
                    String itemDiscType = item.get("discountType") instanceof String ? (String) item.get("discountType") : "Percentage";
                    // A missing or non-positive discount value prints no discount line for the
                    // item.
                    double itemDiscVal = item.get("discountValue") instanceof Number ? ((Number) item.get("discountValue")).doubleValue() : 0.0;
                    if (itemDiscVal > 0) {
                        // Percentage discounts apply to the computed line total: 10% of 7.00 gives
                        // -0.70. Any other type uses the value as a flat amount. The discount is
                        // only printed, not subtracted from any total.
                        double itemDiscAmt = "Percentage".equals(itemDiscType) ? (itemDiscVal / 100.0) * lineTotal : itemDiscVal;
                        // "%.1f" shows the rate with one decimal, so 10 becomes "10.0%".
                        String discLabel = "Percentage".equals(itemDiscType) ? "  Discount (" + String.format(Locale.US, "%.1f", itemDiscVal) + "%):" : "  Discount:";
                        String discAmtFmt = "-" + formatAmount(itemDiscAmt, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator);
                        printer.printText(formatLeftRight(discLabel, discAmtFmt));
                    }
                }

                // Modifier elements are cast to String while iterating; a non-String element
                // throws, and printReceipt returns false.
                for (String modName : modifiers) printer.printText("  + " + modName + "\n");

                // Per-item note
                String comment = item.get("comment") instanceof String ? (String) item.get("comment") : null;
                // An empty comment prints no note line.
                if (comment != null && comment.length() != 0) {
                    printer.printText("  Note: " + comment + "\n");
                }
            }

            // Everything from subtotal down to the footer is for receipts only; tickets only get
            // the feed lines.
            if (!isTicket) {
                printer.printText("");
                // Subtotal, discount, tax and total print as supplied by Flutter and are not
                // recomputed from the items.
                printer.printText(formatLeftRight("Subtotal:", formatAmount(subTotal, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator)));

                if (discountAmount > 0) {
                    // The rate appears in the label only for a Percentage discount with a positive
                    // value; otherwise the label is plain "Discount:".
                    String discountLabel = ("Percentage".equals(discountType) && discountValue > 0)
                            ? "Discount (" + String.format(Locale.US, "%.1f", discountValue) + "%):" : "Discount:";
                    printer.printText(formatLeftRight(discountLabel, "-" + formatAmount(discountAmount, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator)));
                }

                // The redeem line prints if either the amount or the point count is positive; with
                // 0 points the label has no count.
                if (loyaltyPointsDiscountAmount > 0 || loyaltyPointsRedeemed > 0) {
                    String loyaltyLabel = loyaltyPointsRedeemed > 0 ? "Redeem (" + loyaltyPointsRedeemed + " pts):" : "Redeem:";
                    printer.printText(formatLeftRight(loyaltyLabel, "-" + formatAmount(loyaltyPointsDiscountAmount, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator)));
                }

                if (taxAmount > 0) {
                    String taxStr = formatAmount(taxAmount, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator);
                    // Whole rates drop decimals and fractional ones keep two: 10.0 → "10", 7.5 →
                    // "7.50".
                    String taxPctStr = taxPercentage % 1 == 0 ? String.format(Locale.US, "%.0f", taxPercentage) : String.format(Locale.US, "%.2f", taxPercentage);
                    // Only the exact string "Inclusive" gives "Tax Incl."; any other mode,
                    // including a different case, prints "Tax Excl.".
                    String taxLabel = "Inclusive".equals(taxMode) ? ("Tax Incl. (" + taxPctStr) + "%):" : ("Tax Excl. (" + taxPctStr) + "%):";
                    printer.printText(formatLeftRight(taxLabel, taxStr));
                }

                printer.printText("");
                // Style is reset to normal size and bold before TOTAL, and back to normal after
                // it, so the following lines print plain.
                printer.setTextDoubleWidth(false);
                printer.setTextDoubleHeight(false);
                printer.setTextBold(true);
                printer.setAlignment(1);
                printer.printText("TOTAL: " + formatAmount(totalAmount, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator) + "\n");
                printer.setTextDoubleWidth(false);
                printer.setTextDoubleHeight(false);
                printer.setTextBold(false);
                printer.setAlignment(0);
                printer.printText("");

                // Payment details depend on an exact, case-sensitive match of the method name.
                if ("Cash".equals(paymentMethod)) {
                    if (cashReceived != null) {
                        printer.printText(formatLeftRight("Cash Received:", formatAmount(cashReceived, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator)));
                    }
                    if (cashChange != null) {
                        // Negative change is shown as 0, e.g. -1.25 prints as the zero amount.
                        double displayChange = cashChange >= 0 ? cashChange : 0.0;
                        printer.printText(formatLeftRight("Change Return:", formatAmount(displayChange, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator)));
                    }
                } else if ("Card".equals(paymentMethod)) {
                    if (cardName.length() > 0) printer.printText("Cardholder: " + cardName + "\n");
                    // Only the supplied suffix is printed, behind a fixed mask.
                    if (cardSuffix.length() > 0) printer.printText("Card No.  : **** **** **** " + cardSuffix + "\n");
                    if (approvalCode.length() > 0) printer.printText("Approval  : " + approvalCode + "\n");
                } else if ("".equals(paymentMethod)) {
                    if (qrRef.length() > 0) printer.printText("" + qrRef + "\n");
                } else if ("MembershipCard".equals(paymentMethod) || "Member Card".equals(paymentMethod) || args.get("membershipCardNumber") != null) {
                    String cardNumberStr = args.get("membershipCardNumber") instanceof String ? (String) args.get("membershipCardNumber") : null;
                    String cardNumber = cardNumberStr != null ? cardNumberStr : "";
                    Double oldBalance = args.get("membershipOldBalance") instanceof Number ? ((Number) args.get("membershipOldBalance")).doubleValue() : null;
                    Double paidAmount = args.get("membershipPaidAmount") instanceof Number ? ((Number) args.get("membershipPaidAmount")).doubleValue() : null;
                    Double newBalance = args.get("membershipBalance") instanceof Number ? ((Number) args.get("membershipBalance")).doubleValue() : null;

                    if (cardNumber.length() > 0) printer.printText("Card Number: " + cardNumber + "\n");
                    if (oldBalance != null) printer.printText(formatLeftRight("Old Balance:", formatAmount(oldBalance, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator)));
                    if (paidAmount != null) printer.printText(formatLeftRight("Paid Amount:", formatAmount(paidAmount, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator)));
                    if (newBalance != null) {
                        String balanceStr = formatAmount(newBalance, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator);
                        printer.setTextBold(true);
                        printer.printText(formatLeftRight("Balance:", balanceStr));
                        printer.setTextBold(false);
                    }
                }

                // The customer block prints if any of name, phone, earned points or redeemed
                // points is present.
                if (customerName.length() > 0 || customerPhone.length() > 0 || loyaltyPointsEarned > 0 || loyaltyPointsRedeemed > 0) {
                    printer.printText("");
                    if (customerName.length() > 0) printer.printText("Customer: " + customerName + "\n");
                    if (customerPhone.length() > 0) printer.printText("Phone   : " + customerPhone + "\n");
                    if (loyaltyPointsRedeemed > 0) {
                        printer.printText(formatLeftRight("Pts Redeemed:", loyaltyPointsRedeemed + " (" + formatAmount(loyaltyPointsDiscountAmount, currencySymbol, currencyPosition, currencyDecimalPlaces, currencyThousandSeparator, currencyDecimalSeparator) + ")"));
                    }
                    if (loyaltyPointsEarned > 0) {
                        printer.setTextBold(true);
                        printer.printText(formatLeftRight("Pts Earned:", "+" + loyaltyPointsEarned + ""));
                        printer.setTextBold(false);
                    }
                }

                printer.printText("");
                printer.setAlignment(1);
                String receiptFooterStr = args.get("receiptFooter") instanceof String ? (String) args.get("receiptFooter") : null;
                String receiptFooter = receiptFooterStr != null ? receiptFooterStr : "";
                // A custom footer replaces both default thank-you lines.
                if (receiptFooter.length() > 0) {
                    for (String footerLine : receiptFooter.split("\n", -1)) printer.printText(footerLine + "\n");
                } else {
                    printer.printText("Thank you for your business!\n");
                    printer.printText("Please come again.\n");
                }
                // The closing line is printed for every receipt, with a footer or without one, and
                // ends with the paper feed.
                printer.printText("Powered By: NORTHWIND SYSTEM\n\n\n\n");
            } else {
                // Bottom spacing for ticket
                printer.printText("\n\n\n\n");
            }

            // Receipts call printEpson twice with an empty array, tickets once.
            if (!isTicket) {
                printer.printEpson(new byte[]{});
            }
            printer.printEpson(new byte[]{});
            printer.endWork();
            return true;
        } catch (Exception e) {
            // Errors from the printer proxy or bad arguments are logged and reported as false;
            // nothing is printed about the failure.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Turns a timestamp string into "yyyy-MM-dd hh:mm a" (12-hour clock with AM/PM) in one fixed
     * zone, and returns null when parsing fails. Text that already contains AM or PM is returned
     * trimmed and unchanged. Values without Z or an offset are read as UTC.
     */
    public static String formatIsoDateTime(String iso) {
        try {
            String cleanIso = iso.trim();
            // The AM/PM test looks anywhere in the string and is case-sensitive, so only such
            // already-formatted values skip parsing.
            if (!cleanIso.contains("AM") && !cleanIso.contains("PM")) {
                String normalized;
                if (!cleanIso.contains("Z")) {
                    // Detects a trailing offset of the form +hh:mm or -hh:mm.
                    boolean hasOffset = Pattern.compile("[+-]\\d{2}:\\d{2}$")
                            .matcher(cleanIso).find();
                    if (!hasOffset) {
                        if (cleanIso.contains(" ") || cleanIso.contains("T")) {
                            // A local date-time without zone is marked UTC: a space between date
                            // and time becomes T and Z is appended.
                            normalized = cleanIso.replace(" ", "T") + "Z";
                        } else {
                            // A date-only value becomes midnight UTC of that date.
                            normalized = cleanIso + "T00:00:00Z";
                        }
                    } else {
                        // Values with an offset or Z only have spaces changed to T and keep their
                        // own zone marker.
                        normalized = cleanIso.replace(" ", "T");
                    }
                } else {
                    normalized = cleanIso.replace(" ", "T");
                }

                // java.time exists only from API 26, so older devices use the SimpleDateFormat
                // path below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Instant.parse reads the normalized text as an instant and atZone shifts it
                    // into the fixed zone before formatting; text it cannot read throws and makes
                    // the method return null.
                    ZonedDateTime dateTime = Instant.parse(normalized).atZone(ZoneId.of("Asia/Phnom_Penh"));
                    return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm a", Locale.US));
                }
                // DateFormat.parse reads from the start and ignores trailing text, so the appended
                // Z does not stop parsing; the parsed fields are taken as UTC.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                // A value without seconds does not match the pattern and throws, which returns
                // null.
                Date date = formatter.parse(normalized);
                if (date == null) return null;
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US);
                outputFormat.setTimeZone(TimeZone.getTimeZone("Asia/Phnom_Penh"));
                cleanIso = outputFormat.format(date);
            }
            // Returns the trimmed input for AM/PM text, or the converted string on API below 26.
            return cleanIso;
        } catch (Exception e) {
            // Any parse failure returns null so the caller can use its own fallback.
            return null;
        }
    }

    /**
     * Renders an amount with fixed decimals, a chosen grouping separator, decimal separator and
     * symbol position; the rounding comes from String.format.
     */
    public static String formatAmount(double amount, String symbol, String position,
                                      int decimalPlaces, String thousandSep, String decimalSep) {
        // Locale.US makes the format output always use "." and no grouping, so the split below can
        // rely on it; 1234567.891 with 2 places gives "1234567.89".
        String rounded = String.format(Locale.US, "%." + decimalPlaces + "f", amount);
        // Split into integer and frac parts
        String[] doubleParts = rounded.split("\\.", -1);
        String intPart = doubleParts[0];
        String fracPart = doubleParts.length > 1 ? doubleParts[1] : "";
        // Handle negative
        boolean negative = intPart.startsWith("-");
        // The sign is removed before grouping so a separator never lands after the minus sign;
        // "-123" would otherwise become "-,123".
        if (negative) intPart = intPart.substring(1);
        // Add thousands separator to integer part
        String formattedInt;
        // "None" or an empty separator turns grouping off.
        if (!thousandSep.equals("None") && thousandSep.length() > 0) {
            StringBuilder sb = new StringBuilder();
            int len = intPart.length();
            for (int i = 0; i < len; i++) {
                sb.append(intPart.charAt(i));
                int remaining = len - i - 1;
                // A separator is added after every digit that has a positive multiple of 3 digits
                // after it: "1234567" becomes "1,234,567".
                if (remaining > 0 && remaining % 3 == 0) {
                    sb.append(thousandSep);
                }
            }
            formattedInt = sb.toString();
        } else {
            formattedInt = intPart;
        }
        // With 0 decimal places, "%.0f" yields no fraction and the decimal separator is left out,
        // so 1234.5 gives "1,234" or "1,235" depending on rounding.
        if (negative) formattedInt = "-" + formattedInt;
        // Build final number string
        String numStr = (decimalPlaces > 0 && fracPart.length() > 0)
                ? formattedInt + decimalSep + fracPart
                : formattedInt;
        // Suffix position ignores case and puts a space before the symbol, e.g. "1,234.50 $"; any
        // other value prefixes the symbol with no space.
        if (position.equalsIgnoreCase("suffix")) {
            return numStr + " " + symbol;
        }
        return symbol + numStr;
    }

    /**
     * Rounds to two decimals, then strips trailing zeros: 2.50 → "2.5", 3.00 → "3", 10.00 → "10".
     */
    public static final String formatQuantity(double v) {
        String s = String.format(Locale.US, "%.2f", v);
        // Strip trailing zeros and a dangling decimal point
        while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) {
            // The loop stops once the point is gone, so zeros in the integer part such as the 0 in
            // "10" are kept.
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Pads between the two texts to fill a 32-character line, e.g. "Subtotal:" (9) and "$12.50"
     * (6) get 17 spaces.
     */
    public static String formatLeftRight(String left, String right) {
        int totalWidth = 32;
        int spaces = totalWidth - left.length() - right.length();
        // When the texts together fill or exceed 32 characters, a single space is used and the
        // line runs longer than 32.
        String padding = spaces > 0 ? StringsKt.repeat(" ", spaces) : " ";
        return left + padding + right + "\n";
    }

    /**
     * Same computation as formatLeftRight; the membership layout uses this one and the order
     * layout the other.
     */
    public static String formatLeftRightLine(String left, String right) {
        int totalWidth = 32;
        int spaces = totalWidth - left.length() - right.length();
        String padding = spaces > 0 ? StringsKt.repeat(" ", spaces) : " ";
        return left + padding + right + "\n";
    }
}
