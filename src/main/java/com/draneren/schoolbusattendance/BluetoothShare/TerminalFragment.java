package com.draneren.schoolbusattendance.BluetoothShare;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draneren.schoolbusattendance.R;

/**
 * Serial terminal for the device whose address MainActivityBluetooth passes as "device". It
 * connects through SerialSocket, shows the connection status and each line the device sends, and
 * sends what the user types. SerialSocket calls the listener on its worker thread, so every
 * callback is handed to the main thread before it touches a view.
 */
public class TerminalFragment extends Fragment implements SerialListener {

    View rootView;
    TextView terminalStatus, terminalReceived;
    EditText terminalText;
    Button btnSend;

    SerialSocket socket = new SerialSocket();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Characters of the line still arriving; a CR or LF ends it.
     */
    StringBuilder line = new StringBuilder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_terminal, container, false);
        terminalStatus = (TextView) rootView.findViewById(R.id.terminalStatus);
        terminalReceived = (TextView) rootView.findViewById(R.id.terminalReceived);
        terminalText = (EditText) rootView.findViewById(R.id.terminalText);
        btnSend = (Button) rootView.findViewById(R.id.btnSend);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    socket.write((terminalText.getText().toString() + "\r\n").getBytes());
                    terminalText.setText("");
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Not connected", Toast.LENGTH_SHORT).show();
                }
            }
        });

        terminalStatus.setText("Connecting...");
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getArguments().getString("device"));
            // The receiver SerialSocket registers lives as long as the application context.
            socket.connect(getContext().getApplicationContext(), this, device);
        } catch (Exception e) {
            onSerialConnectError(e);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        socket.disconnect();
        super.onDestroy();
    }

    @Override
    public void onSerialConnect() {
        showStatus("Connected");
    }

    @Override
    public void onSerialConnectError(Exception e) {
        showStatus("Connection failed: " + e.getMessage());
    }

    @Override
    public void onSerialRead(final byte[] data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (char c : new String(data).toCharArray()) {
                    if (c != '\r' && c != '\n') {
                        line.append(c);
                    } else if (line.length() > 0) {
                        terminalReceived.append(line + "\n");
                        line.setLength(0);
                    }
                }
            }
        });
    }

    @Override
    public void onSerialIoError(Exception e) {
        showStatus("Connection lost");
    }

    void showStatus(final String status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                terminalStatus.setText(status);
            }
        });
    }
}
