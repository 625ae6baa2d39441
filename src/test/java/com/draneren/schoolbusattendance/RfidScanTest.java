package com.draneren.schoolbusattendance;

import android.widget.EditText;
import android.widget.TextView;

import com.draneren.schoolbusattendance.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.draneren.schoolbusattendance.QrScanTest.posted;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class RfidScanTest {

    @Before
    public void startStub() {
        QrScanTest.setUpScanning();
    }

    /** Menu RFID: 1001's card shows the student and IN posts as a scan does; an unknown card opens Alert_Wrong_RFID. */
    @Test
    public void knownCardPostsAndUnknownCardIsRefused() {
        Main_Menu_Activity menu = Session.cachedMenu("G1");
        menu.findViewById(R.id.btn_rfid).performClick();
        QR_Activity_RFID rfid = Screens.next(menu, QR_Activity_RFID.class);
        QrScanTest.choose(Screens.next(rfid, Alert_Always_Qr.class), R.id.radio_normal, rfid);

        type(rfid, "0001234567");
        assertTrue(((TextView) rfid.findViewById(R.id.qr_text)).getText().toString().contains("Amal Perera"));
        rfid.findViewById(R.id.btnIn).performClick();
        Wait.until("the record and the SMS", () -> posted("1001", "IN") && StubServer.state().sms.size() == 2);

        type(rfid, "0009999999");
        Alert_Wrong_RFID wrong = Screens.next(rfid, Alert_Wrong_RFID.class);
        assertTrue(((TextView) wrong.findViewById(R.id.txtMessage)).getText().toString().contains("0009999999"));
        wrong.findViewById(R.id.btnOkay).performClick();
        Screens.result(wrong, rfid);
        Screens.next(rfid, QR_Activity_RFID.class);
    }

    /** The QR and barcode scanners' NFC buttons hand the RFID screen every session extra, "g_type" too. */
    @Test
    public void scannersNfcButtonsForwardTheGuardianType() {
        Main_Menu_Activity menu = Session.cachedMenu("G1");
        QR_Activity qr = QrScanTest.openQr(menu);
        qr.findViewById(R.id.btnNFC).performClick();
        assertTrue(Screens.next(qr, QR_Activity_RFID.class).getIntent().hasExtra("g_type"));

        menu.findViewById(R.id.btn_barcode).performClick();
        QR_Activity_Barcode barcode = Screens.next(menu, QR_Activity_Barcode.class);
        barcode.findViewById(R.id.btnNFC).performClick();
        assertTrue(Screens.next(barcode, QR_Activity_RFID.class).getIntent().hasExtra("g_type"));
    }

    /** A keyboard-wedge reader types the card number into the field, one character at a time. */
    static void type(QR_Activity_RFID screen, String card) {
        EditText field = screen.findViewById(R.id.readRFID);
        for (char c : card.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }
}
