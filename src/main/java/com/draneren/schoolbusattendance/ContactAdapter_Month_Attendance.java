/*
 * Fills rows of a monthly attendance list, one per Contacts item, with nine values: date, time,
 * id, name, condition, gate, service provider, latitude and longitude. The fifth value picks the
 * row's look: IN and OUT records get different background colours, and both bind the same nine
 * text views. Items sit in the adapter's own list, which getCount and getItem read.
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

public class ContactAdapter_Month_Attendance extends ArrayAdapter {

    /**
     * Filled only by add(Contacts), in step with the superclass's data.
     */
    List list = new ArrayList();

    public ContactAdapter_Month_Attendance(Context context, int resource) {
        super(context, resource);
    }

    /**
     * This overloads ArrayAdapter.add rather than overriding it, so an item reaches list only when
     * the argument's static type is Contacts.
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
        // Inflation and view lookups happen only for a new row; a recycled row reuses the holder
        // stored in its tag.
        if (row == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.spinner_layout_month_attendance, parent, false);
            holder = new ContactHolder();
            holder.s_date = (TextView) row.findViewById(R.id.s_date);
            holder.s_time = (TextView) row.findViewById(R.id.s_time);
            holder.s_id = (TextView) row.findViewById(R.id.s_id);
            holder.s_name = (TextView) row.findViewById(R.id.s_name);
            holder.s_con = (TextView) row.findViewById(R.id.s_con);
            holder.s_gate = (TextView) row.findViewById(R.id.s_gate);
            holder.s_service_provider = (TextView) row.findViewById(R.id.s_service_provider);
            holder.sa_lat = (TextView) row.findViewById(R.id.sa_lat);
            holder.sa_lon = (TextView) row.findViewById(R.id.sa_lon);
            row.setTag(holder);
        } else {
            holder = (ContactHolder) row.getTag();
        }
        Contacts contacts = (Contacts) this.getItem(position);
        // The switch is on the condition text; a value other than "IN" or "OUT" binds nothing, so
        // a recycled row shows its previous record and colour.
        switch (contacts.getE()) {
            case "IN":
                holder.s_date.setText(contacts.getA());
                holder.s_time.setText(contacts.getB());
                holder.s_id.setText(contacts.getC() );
                holder.s_name.setText(contacts.getD());
                holder.s_con.setText(contacts.getE());
                holder.s_gate.setText(contacts.getF());
                holder.s_service_provider.setText(contacts.getG());
                holder.sa_lat.setText(contacts.getH());
                holder.sa_lon.setText(contacts.getI());
                row.setBackgroundColor(Color.rgb(1, 85, 121));
                break;
            case "OUT":
                holder.s_date.setText(contacts.getA());
                holder.s_time.setText(contacts.getB());
                holder.s_id.setText(contacts.getC() );
                holder.s_name.setText(contacts.getD());
                holder.s_con.setText(contacts.getE());
                holder.s_gate.setText(contacts.getF());
                holder.s_service_provider.setText(contacts.getG());
                holder.sa_lat.setText(contacts.getH());
                holder.sa_lon.setText(contacts.getI());
                row.setBackgroundColor(Color.rgb(255, 113, 0));
                break;
        }


        return row;
    }

    /**
     * Caches the nine text views of one row so that binding needs no lookups.
     */
    static class ContactHolder {
        TextView s_date, s_time, s_id, s_name, s_con, s_gate, s_service_provider, sa_lat, sa_lon;
    }
}
