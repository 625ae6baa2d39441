package com.draneren.schoolbusattendance;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Twelve Month" tab of Financial_Summary_Activity: per month the full and paid amounts and
 * students (finance_twelve_month), in Service_List_On_Click's row layout.
 */
public class AB_Fragment_Twelve_Month_Finance extends AB_Fragment_This_Month_Finance {

    public AB_Fragment_Twelve_Month_Finance() {
        route = "finance_twelve_month";
    }

    /** The four maps share their month keys. */
    @Override
    void show(JSONObject json) throws JSONException {
        ContactAdapter_Service_List_On_Click adapter = new ContactAdapter_Service_List_On_Click(getContext(), R.layout.spinner_layout_service_list_onclick);
        JSONObject full_amount = json.getJSONObject("full_amount");
        JSONObject paid_amount = json.getJSONObject("paid_amount");
        JSONObject full_students = json.getJSONObject("full_students");
        JSONObject paid_students = json.getJSONObject("paid_students");
        Iterator<String> months = full_amount.keys();
        while (months.hasNext()) {
            String month = months.next();
            adapter.add(new Contacts(month, full_amount.getString(month), paid_amount.getString(month), full_students.getString(month), paid_students.getString(month), "", "", "", "", "", "", ""));
        }
        finance_list.setAdapter(adapter);
    }
}
