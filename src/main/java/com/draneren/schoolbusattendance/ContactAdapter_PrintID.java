/*
 * Shows student ID-card rows from the adapter's own list, which add(Contacts) fills and getCount
 * and getItem read. For each position getView reuses or inflates the row with its view holder. It
 * builds an image URL from the item's third string as folder and first string as file name, and
 * starts a Picasso load into the image view. It then shows the second string as the name and
 * writes the URL into a third text view.
 */
package com.draneren.schoolbusattendance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter_PrintID extends ArrayAdapter {

    List list = new ArrayList();

    public ContactAdapter_PrintID(Context context, int resource) {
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
            row = layoutInflater.inflate(R.layout.spinner_layout_print_id, parent, false);
            contactHolder = new ContactHolder();
            contactHolder.student_image_print_id = row.findViewById(R.id.student_image_print_id);
            contactHolder.student_name_print_id = row.findViewById(R.id.student_name_print_id);
            contactHolder.image_path_holder = row.findViewById(R.id.image_path_holder);
            row.setTag(contactHolder);
        } else {
            contactHolder = (ContactHolder) row.getTag();
        }
        Contacts contacts = (Contacts) this.getItem(position);
        String resultAColumn = contacts.getA();
        String resultBColumn = contacts.getB();
        String resultCColumn = contacts.getC();
        // Example: getC "7" and getA "S12" give .../student_id_py/7/S12.png. A null getter value
        // is concatenated as the text "null".
        String studentImagePath = "https://attendance-host.example/tms2/student_id_py/"+resultCColumn+"/"+resultAColumn+".png";
        Log.d("IMG_PATH",studentImagePath);
        // Picasso loads asynchronously, and calling into() on a recycled ImageView replaces the
        // earlier request for it, so a fast-scrolled row ends with this position's image.
        Picasso.get().load(studentImagePath).into(contactHolder.student_image_print_id);
        contactHolder.student_name_print_id.setText(resultBColumn);
        // trim removes only leading and trailing whitespace of the whole URL; spaces inside the
        // getter values stay.
        contactHolder.image_path_holder.setText(studentImagePath.trim());
        return row;
    }

    static class ContactHolder {
        ImageView student_image_print_id;
        TextView student_name_print_id;
        TextView image_path_holder;
    }
}
