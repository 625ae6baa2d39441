package com.draneren.schoolbusattendance;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background side of location sharing. Logout_Activity starts it with command "off", which stops
 * it.
 */
public class Share_Location_Data_Service extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("off".equals(intent.getStringExtra("command"))) {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
