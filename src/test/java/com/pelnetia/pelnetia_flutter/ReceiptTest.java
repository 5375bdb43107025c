/*
 * Renders receipts through printReceiptMap and checks the printed text line by line. It covers
 * sale receipts with item and order discounts, loyalty points, tax and cash, order passes with a
 * QR code, and membership top-up and registration slips. It also covers order tickets, bills, and
 * card and member-card payments. Separate tests cover the static formatters for amounts,
 * quantities and dates, and the error answers.
 */
package com.pelnetia.pelnetia_flutter;

import static com.pelnetia.pelnetia_flutter.Host.map;
import static com.pelnetia.pelnetia_flutter.MainActivity.formatAmount;
import static com.pelnetia.pelnetia_flutter.MainActivity.formatIsoDateTime;
import static com.pelnetia.pelnetia_flutter.MainActivity.formatQuantity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {

    private Host host;

    @Before
    public void launch() {
        host = new Host();
    }

    /**
     * Every printed variant goes through here: the call must succeed, and then the text the
     * printer received is read back.
     */
    private String print(Map<String, Object> receipt) {
        assertEquals(true, host.call("printReceiptMap", receipt).value);
        return host.printer.take();
    }

    @Test
    public void saleReceiptPrintsEveryValueGiven() {
        // Line totals are quantity times unit price, 2 x 3.50 = 7.00 and 1.5 x 4.00 = 6.00, and
        // 12.5% of 6.00 gives the 0.75 item discount.
        List<Object> items = Arrays.asList(
                map("name", "Iced Latte", "qty", 2, "unitPrice", 3.5, "modifiers", List.of("Oat milk"), "comment", "less ice"),
                map("name", "Croissant", "qty", 1.5, "unitPrice", 4.0, "discountType", "Percentage", "discountValue", 12.5));
        // The figures agree: subtotal 13.00, less 10% or 1.30, less 0.50 for redeemed points, plus
        // 10% tax on 11.20 = 1.12, gives 12.32, and 20 in cash leaves 7.68.
        String slip = print(map("storeName", "Cafe Lumen", "orderNumber", "INV-42", "orderDate", "2026-12-16T03:15:00Z",
                "paymentMethod", "Cash", "serviceType", "Dine-in", "cashierId", "Dara", "receiptItems", items,
                "subTotal", 13.0, "discountAmount", 1.3, "discountType", "Percentage", "discountValue", 10,
                "loyaltyPointsRedeemed", 50, "loyaltyPointsDiscountAmount", 0.5, "loyaltyPointsEarned", 12,
                "taxAmount", 1.12, "taxPercentage", 10, "totalAmount", 12.32, "cashReceived", 20, "cashChange", 7.68,
                "currencySymbol", "KHR", "currencyPosition", "Suffix", "customerName", "Sokha"));
        // Labels are padded to fixed columns, so each expected line includes its exact spacing.
        // Suffix puts KHR after the amount, the order discount value 10 prints as 10.0%, and the
        // tax percentage 10 prints as 10%.
        for (String line : new String[]{"RECEIPT", "Order : INV-42", "Date  : 2026-12-16 10:15 AM", "Pay   : Cash",
                "Cashier: Dara", "  2 x 3.50 KHR          7.00 KHR", "  + Oat milk", "  Note: less ice",
                "  1.5 x 4.00 KHR        6.00 KHR", "  Discount (12.5%):    -0.75 KHR", "Subtotal:              13.00 KHR",
                "Discount (10.0%):      -1.30 KHR", "Redeem (50 pts):       -0.50 KHR", "Tax Excl. (10%):        1.12 KHR",
                "TOTAL: 12.32 KHR", "Cash Received:         20.00 KHR", "Change Return:          7.68 KHR",
                "Customer: Sokha", "Pts Redeemed:      50 (0.50 KHR)", "Pts Earned:                  +12",
                "Thank you for your business!"}) {
            // Matching with the trailing newline makes each line complete, not a prefix of a
            // longer one.
            assertTrue(line + " in\n" + slip, slip.contains(line + "\n"));
        }
    }

    @Test
    public void formatAmountPlacesSymbolSeparatorsAndSign() {
        // 1234567.891 rounds to two decimals and gets comma grouping and a dot decimal point.
        assertEquals("$1,234,567.89", formatAmount(1234567.891, "$", "Prefix", 2, ",", "."));
        // The separators can be swapped, giving 1.234,50.
        assertEquals("1.234,50 EUR", formatAmount(1234.5, "EUR", "Suffix", 2, ".", ","));
        // None as the grouping separator drops grouping.
        assertEquals("$1234.50", formatAmount(1234.5, "$", "Prefix", 2, "None", "."));
        // The minus sign goes after a prefix symbol.
        assertEquals("$-1,234.50", formatAmount(-1234.5, "$", "Prefix", 2, ",", "."));
        // The position is matched ignoring case, and 0 decimals rounds 12345.6 up to 12,346.
        assertEquals("12,346 KHR", formatAmount(12345.6, "KHR", "suffix", 0, ",", "."));
    }

    @Test
    public void formatQuantityDropsTrailingZerosOnly() {
        // Only trailing zeros go, so 10 keeps its zero before the point.
        assertEquals("1.5", formatQuantity(1.5));
        assertEquals("2", formatQuantity(2));
        assertEquals("10", formatQuantity(10));
    }

    @Test
    public void formatIsoDateTimeShowsUtcTimesInTheShopsZone() {
        // A UTC time of 03:15 shows as 10:15 AM, seven hours later, and the same instant written
        // with +07:00 shows the same.
        assertEquals("2026-12-16 10:15 AM", formatIsoDateTime("2026-12-16T03:15:00Z"));
        // A space instead of T is read as UTC too.
        assertEquals("2026-12-16 10:15 AM", formatIsoDateTime("2026-12-16 03:15:00"));
        assertEquals("2026-12-16 10:15 AM", formatIsoDateTime("2026-12-16T10:15:00+07:00"));
        // A bare date is taken as UTC midnight, so it shows 07:00 AM.
        assertEquals("2026-12-16 07:00 AM", formatIsoDateTime("2026-12-16"));
        // A value already in the output form passes through.
        assertEquals("2026-12-16 09:30 PM", formatIsoDateTime("2026-12-16 09:30 PM"));
        // Text that cannot be read gives null.
        assertNull(formatIsoDateTime("yesterday"));
        // a date it can't read falls back to its date and time apart at T
        String slip = print(map("orderDate", "2026-12-16T03:15", "paymentMethod", "Cash"));
        assertTrue(slip, slip.contains("Date  : 2026-12-16 03:15\n"));
    }

    @Test
    public void orderPassPrintsItsQrCodeAndNoPrices() {
        // An order pass prints its QR payload, code and invoice, with no prices.
        String slip = print(map("paymentMethod", "ORDER PASS", "storeName", "Cafe Lumen", "passCode", "7Q2K",
                "rawUrl", "https://order.example/p/7Q2K", "orderNumber", "INV-43"));
        assertTrue(slip, slip.contains("ORDER PASS\n\nScan QR code below to self-order\n\n"
                + "[QR code: https://order.example/p/7Q2K]\n\nCode: 7Q2K\nInv: INV-43\n"));
    }

    @Test
    public void membershipSlipsForTopUpAndRegistration() {
        // Top-up amounts get the default $ prefix and two decimals, and both the previous and
        // current balances appear.
        String topUp = print(map("isMembershipActivity", true, "membershipActivityType", "TopUp", "cardNumber", "M-001",
                "customerName", "Sokha", "amount", 25, "paymentMethod", "Cash", "balanceBefore", 5, "balanceAfter", 30,
                "referenceNo", "R-9", "orderDate", "2026-12-16T03:15:00Z"));
        for (String line : new String[]{"MEMBERSHIP CARD", "TOPUP", "Date  : 2026-12-16 10:15 AM", "Card  : M-001",
                "Holder: Sokha", "Top-Up Amount:            $25.00", "Pay Method:                 Cash",
                "Ref No: R-9", "Previous Balance:          $5.00", "Current Balance:          $30.00"}) {
            assertTrue(line + " in\n" + topUp, topUp.contains(line + "\n"));
        }
        // Registration shows the fee, the notes and a single card balance, but no previous
        // balance.
        String registration = print(map("isMembershipActivity", true, "membershipActivityType", "Registration",
                "amount", 10, "paymentMethod", "Card", "balanceAfter", 0, "notes", "welcome", "receiptFooter", "See you"));
        for (String line : new String[]{"Reg Fee Paid:             $10.00", "Notes : welcome",
                "Card Balance:              $0.00", "See you"}) {
            assertTrue(line + " in\n" + registration, registration.contains(line + "\n"));
        }
        assertFalse(registration.contains("Previous Balance"));
    }

    @Test
    public void orderTicketShowsQuantitiesWithoutPrices() {
        // A ticket prints the quantity with its deduct unit, 0.5 kg, and leaves out prices,
        // payment and total.
        String ticket = print(map("isTicket", true, "serviceType", "Dine-in", "orderNumber", "INV-44",
                "paymentMethod", "Cash", "receiptItems", List.of(map("name", "Rice", "qty", 0.5, "unitPrice", 9.0,
                        "itemDeductUnit", "kg"))));
        assertTrue(ticket, ticket.contains("ORDER TICKET\nDine-in\n"));
        assertTrue(ticket, ticket.contains("Rice\n  QTY: 0.5 kg\n"));
        assertFalse(ticket, ticket.contains("$") || ticket.contains("Pay   :") || ticket.contains("TOTAL"));
    }

    @Test
    public void billCardMemberCardInclusiveTaxAndFooter() {
        // Inclusive tax is labelled Tax Incl.; 0.73 is the 10% share already inside 8, since 8 x
        // 10 / 110 is about 0.727.
        String bill = print(map("paymentMethod", "UNPAID BILL", "totalAmount", 8, "taxAmount", 0.73,
                "taxPercentage", 10, "taxMode", "Inclusive", "receiptFooter", "Wifi: lumen\nSee you"));
        assertTrue(bill, bill.contains("UNPAID BILL\n"));
        assertTrue(bill, bill.contains("Tax Incl. (10%):           $0.73\n"));
        // The footer is printed with its own line breaks, and this bill has no thank-you line.
        assertTrue(bill, bill.contains("Wifi: lumen\nSee you\n"));
        assertFalse(bill, bill.contains("Thank you"));

        // A card payment shows the holder, the card number masked down to its last four digits,
        // and the approval code; a fractional tax rate keeps its decimals, as in 7.25%.
        String card = print(map("paymentMethod", "Card", "cardName", "S. Chan", "cardSuffix", "4242",
                "approvalCode", "A1B2", "taxAmount", 0.9, "taxPercentage", 7.25));
        assertTrue(card, card.contains("Cardholder: S. Chan\nCard No.  : **** **** **** 4242\nApproval  : A1B2\n"));
        assertTrue(card, card.contains("Tax Excl. (7.25%):         $0.90\n"));

        // Member card: an old balance of 30 less 8 paid leaves 22.
        String member = print(map("paymentMethod", "Member Card", "membershipCardNumber", "M-001",
                "membershipOldBalance", 30, "membershipPaidAmount", 8, "membershipBalance", 22));
        assertTrue(member, member.contains("Card Number: M-001\nOld Balance:              $30.00\n"
                + "Paid Amount:               $8.00\nBalance:                  $22.00\n"));
    }

    @Test
    public void printErrorWithoutPrinterAndInvalidArgumentWithoutMap() {
        // Arguments that are not a map are refused, and with a map but no printer the call fails
        // as PRINT_ERROR.
        assertEquals("INVALID_ARGUMENT", host.call("printReceiptMap", "not a map").code);
        host.activity.serviceConnection.onServiceDisconnected(Host.PRINTER_SERVICE);
        assertEquals("PRINT_ERROR", host.call("printReceiptMap", map("paymentMethod", "Cash")).code);
    }
}
