/*
 * Queues rows locally in one SQLite table, dynamic_data, and hands them out as JSON strings.
 * createPostDataDynamic inserts one row of fifteen text values. readDataDynamicForUpload turns
 * every row, including its generated id, into a JSON string, and deleteAfterUpload removes a row
 * by that id. All methods share the kDB field, which each call reassigns from getWritableDatabase.
 * closeDB and the delete methods close whatever connection it holds.
 */
package com.draneren.schoolbusattendance;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String  DATABASE_NAME              = "GATEKEEPERDB";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops the table and every
     * queued row.
     */
    private static final int DATABASE_VERSION               = 1;
    private static final String  TABLE_NAME_DYNAMIC         = "dynamic_data";
    private static final String  KEY_ID                     = "id";
    private static final String  KEY_STUDENT_ID             = "student_id";
    private static final String  KEY_STUDENT_NAME             = "student_name";
    private static final String  KEY_VEHICLEGATE            = "vehicle_gate";
    private static final String  KEY_CATEGORY               = "category";
    private static final String  KEY_CONDITION              = "condition";
    private static final String  KEY_ON_DUE_POST            = "on_due_post";
    private static final String  KEY_USERNAME               = "user_name";
    private static final String  KEY_TIMESTAMP              = "timestamp";
    private static final String  KEY_TIME                   = "time";
    private static final String  KEY_LAT                    = "latitude";
    private static final String  KEY_LON                    = "longitude";
    private static final String  KEY_SERVICE                = "service";
    private static final String  KEY_INSTITUTE              = "institute";
    private static final String  KEY_TERM                   = "term";
    private static final String  KEY_PHONE_NUMBER           = "phone_number";

    /**
     * Sixteen columns: an autoincrement integer id and fifteen text columns, all not null, so
     * every insert must supply a non-null value for each.
     */
    private static final String CREATE_TABLE_DYNAMIC = "CREATE TABLE "+ TABLE_NAME_DYNAMIC + " (" + KEY_ID + " integer primary key autoincrement," + KEY_STUDENT_ID + " text not null, "+ KEY_STUDENT_NAME + " text not null, "+ KEY_VEHICLEGATE + " text not null, " + KEY_CATEGORY + " text not null, " + KEY_CONDITION + " text not null, " + KEY_ON_DUE_POST + " text not null, "+ KEY_USERNAME + " text not null, "+ KEY_TIMESTAMP + " text not null, " + KEY_TIME + " text not null, "+ KEY_LAT + " text not null, "+ KEY_LON + " text not null, " + KEY_SERVICE + " text not null, "+ KEY_INSTITUTE + " text not null, "+ KEY_TERM + " text not null, "+ KEY_PHONE_NUMBER + " text not null)";


    /**
     * Shared by all methods, each of which reassigns it from getWritableDatabase. closeDB
     * therefore closes the last connection any method obtained, and calling closeDB before any
     * method has set it throws NullPointerException.
     */
    private SQLiteDatabase kDB;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_DYNAMIC);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rows not yet read out and deleted are lost here, as the table is dropped and recreated
        // empty rather than migrated.
        if (oldVersion != newVersion) {
            db.execSQL("drop table " + TABLE_NAME_DYNAMIC);
            onCreate(db);
        }

    }




    public SQLiteDatabase openDB() { // Open Existing Database
        // getWritableDatabase reuses the helper's open connection if there is one, so this and the
        // other methods normally share the same SQLiteDatabase.
        kDB = this.getWritableDatabase();
        return kDB;
    }

    public void closeDB() {
        kDB.close();
    }



    /**
     * Argument order matches the column list in the insert below. Because every column is text,
     * swapping two strings silently stores them in the wrong columns.
     */
    public void createPostDataDynamic(String student_id,String student_name,String vehicle_gate, String category, String condition, String on_due_post,String user_name,String timestamp,String time,String lat,String lon,String service,String institute,String term,String phone_number) {

        kDB = this.getWritableDatabase();
        // Placeholders keep quotes in values from breaking the statement. There are fifteen ? for
        // the fifteen listed columns, with id left to autoincrement.
        String insertDynamic = "insert into " + TABLE_NAME_DYNAMIC + " (" +
                KEY_STUDENT_ID + "," +
                KEY_STUDENT_NAME + "," +
                KEY_VEHICLEGATE + "," +
                KEY_CATEGORY + "," +
                KEY_CONDITION + "," +
                KEY_ON_DUE_POST + "," +
                KEY_USERNAME + "," +
                KEY_TIMESTAMP + "," +
                KEY_TIME + "," +
                KEY_LAT + "," +
                KEY_LON + "," +
                KEY_SERVICE + "," +
                KEY_INSTITUTE + "," +
                KEY_TERM + "," +
                KEY_PHONE_NUMBER +
                ") values( ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? ) ;";
        // Values are bound as text; null arguments are stored as "null" like before
        kDB.execSQL(insertDynamic, new Object[]{
                String.valueOf(student_id),
                String.valueOf(student_name),
                String.valueOf(vehicle_gate),
                String.valueOf(category),
                String.valueOf(condition),
                String.valueOf(on_due_post),
                String.valueOf(user_name),
                String.valueOf(timestamp),
                String.valueOf(time),
                String.valueOf(lat),
                String.valueOf(lon),
                String.valueOf(service),
                String.valueOf(institute),
                String.valueOf(term),
                String.valueOf(phone_number)});
    }

    /**
     * Returns one JSON string per row, or an empty list when the table is empty. The table is not
     * changed, so rows stay until deleteAfterUpload removes them.
     */
    public ArrayList<String> readDataDynamicForUpload() {
        ArrayList<String> allData = new ArrayList<>();
        kDB = this.getWritableDatabase();
        // There is no ORDER BY, so callers should not rely on the row order.
        Cursor rs = kDB.rawQuery("select * from dynamic_data ", null);
        if (rs.moveToFirst()) {
            while (rs.isAfterLast() == false) {
                // Columns are found by name, so the read does not depend on the column order in
                // the create statement.
                String iid = rs.getString(rs.getColumnIndex(KEY_ID));
                String studentID = rs.getString(rs.getColumnIndex(KEY_STUDENT_ID));
                String student_name = rs.getString(rs.getColumnIndex(KEY_STUDENT_NAME));
                String vehicle_gate = rs.getString(rs.getColumnIndex(KEY_VEHICLEGATE));
                String category = rs.getString(rs.getColumnIndex(KEY_CATEGORY));
                String condition = rs.getString(rs.getColumnIndex(KEY_CONDITION));
                String on_due_post = rs.getString(rs.getColumnIndex(KEY_ON_DUE_POST));
                String user_name = rs.getString(rs.getColumnIndex(KEY_USERNAME));
                String timestamp = rs.getString(rs.getColumnIndex(KEY_TIMESTAMP));
                String time = rs.getString(rs.getColumnIndex(KEY_TIME));
                String lat = rs.getString(rs.getColumnIndex(KEY_LAT));
                String lon = rs.getString(rs.getColumnIndex(KEY_LON));
                String service = rs.getString(rs.getColumnIndex(KEY_SERVICE));
                String institute = rs.getString(rs.getColumnIndex(KEY_INSTITUTE));
                String term = rs.getString(rs.getColumnIndex(KEY_TERM));
                String phone_number = rs.getString(rs.getColumnIndex(KEY_PHONE_NUMBER));


                Log.d("readDataSqLite", iid + " - " + studentID + " - " + vehicle_gate);
                JSONObject jsonObject = new JSONObject();
                try {

                    // Keys differ from column names for timestamp (time_stamp), latitude (lat),
                    // longitude (lon) and phone_number (phone). Example: a row with id 3 gives
                    // {"id":"3",...}, with the id as a string.
                    jsonObject.put("id", iid);
                    jsonObject.put("student_id", studentID);
                    jsonObject.put("student_name", student_name);
                    jsonObject.put("vehicle_gate", vehicle_gate);
                    jsonObject.put("category", category);
                    jsonObject.put("condition", condition);
                    jsonObject.put("on_due_post", on_due_post);
                    jsonObject.put("user_name", user_name);
                    jsonObject.put("time_stamp", timestamp);
                    jsonObject.put("time", time);
                    jsonObject.put("lat", lat);
                    jsonObject.put("lon", lon);
                    jsonObject.put("service", service);
                    jsonObject.put("institute", institute);
                    jsonObject.put("term", term);
                    jsonObject.put("phone", phone_number);
                } catch (Exception e) {
                }
                // If a put failed, the object built so far is still added, without the keys after
                // it.
                allData.add(jsonObject.toString());
                rs.moveToNext();
            }
        }
        return allData;
    }



    public void delete() {
        kDB = this.getWritableDatabase();
        String qry = "DELETE FROM static_data";
        kDB.execSQL(qry);
        kDB.close();
    }


    /**
     * id is the "id" string read from the JSON. SQLite converts it to an integer for comparison
     * with the integer id column, so "3" deletes row 3, and an id with no row deletes nothing.
     */
    public void deleteAfterUpload(String id) {
        kDB = this.getWritableDatabase();
        String qry = "DELETE FROM dynamic_data WHERE id = ? ";
        kDB.execSQL(qry, new Object[]{id});
        // This closes the helper's shared connection; the next method call reopens it through
        // getWritableDatabase.
        kDB.close();
    }


}
