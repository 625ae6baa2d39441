/*
 * Shows each student's due for the current month as a list. onCreateView inflates the list, takes
 * the bearer token from the hosting activity and starts Get_Finance. Get_Finance posts to the
 * route held in the route field and hands the reply to show on the main thread, where show fills a
 * fresh adapter. The route field and show are the two points a subclass replaces, so they must
 * stay overridable.
 */
package com.draneren.schoolbusattendance;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "This Month" tab of Financial_Summary_Activity: each student's due this month
 * (finance_this_month). AB_Fragment_Twelve_Month_Finance loads its tab the same way.
 */
public class AB_Fragment_This_Month_Finance extends Fragment {

    /**
     * A subclass constructor overwrites this before onCreateView runs, and doInBackground reads it
     * only then, so the post goes to the subclass's route.
     */
    String route = "finance_this_month";
    View rootView;
    ListView finance_list;
    String token_global;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ab_fragment_finance, container, false);
        finance_list = (ListView) rootView.findViewById(R.id.finance_list);
        // The cast requires the host to be Financial_Summary_Activity. The token is read before
        // the task starts because doInBackground reads this field.
        token_global = ((Financial_Summary_Activity) getActivity()).return_token();
        // The reply arrives after rootView is returned, so the list is empty until onPostExecute
        // runs.
        new Get_Finance().execute();
        return rootView;
    }

    /** Lists the reply: one row per student (id, name, due). */
    void show(JSONObject json) throws JSONException {
        ContactAdapter_Payment_Attendance adapter = new ContactAdapter_Payment_Attendance(getContext(), R.layout.spinner_layout_payment_attendance);
        JSONArray students = json.getJSONArray("students");
        for (int count = 0; count < students.length(); count++) {
            JSONObject student = students.getJSONObject(count);
            // Only the first three values are set and the other nine are blank. A missing key
            // throws JSONException, which leaves the list without an adapter.
            adapter.add(new Contacts(student.getString("student_id"), student.getString("name"), student.getString("due"), "", "", "", "", "", "", "", "", ""));
        }
        finance_list.setAdapter(adapter);
    }

    public class Get_Finance extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // empty body: the list comes from the bearer token alone
            return Background_Task.post(route, token_global, "");
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A reply that is not valid JSON, or that lacks the keys show reads, is only
                // logged, and the list stays empty.
                show(new JSONObject(result));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
