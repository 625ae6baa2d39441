/*
 * Lists students for a map screen: each row shows a circular photo, an id, a name and a module id
 * taken from one Contacts item. Items are held in the adapter's own list, which getCount and
 * getItem read, and rows are recycled through a holder kept in the view tag.
 */
package com.draneren.schoolbusattendance;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class ContactAdapter_Map_Student_List extends ArrayAdapter {

    /**
     * Only add(Contacts) appends here, in the same order as the superclass's data.
     */
    List list = new ArrayList();

    public ContactAdapter_Map_Student_List(Context context, int resource) {
        super(context, resource);
    }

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
        // Views are looked up once for each inflated row and taken from the tag afterwards.
        if (row == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.spinner_layout_map_student, parent, false);
            holder = new ContactHolder();
            holder.student_image_map = (ImageView) row.findViewById(R.id.student_image_map);
            holder.student_id_map = (TextView) row.findViewById(R.id.student_id_map);
            holder.student_name_map = (TextView) row.findViewById(R.id.student_name_map);
            holder.module_id_map = (TextView) row.findViewById(R.id.module_id_map);
            row.setTag(holder);
        } else {
            holder = (ContactHolder) row.getTag();
        }


        Contacts contacts = (Contacts) this.getItem(position);
        String student_id = contacts.getA();
        String student_name = contacts.getB();
        String student_image_url = contacts.getC();
        String module_id_map = contacts.getD();

        String image_base_url = "https://schoolbus.example/tms2/Student_data/";
        // The item's third value is appended directly after the folder's trailing slash; for
        // example, a value of 12.jpg yields the folder path followed by 12.jpg.
        String image_url = image_base_url + student_image_url;

        // Picasso loads the image off the main thread, crops it to a circle and replaces any
        // earlier request for the same ImageView, so a recycled row does not end up with the
        // previous student's photo.
        Picasso.get().load(image_url).transform(new CropCircleTransformation()).into(holder.student_image_map);
        holder.student_id_map.setText(student_id);
        holder.student_name_map.setText(student_name);
        holder.module_id_map.setText(module_id_map.trim());

        return row;
    }

    static class ContactHolder {
        TextView student_id_map, student_name_map, module_id_map;
        ImageView student_image_map;
    }
}
