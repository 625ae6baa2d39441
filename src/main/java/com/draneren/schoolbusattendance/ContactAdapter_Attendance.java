/*
 * Feeds a list with attendance rows, one Contacts item per row, showing six text fields and
 * tinting each row by whether its condition is IN or OUT. Items sit in the adapter's own list,
 * which getCount and getItem read.
 */
package com.draneren.schoolbusattendance;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter_Attendance extends ArrayAdapter {

    /**
     * Only add(Contacts) appends here; getCount and getItem read this list alone.
     */
    List list = new ArrayList();

    public ContactAdapter_Attendance(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Adds the item to both the superclass's data and list, so the two keep the same order.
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
        // A new row is inflated and its six views are looked up once; a recycled row gets them
        // back from the holder in its tag, which saves the lookups on each bind.
        if (row == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.spinner_layout_attendance, parent, false);
            holder = new ContactHolder();
            holder.student_id = (TextView) row.findViewById(R.id.student_id);
            holder.student_name = (TextView) row.findViewById(R.id.student_name);
            holder.condition = (TextView) row.findViewById(R.id.condition);
            holder.date = (TextView) row.findViewById(R.id.date);
            holder.time = (TextView) row.findViewById(R.id.time);
            holder.address = (TextView) row.findViewById(R.id.address);
            row.setTag(holder);
        } else {
            holder = (ContactHolder) row.getTag();
        }
        Contacts contacts = (Contacts) this.getItem(position);
        // Only "IN" and "OUT" bind the row; for any other value a recycled row keeps its previous
        // texts and background.
        switch (contacts.getC()) {
            case "IN":
                holder.student_id.setText(contacts.getA());
                holder.student_name.setText(contacts.getB());
                holder.condition.setText(contacts.getC() );
                holder.date.setText(contacts.getD());
                holder.time.setText(contacts.getE());
                holder.address.setText(contacts.getF());
                row.setBackgroundColor(Color.rgb(0,0,0));
                break;
            case "OUT":
                holder.student_id.setText(contacts.getA());
                holder.student_name.setText(contacts.getB());
                holder.condition.setText(contacts.getC());
                holder.date.setText(contacts.getD());
                holder.time.setText(contacts.getE());
                holder.address.setText(contacts.getF());
                row.setBackgroundColor(Color.rgb(66,66,66));
                break;
        }

        return row;
    }

    static class ContactHolder {
        TextView student_id, student_name, condition, date, time, address;
    }
}
