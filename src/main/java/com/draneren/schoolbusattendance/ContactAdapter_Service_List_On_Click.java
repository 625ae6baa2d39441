/*
 * Shows five-field rows from the adapter's own list, which add(Contacts) fills and getCount and
 * getItem read. getView inflates spinner_layout_service_list_onclick only when no row is recycled
 * and keeps the five looked-up text views in a ContactHolder on the row tag. On every call it
 * writes getA to getE into month, full_amount, paid_amount, full_st and paid_st in that order.
 */
package com.draneren.schoolbusattendance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter_Service_List_On_Click extends ArrayAdapter{
    /**
     * Must be filled through add(Contacts). ArrayAdapter methods that add, remove or clear change
     * only the superclass copy, not what this adapter reports.
     */
    List list = new ArrayList();

    public ContactAdapter_Service_List_On_Click(Context context, int resource) {
        super(context, resource);
    }

    public void add(Contacts obj) {
        super.add(obj);
        list.add(obj);
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row;
        row = convertView;
        ContactHolder contactHolder;
        if (row == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.spinner_layout_service_list_onclick, parent, false);
            contactHolder = new ContactHolder();

            contactHolder.month = row.findViewById(R.id.month);
            contactHolder.full_amount = row.findViewById(R.id.full_amount);
            contactHolder.paid_amount = row.findViewById(R.id.paid_amount);
            contactHolder.full_st = row.findViewById(R.id.full_st);
            contactHolder.paid_st = row.findViewById(R.id.paid_st);
            row.setTag(contactHolder);
        } else {
            // The tag was set when this row was first inflated here, so the cast holds as long as
            // the list hands back only rows from this adapter.
            contactHolder = (ContactHolder) row.getTag();
        }

        Contacts contacts = (Contacts) this.getItem(position);
        contactHolder.month.setText(contacts.getA());
        contactHolder.full_amount.setText(contacts.getB());
        contactHolder.paid_amount.setText(contacts.getC());
        contactHolder.full_st.setText(contacts.getD());
        contactHolder.paid_st.setText(contacts.getE());

        return row;
    }

    static class ContactHolder {
        TextView month;
        TextView full_amount;
        TextView paid_amount;
        TextView full_st;
        TextView paid_st;
    }
}
