/*
 * Exercises the Bluetooth reader screen end to end using Robolectric's Bluetooth shadows. The
 * first test bonds one device and starts with the radio off. It walks the enable prompt, the
 * pairing list and the confirm screen, then checks that the address is saved and the terminal
 * fragment connects. It also checks that the fragment survives a home-and-back cycle, splits input
 * into lines, sends text with CR LF, reports a lost connection and drops its disconnect receiver
 * on destroy. The second test checks that leaving the pairing list without a choice closes the
 * screen.
 */
package com.draneren.schoolbusattendance.BluetoothShare;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draneren.schoolbusattendance.AppTestRunner;
import com.draneren.schoolbusattendance.R;
import com.draneren.schoolbusattendance.Screens;
import com.draneren.schoolbusattendance.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MainActivityBluetoothTest {

    /** Main menu's Bluetooth button, first visit with the radio off: turn it on, pick and remember a bonded reader, then talk to it. */
    @Test
    public void firstVisitPicksABondedDeviceAndTheTerminalTalksToIt() throws Exception {
        // Only bonded devices are set on the adapter, so the pairing list must show exactly this
        // one reader.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(reader).setName("RFID Reader");
        shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
        shadowOf(adapter).setEnabled(false);

        ActivityController<MainActivityBluetooth> controller = Robolectric.buildActivity(MainActivityBluetooth.class, intent()).setup();
        MainActivityBluetooth main = controller.get();

        // onStart asks for a device (most recent), onCreate asked to turn Bluetooth on
        PairDevices pair = Screens.next(main, PairDevices.class);
        MenuAlertActivity alert = Screens.next(main, MenuAlertActivity.class);
        // btnOn must start ACTION_REQUEST_ENABLE for a result and finish the alert. The test
        // switches the radio on only afterwards.
        alert.findViewById(R.id.btnOn).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(alert).getNextStartedActivityForResult().intent.getAction());
        assertTrue(alert.isFinishing());
        shadowOf(adapter).setEnabled(true);

        ListView list = pair.findViewById(R.id.kListDevices);
        assertEquals(1, list.getAdapter().getCount());
        // performItemClick needs a row view; getView with a null convertView builds one.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ConfirmDeviceActivity confirm = Screens.next(pair, ConfirmDeviceActivity.class);
        assertEquals("RFID Reader", ((TextView) confirm.findViewById(R.id.bDeviceName)).getText().toString());
        confirm.findViewById(R.id.btnOk).performClick();
        // The address is stored under blue_key in blue_device as soon as OK is pressed, before any
        // result reaches the pairing list.
        assertEquals("00:11:22:33:44:55", main.getSharedPreferences("blue_device", Context.MODE_PRIVATE).getString("blue_key", ""));
        // Screens.result delivers confirm's result to pair, which finishes. Pair's own result then
        // goes to main.
        Screens.result(confirm, pair);
        assertTrue(pair.isFinishing());
        Screens.result(pair, main);

        // The fragment is added after the result arrives and may appear later on the main looper,
        // hence the wait.
        Wait.until("the terminal", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment) != null);
        TerminalFragment terminal = (TerminalFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The password extra from intent reaches the fragment through its arguments.
        assertEquals("pass1234", terminal.getArguments().getString("password"));
        TextView status = main.findViewById(R.id.terminalStatus);
        Wait.until("the connection", () -> "Connected".equals(status.getText().toString()));
        // home and back: the running terminal stays
        controller.pause().stop().restart().resume();
        // Idling the main looper runs whatever the restart posted, before the fragment's identity
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame proves the restart did not replace the running fragment with a new one.
        assertSame(terminal, main.getSupportFragmentManager().findFragmentById(R.id.fragment));

        // the SPP socket SerialSocket opened on the reader
        ShadowBluetoothSocket socket = shadowOf(reader.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // The second line arrives split across two writes, so the terminal must hold the partial
        // 0001 until its CR LF comes.
        socket.getInputStreamFeeder().write("0001234567\r\n0001".getBytes());
        socket.getInputStreamFeeder().write("234568\r\n".getBytes());
        TextView received = main.findViewById(R.id.terminalReceived);
        // Example: 0001234567 CR LF 0001, then 234568 CR LF, shows as two lines, each ending in a
        // single newline.
        Wait.until("two lines", () -> "0001234567\n0001234568\n".equals(received.getText().toString()));

        ((EditText) main.findViewById(R.id.terminalText)).setText("PING");
        main.findViewById(R.id.btnSend).performClick();
        InputStream sent = socket.getOutputStreamSink();
        // available returns the bytes written so far, so one read takes all of them.
        byte[] bytes = new byte[sent.available()];
        sent.read(bytes);
        // Send appends CR LF to the typed text, giving PING followed by CR LF in ASCII.
        assertEquals("PING\r\n", new String(bytes, StandardCharsets.US_ASCII));

        // Closing the feeder ends the input stream, which the terminal must report as a lost
        // connection.
        socket.getInputStreamFeeder().close();
        Wait.until("the loss", () -> "Connection lost".equals(status.getText().toString()));
        main.findViewById(R.id.btnSend).performClick();
        // After the loss, Send shows this toast instead of writing.
        assertEquals("Not connected", ShadowToast.getTextOfLatestToast());

        controller.destroy();
        // After destroy, no registered receiver may still listen for INTENT_ACTION_DISCONNECT.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction(Constants.INTENT_ACTION_DISCONNECT));
        }
    }

    /** Backing out of the pairing list, which onStart has meanwhile opened again, closes the Bluetooth screen. */
    @Test
    public void backingOutOfPairingClosesTheScreen() {
        // The radio is on from the start, so no enable prompt is queued.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivityBluetooth> controller = Robolectric.buildActivity(MainActivityBluetooth.class, intent()).setup();
        // The restart makes onStart open the pairing list again.
        controller.pause().stop().restart().resume();
        // A PairDevices that returns without a choice delivers its result to the main screen,
        // which must then finish.
        Screens.result(Robolectric.buildActivity(PairDevices.class).setup().get(), controller.get());
        assertTrue(controller.get().isFinishing());
    }

    /**
     * The extras a menu launch carries, all as strings. The password here is the one the first
     * test expects in the fragment's arguments.
     */
    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivityBluetooth.class)
                .putExtra("user_name", "keeper1").putExtra("email", "keeper@schoolbus.example")
                .putExtra("token", "token-a").putExtra("password", "pass1234")
                .putExtra("bus_number", "Main Gate").putExtra("bus_serial", "").putExtra("gate_id", "G1")
                .putExtra("on_due_1", "1").putExtra("on_due_1_limit", "5").putExtra("on_due_2", "2")
                .putExtra("on_due_2_limit", "15").putExtra("on_due_3", "3").putExtra("on_due_3_limit", "30")
                .putExtra("category", "0").putExtra("button_condition", "0").putExtra("text_user", "")
                .putExtra("ins_code", "I1").putExtra("sms_code", "1").putExtra("notification_code", "0")
                .putExtra("public", "1").putExtra("g_type", "1");
    }
}
