/*
 * Lists students with a circular photo, an id and a name, from the adapter's own list that
 * add(Contacts) fills and getCount and getItem read. getView reuses or inflates a row with its
 * ContactHolder and appends the item's third string to a fixed image base URL. Picasso loads that
 * image, crops it to a circle and puts it into the row's ImageView, while getA and getB fill the
 * id and name text views.
 */
package com.draneren.schoolbusattendance;

import android.annotation.SuppressLint;
import android.content.Context;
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

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class ContactAdapter_Update_Student_List extends ArrayAdapter{

    /**
     * Filled only by add(Contacts), which also passes the item to ArrayAdapter; getCount and
     * getItem use this list alone.
     */
    List list = new ArrayList();

    public ContactAdapter_Update_Student_List(Context context, int resource) {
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
            row = layoutInflater.inflate(R.layout.spinner_layout_update_student_list, parent, false);
            contactHolder = new ContactHolder();
            contactHolder.student_image_update = (ImageView) row.findViewById(R.id.student_image_update);
            contactHolder.student_id_update= row.findViewById(R.id.student_id_update);
            contactHolder.student_name_update = row.findViewById(R.id.student_name_update);
            row.setTag(contactHolder);
        }

        else {
            contactHolder = (ContactHolder)row.getTag();
        }

        /// image Picasso

        Contacts contacts = (Contacts)this.getItem(position);
        String resultAColumn = contacts.getA();
        String resultBColumn = contacts.getB();
        String resultCColumn = contacts.getC();


        // getC is appended as given, so it must already hold the path under Student_data; e.g.
        // "x.jpg" gives .../Student_data/x.jpg, and null becomes the text "null".
        String studentImagePath = "https://attendance-host.example/tms2/Student_data/"+resultCColumn;
        // The load is asynchronous, and a new into() on a recycled ImageView replaces its earlier
        // request. CropCircleTransformation runs on the decoded bitmap before display.
        Picasso.get().load(studentImagePath).transform(new CropCircleTransformation()).into(contactHolder.student_image_update);
        contactHolder.student_id_update.setText(resultAColumn);
        contactHolder.student_name_update.setText(resultBColumn);
        return row;
    }

    static class ContactHolder {
        ImageView student_image_update;
        TextView student_id_update;
        TextView student_name_update;
    }

}
