/*
 * Shows one payment row per Contacts item, with a student id, a name and a due value taken in that
 * order from the item's first three values. Items are kept in the adapter's own list, which
 * getCount and getItem read.
 */
package com.draneren.schoolbusattendance;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter_Payment_Attendance extends ArrayAdapter {

    List list = new ArrayList();

    public ContactAdapter_Payment_Attendance(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Appends to both the superclass's data and list so the two stay in step; getCount counts only
     * list.
     */
    public void add(Contacts object) {
        super.add(object);
        list.add(object);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        ContactHolder holder;
        // Only a newly inflated row pays for the view lookups; a recycled row takes its holder
        // from the view tag.
        if (row == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.spinner_layout_payment_attendance, parent, false);
            holder = new ContactHolder();
            holder.student_id_pay = (TextView) row.findViewById(R.id.student_id_pay);
            holder.student_name_pay = (TextView) row.findViewById(R.id.student_name_pay);
            holder.student_due_pay = (TextView) row.findViewById(R.id.student_due_pay);
            row.setTag(holder);
        } else {
            holder = (ContactHolder) row.getTag();
        }


        Contacts contacts = (Contacts) this.getItem(position);
        String student_id_pay = contacts.getA();
        String student_name_pay = contacts.getB();
        String student_due_pay = contacts.getC();


        holder.student_id_pay.setText(student_id_pay);
        holder.student_name_pay.setText(student_name_pay);
        holder.student_due_pay.setText(student_due_pay);


        return row;
    }

    /**
     * Holds the three text views of one row between binds.
     */
    static class ContactHolder {
        TextView student_id_pay, student_name_pay, student_due_pay;
    }
}
