/*
 * Reuses Update_Student_List's student loading but replaces its adapter and its per-student row
 * builder.
 */
package com.draneren.schoolbusattendance;

import android.os.Bundle;

/**
 * The operator's students, each with the ID-card image of its folder (student_id_py/<folder>/<id>.png).
 */
public class Print_ID_List extends Update_Student_List {

    ContactAdapter_PrintID contactAdapter_printID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactAdapter_printID = new ContactAdapter_PrintID(this, R.layout.spinner_layout_print_id);
        student_list.setAdapter(contactAdapter_printID);
        // Clearing the listener makes row taps do nothing.
        student_list.setOnItemClickListener(null);
    }

    @Override
    void add_student(String student_id, String name, String image, String folder) {
        // The image argument is dropped, and the folder goes into the third slot.
        contactAdapter_printID.add(new Contacts(student_id, name, folder, "", "", "", "", "", "", "", "", ""));
    }
}
