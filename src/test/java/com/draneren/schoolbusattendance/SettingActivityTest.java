/*
 * Walks the settings screen through its three choice screens, each opened by a button and returned
 * to settings through Screens.result, and checks what each choice writes to shared preferences.
 * The SMS switch writes to NOTIFICATION_SMS, the QR choice to qr, and the location choice to
 * share_location. The qr and share_location files both use the key sp_share_location_run.
 */
package com.draneren.schoolbusattendance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RadioButton;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class SettingActivityTest {

    /** The menu's settings button: each once-asked choice can be made again and is saved where it is read. */
    @Test
    public void settingsReopenTheNotificationAndOpeningChoices() {
        // Only the token extra is supplied.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Setting_Activity.class).putExtra("token", "token-a");
        Setting_Activity settings = Robolectric.buildActivity(Setting_Activity.class, intent).setup().get();

        settings.findViewById(R.id.btn_sms_notification).performClick();
        Enable_SMS_Notification notification = Screens.next(settings, Enable_SMS_Notification.class);
        ((Switch) notification.findViewById(R.id.switch_enable_sms)).setChecked(true);
        notification.findViewById(R.id.btn_confirm_selection).performClick();
        // With the switch on and the choice confirmed, the result leaves SMS as "1" and NOT as
        // "0".
        Screens.result(notification, settings);
        SharedPreferences sms = settings.getSharedPreferences("NOTIFICATION_SMS", Context.MODE_PRIVATE);
        assertEquals("1", sms.getString("SMS", ""));
        assertEquals("0", sms.getString("NOT", ""));

        settings.findViewById(R.id.btn_qr_opinion).performClick();
        Alert_Always_Qr qr = Screens.next(settings, Alert_Always_Qr.class);
        ((RadioButton) qr.findViewById(R.id.radio_advanced)).setChecked(true);
        // Choosing advanced and returning stores "advanced" in the qr file.
        Screens.result(qr, settings);
        assertEquals("advanced", settings.getSharedPreferences("qr", Context.MODE_PRIVATE).getString("sp_share_location_run", ""));

        settings.findViewById(R.id.btn_location_opinion).performClick();
        Alert_Always_Location location = Screens.next(settings, Alert_Always_Location.class);
        ((RadioButton) location.findViewById(R.id.radio_normal)).setChecked(true);
        // Choosing normal and returning stores "normal" in the share_location file.
        Screens.result(location, settings);
        assertEquals("normal", settings.getSharedPreferences("share_location", Context.MODE_PRIVATE).getString("sp_share_location_run", ""));
    }
}
