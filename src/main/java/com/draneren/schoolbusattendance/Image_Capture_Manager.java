package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.os.Bundle;

/**
 * A student's new photo: pick the student from the operator's list, then take or choose the
 * photo through Alert_Camera_Gallery; it is uploaded as that student's image alone.
 */
public class Image_Capture_Manager extends Update_Student_List {

    @Override
    void open_student(String student_id) {
        Intent intent = new Intent(this, Capture_Image.class);
        intent.putExtra("student_id", student_id);
        intent.putExtra("token", token_global);
        startActivity(intent);
    }

    /** Update_Student's own photo choice and upload, started at once and sent without the other fields. */
    public static class Capture_Image extends Update_Student {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            btn_update_photo.performClick();
        }

        @Override
        public void onActivityResult(final int requestCode, int resultCode, Intent imageReturnedIntent) {
            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
            if (resultCode == RESULT_OK && (requestCode == 66 || requestCode == 64)) {
                if (requestCode == 66) {
                    file_name_save = image_file_saved.getName();
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (requestCode == 66) {
                            uploadImageFile(student_id_global, "", "", "", "", "", "", "", token_global);
                        } else {
                            uploadImageFileGallery(student_id_global, "", "", "", "", "", "", "", token_global);
                        }
                    }
                }).start();
            }
        }
    }
}
