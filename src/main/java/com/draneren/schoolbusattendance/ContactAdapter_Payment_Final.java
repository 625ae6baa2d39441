/*
 * Binds payment rows to a fixed row layout. Each Contacts item added through add(Contacts) goes
 * both to ArrayAdapter and to the adapter's own list, and getCount and getItem read only the own
 * list. getView inflates a row only when none is recycled and caches its six text views in a
 * ContactHolder kept in the row's tag. On every call it copies the item's getA to getF strings
 * into those views in order.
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

public class ContactAdapter_Payment_Final extends ArrayAdapter {
    /**
     * Backing store for getCount and getItem. Only add(Contacts) fills it, so ArrayAdapter's own
     * add, insert, remove or clear change the superclass storage without changing what this
     * adapter shows.
     */
    List list = new ArrayList();

    /**
     * The resource id goes only to ArrayAdapter; getView ignores it and always inflates
     * spinner_layout_payment_final.
     */
    public ContactAdapter_Payment_Final(Context context, int resource) {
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
        // A null convertView means there is no row to recycle. Otherwise the row was inflated
        // earlier by this adapter and already carries a ContactHolder in its tag.
        if(row == null){
            LayoutInflater layoutInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.spinner_layout_payment_final, parent, false);
            contactHolder = new ContactHolder();

            contactHolder.service_id_pay_final= row.findViewById(R.id.service_id_pay_final);
            contactHolder.student_pay_final = row.findViewById(R.id.student_pay_final);
            contactHolder.month_pay_final = row.findViewById(R.id.month_pay_final);
            contactHolder.fee_pay_final = row.findViewById(R.id.fee_pay_final);
            contactHolder.paid_pay_final = row.findViewById(R.id.paid_pay_final);
            contactHolder.amount_pay_final = row.findViewById(R.id.amount_pay_final);
            row.setTag(contactHolder);
        }

        else {
            contactHolder = (ContactHolder)row.getTag();
        }

        Contacts contacts = (Contacts)this.getItem(position);

        contactHolder.service_id_pay_final.setText(contacts.getA());
        contactHolder.student_pay_final.setText(contacts.getB());
        contactHolder.month_pay_final.setText(contacts.getC());
        contactHolder.fee_pay_final.setText(contacts.getD());
        contactHolder.paid_pay_final.setText(contacts.getE());
        contactHolder.amount_pay_final.setText(contacts.getF());

        return row;
    }

    static class ContactHolder {
        TextView service_id_pay_final;
        TextView student_pay_final;
        TextView month_pay_final;
        TextView fee_pay_final;
        TextView paid_pay_final;
        TextView amount_pay_final;
    }
}
