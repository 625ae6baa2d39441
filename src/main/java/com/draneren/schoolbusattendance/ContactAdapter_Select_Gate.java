/*
 * Shows rows of twelve text fields. Items added through add(Contacts) go both to ArrayAdapter and
 * to the own list that getCount and getItem use. getView inflates spinner_layout_select_gate only
 * when no row is recycled and looks up all twelve views once into a ContactHolder stored as the
 * row tag. On each call it copies getA through getL into them in declaration order, so the
 * holder's field order mirrors the getter letters.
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

public class ContactAdapter_Select_Gate extends ArrayAdapter {
    /**
     * Own backing list. Only add(Contacts) appends to it, so removing or clearing through
     * ArrayAdapter does not change getCount or getItem.
     */
    List list = new ArrayList();

    public ContactAdapter_Select_Gate(Context context, int resource) {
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
        // Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
        return this.list.get(position);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row;
        row = convertView;
        ContactHolder contactHolder;
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params without adding it; the list adds it itself.
        if(row == null){
            LayoutInflater layoutInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.spinner_layout_select_gate, parent, false);
            contactHolder = new ContactHolder();
            contactHolder.txt_bus_number = row.findViewById(R.id.txt_bus_number);
            contactHolder.txt_serial = row.findViewById(R.id.txt_serial);
            contactHolder.txt_id = row.findViewById(R.id.txt_id);
            contactHolder.on_due_1 = row.findViewById(R.id.on_due_1);
            contactHolder.on_due_1_limit = row.findViewById(R.id.on_due_1_limit);
            contactHolder.on_due_2 = row.findViewById(R.id.on_due_2);
            contactHolder.on_due_2_limit = row.findViewById(R.id.on_due_2_limit);
            contactHolder.on_due_3 = row.findViewById(R.id.on_due_3);
            contactHolder.on_due_3_limit = row.findViewById(R.id.on_due_3_limit);
            contactHolder.category = row.findViewById(R.id.category);
            contactHolder.publicS = row.findViewById(R.id.publicS);
            contactHolder.g_type = row.findViewById(R.id.g_type);
            // The holder saves twelve findViewById lookups each time this row is recycled.
            row.setTag(contactHolder);
        }

        else {
            contactHolder = (ContactHolder)row.getTag();
        }

        Contacts contacts = (Contacts)this.getItem(position);
        // Every field is set on every call, which overwrites whatever a recycled row showed for
        // its previous item.
        contactHolder.txt_bus_number.setText(contacts.getA());
        contactHolder.txt_serial.setText(contacts.getB());
        contactHolder.txt_id.setText(contacts.getC());
        contactHolder.on_due_1.setText(contacts.getD());
        contactHolder.on_due_1_limit.setText(contacts.getE());
        contactHolder.on_due_2.setText(contacts.getF());
        contactHolder.on_due_2_limit.setText(contacts.getG());
        contactHolder.on_due_3.setText(contacts.getH());
        contactHolder.on_due_3_limit.setText(contacts.getI());
        contactHolder.category.setText(contacts.getJ());
        contactHolder.publicS.setText(contacts.getK());
        contactHolder.g_type.setText(contacts.getL());
        return row;
    }

    static class ContactHolder {
        TextView txt_bus_number;
        TextView txt_serial;
        TextView txt_id;
        TextView on_due_1;
        TextView on_due_1_limit;
        TextView on_due_2;
        TextView on_due_2_limit;
        TextView on_due_3;
        TextView on_due_3_limit;
        TextView category;
        TextView publicS;
        TextView g_type;
    }
}
