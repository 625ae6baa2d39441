/*
 * Shows three-field rows from a fixed layout. Items added with add(Contacts) are kept in the
 * adapter's own list for getCount and getItem. getView recycles rows through a ContactHolder in
 * the row tag and writes the item's first three strings into the id, name and fee text views.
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

public class ContactAdapter_Service_List extends ArrayAdapter{

    /**
     * Read by getCount and getItem. Only add(Contacts) writes it, alongside its call to
     * ArrayAdapter.add.
     */
    List list = new ArrayList();

    public ContactAdapter_Service_List(Context context, int resource) {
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
        // position must be within 0 to size - 1, or the ArrayList throws.
        return this.list.get(position);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row;
        row = convertView;
        ContactHolder contactHolder;
        // Only a new row needs inflating and lookups. A recycled row comes from this adapter,
        // which has a single view type, so its tag is a ContactHolder.
        if(row == null){
            LayoutInflater layoutInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.spinner_layout_service_list, parent, false);
            contactHolder = new ContactHolder();
            contactHolder.service_id= row.findViewById(R.id.service_id);
            contactHolder.service_name = row.findViewById(R.id.service_name);
            contactHolder.service_fee = row.findViewById(R.id.service_fee);
            row.setTag(contactHolder);
        }

        else {
            contactHolder = (ContactHolder)row.getTag();
        }

        Contacts contacts = (Contacts)this.getItem(position);
        String resultAColumn = contacts.getA();
        String resultBColumn = contacts.getB();
        String resultCColumn = contacts.getC();
        contactHolder.service_id.setText(resultAColumn);
        contactHolder.service_name.setText(resultBColumn);
        contactHolder.service_fee.setText(resultCColumn);
        return row;
    }

    static class ContactHolder {
        TextView service_id;
        TextView service_name;
        TextView service_fee;
    }

}
