/*
 * Checks that Background_Task sends an attendance_log request whose twenty values the stub server
 * stores under the expected field names. The stub is started before the test. The test then waits
 * for the stored record count to grow by one and compares the newest record with the arguments,
 * field by field.
 */
package com.draneren.schoolbusattendance;

import com.draneren.schoolbusattendance.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static com.draneren.schoolbusattendance.QrScanTest.last;
import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class BackgroundTaskTest {

    @Before
    public void startStub() {
        StubServer.start();
    }

    /** attendance_log with the 20 values in QR_Activity's order: the stub stores each under its field. */
    @Test
    public void attendanceLogStoresTheTwentyValues() {
        // fields[i] pairs with args[i + 1], because args[0] is the route name, attendance_log.
        String[] fields = {"user_name", "student_name", "student_id", "type", "device_name", "device_id", "device_ip",
                "timestamp", "date", "location", "latitude", "longitude", "vehicle_gate", "time", "category", "service",
                "on_due", "institute", "text_user", "term"};
        String[] args = {"attendance_log", "keeper1", "Amal Perera", "1001", "IN", "tab", "imei-7", "10.0.0.5",
                "1700000000", "2023-11-14", "{\"latitude\":6.9271}", "6.9271", "79.8612", "G3", "07:30:00", "G", "SV1",
                "1", "I1", "keeper-sms", "T1"};
        // The count is taken first because one stub instance serves every test. Only a new record,
        // not an earlier test's, satisfies the wait.
        int before = StubServer.state().attendance.size();
        new Background_Task(RuntimeEnvironment.getApplication()).execute(args);
        // execute runs in the background, so the record appears some time later, hence the polling
        // wait.
        Wait.until("the stored record", () -> StubServer.state().attendance.size() == before + 1);
        Map<String, String> record = last(StubServer.state().attendance);
        for (int i = 0; i < fields.length; i++) {
            // The field name is the assertion message, so a failure names the mismatched field.
            assertEquals(fields[i], args[i + 1], record.get(fields[i]));
        }
    }
}
