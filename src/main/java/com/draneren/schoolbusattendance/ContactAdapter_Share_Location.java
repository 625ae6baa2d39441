/*
 * Shows name, condition and status rows, each painted with a background colour chosen by its
 * condition. Items added through add(Contacts) sit in the adapter's own list, which getCount and
 * getItem read. getView reuses or inflates a row with its ContactHolder, then switches on getB.
 * For "IN" or "OUT" it writes getA, getB and getC into the three text views and sets the row
 * background to green or dark red.
 */
package com.draneren.schoolbusattendance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter_Share_Location extends ArrayAdapter{

    /**
     * Only add(Contacts) appends here; getCount and getItem never read ArrayAdapter's own storage.
     */
    List list = new ArrayList();

    public ContactAdapter_Share_Location(Context context, int resource) {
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
        if(row == null){
            LayoutInflater layoutInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.spinner_layout_share_location, parent, false);
            contactHolder = new ContactHolder();
            contactHolder.name = row.findViewById(R.id.name);
            contactHolder.condition = row.findViewById(R.id.condition);
            contactHolder.status = row.findViewById(R.id.status);
            row.setTag(contactHolder);
        }
        else {
            contactHolder = (ContactHolder) row.getTag();
        }

        // Rows are filled and coloured only for the "IN" and "OUT" conditions
        Contacts contacts = (Contacts) this.getItem(position);
        // A null condition throws here.
        String resultStatus = contacts.getB();
        // A String switch compares with equals, so matching is exact and case-sensitive: "in" or
        // "IN " falls to default.
        switch (resultStatus) {
            case "IN":
                contactHolder.name.setText(contacts.getA());
                contactHolder.condition.setText(contacts.getB());
                contactHolder.status.setText(contacts.getC());
                // Color.rgb(83, 112, 64) is applied to the whole row view, not to a child view.
                row.setBackgroundColor(Color.rgb(83, 112, 64));
                break;
            case "OUT":
                contactHolder.name.setText(contacts.getA());
                contactHolder.condition.setText(contacts.getB());
                contactHolder.status.setText(contacts.getC());
                // Color.rgb takes 0 to 255 per channel; (139, 0, 0) has only red, giving a dark
                // red row.
                row.setBackgroundColor(Color.rgb(139, 0, 0));
                break;
            default:
                break;
        }
        return row;
    }

    static class ContactHolder {
        TextView name;
        TextView condition;
        TextView status;
    }
}
