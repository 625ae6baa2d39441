/*
 * Loads one student's record from the server, lets the user edit it and optionally attach a new
 * photo, then sends the edits back. onCreate starts Get_Student_Due_On_Provider, which fills the
 * form, and three one-second timers watch integer flags (progressController, responseIdentifier,
 * progressControllerUp) to close the matching progress dialogs, so background code only sets a
 * flag rather than touching a dialog. The save button branches on image_status: without a photo it
 * runs the Update_Student_Data AsyncTask, and with a camera or gallery photo it starts a thread
 * that posts a multipart form with OkHttp. image_status, the saved file fields and
 * imagePathGallery are set in onActivityResult and must be in place before the save button is
 * pressed.
 */
package com.draneren.schoolbusattendance;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Update_Student extends AppCompatActivity {

    /**
     * Student id from the launching intent; it is sent with the initial load and with every update
     * request.
     */
    String student_id_global ;
    EditText et_student_address,et_reg_number,et_student_contact,et_student_gender,et_student_school,et_student_name;
    EditText et_b_day_date,et_b_day_month,et_b_day_year;
    ImageView student_img_update;
    Button btn_update_student,btn_update_photo;
    String user_name_global,user_email_global,user_pass_global;
    ProgressDialog dialog_gloibal;
    ProgressDialog progressDialog,dialog_uploading;
    String token_global;
    String image_name_global ="";
    String server_status_global;
    /**
     * Which photo source the next save uses: set to 1 or 2 in onActivityResult when a source is
     * chosen, and put back to 0 when the camera or gallery screen is cancelled.
     */
    int image_status = 0;
    String formatDate;
    /**
     * Set to 1 once an update response has been handled; the timerResponse task then cancels
     * progressDialog on its next tick.
     */
    int responseIdentifier = 0;
    File folder_to_save ,image_file_saved;
    String file_path;
    /**
     * Holds the Base64 JPEG of the resized camera photo after request 66; it is logged there and
     * is not part of any upload request.
     */
    String image_global = "empty";
    /**
     * Set to 1 by the initial load; the timer task then cancels dialog_gloibal.
     */
    int progressController = 0;
    /**
     * Set to 1 when the form-only update gets a "true" or "false" status; polled by the timerUp
     * task.
     */
    int progressControllerUp = 0;
    PhpLogicPath phpLogicPath = new PhpLogicPath();
    Response response ;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Endpoint for the form-only update and for both multipart photo uploads.
     */
    private final String url_global =  "https://tms.example/tms2/api/update_student_mobile2";
    File imageFile ;
    String file_name_save;
    String imagePathGallery;
    /**
     * One Timer per flag; each runs its task on a Timer background thread, so the tasks post to a
     * Handler instead of touching dialogs directly. All three are cancelled in onDestroy.
     */
    Timer timerUp = new Timer(), timerResponse = new Timer(), timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update__student);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        try{

            // An empty VmPolicy has no file-URI exposure check, so capture_image_from_camera can
            // hand Uri.fromFile to the camera app without a FileUriExposedException on newer
            // Android versions.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            // Shown at once and cancelled by the timer task once Get_Student_Due_On_Provider sets
            // progressController to 1; the Cancel button lets the user dismiss it early.
            dialog_gloibal = new ProgressDialog( Update_Student.this, ProgressDialog.THEME_HOLO_DARK);
            dialog_gloibal .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog_gloibal .setTitle("Please wait a  moment...");
            dialog_gloibal .setMessage("Student list is loading.Please wait a moment!");
            dialog_gloibal .setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog_gloibal .show();


            // If the "student_id" extra is missing, Log.d below throws on the null message and the
            // outer catch closes the activity.
            student_id_global = getIntent().getStringExtra("student_id");
            token_global = getIntent().getStringExtra("token");
            Log.d("ST_ID",student_id_global);

            //Edit text handler
            et_student_name = (EditText) findViewById(R.id.et_student_name);
            et_reg_number = (EditText) findViewById(R.id.et_reg_number);
            et_student_gender = (EditText) findViewById(R.id.et_student_gender);
            et_student_school = (EditText) findViewById(R.id.et_student_school);
            et_student_address = (EditText) findViewById(R.id.et_student_address);
            et_student_contact = (EditText) findViewById(R.id.et_student_contact);
            et_b_day_date = (EditText) findViewById(R.id.et_b_day_date);
            et_b_day_month = (EditText) findViewById(R.id.et_b_day_month);
            et_b_day_year = (EditText) findViewById(R.id.et_b_day_year);
            student_img_update = (ImageView) findViewById(R.id.student_img_update);

            // Button handler
            btn_update_student = (Button) findViewById(R.id.btn_update_student);
            btn_update_photo = (Button) findViewById(R.id.btn_update_photo);


            // Must run after the views are bound, because its onPostExecute writes into these
            // fields and the image view.
            new Get_Student_Due_On_Provider(student_id_global).execute();


            //Handler for progressbar dialog controller
            final Handler handlerExCheckerUp = new Handler();
            // The Handler was created on the UI thread, so the posted Runnable runs there even
            // though the TimerTask fires on the Timer's own thread. The empty catch keeps a dialog
            // that is still null from stopping the polling.
            TimerTask timerTaskUp = new TimerTask() {
                @Override
                public void run() {
                    handlerExCheckerUp.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (progressControllerUp == 1) {
                                    dialog_uploading.cancel();
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            };
            // Polls every 1000 ms from the start; with the flag at 1 the cancel call repeats every
            // second, and cancelling an already closed dialog has no visible effect.
            timerUp.schedule(timerTaskUp, 0, 1000);

            //Handler for progressbar dialog controller
            final Handler handlerExCheckerResponse = new Handler();
            // Same polling pattern, closing progressDialog, which each save branch rebuilds before
            // its request starts.
            TimerTask timerTaskResponse = new TimerTask() {
                @Override
                public void run() {
                    handlerExCheckerResponse.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (responseIdentifier == 1) {
                                    progressDialog.cancel();
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            };
            // Runs until onDestroy, so a response that arrives after the dialog was shown closes
            // it within about one second.
            timerResponse.schedule(timerTaskResponse, 0, 1000);



            //Handler for progressbar dialog controller
            final Handler handlerExChecker = new Handler();
            // Closes the loading dialog opened at the top of onCreate once the initial load has
            // set progressController.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handlerExChecker.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (progressController == 1) {
                                    dialog_gloibal.cancel();
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            };
            // Started after the load task is launched; the flag can only be set in onPostExecute
            // on the UI thread, so it is never read before this point.
            timer.schedule(timerTask, 0, 1000);

            // The three branches build the same dialog and cleaned field values and differ only in
            // how the data is sent.
            btn_update_student.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // 0 = no new photo, 1 = photo from camera, 2 = photo from gallery
                    switch (image_status) {

                        // No new photo: the form is sent by Update_Student_Data with an empty
                        // image value, so only text fields change.
                        case 0:

                            //Dialog box loading build and it is controlled by handler
                            progressDialog = new ProgressDialog(Update_Student.this, ProgressDialog.THEME_HOLO_LIGHT);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setTitle("Please wait a  moment...");
                            progressDialog.setMessage("Student data is uploading.Please wait a moment!");
                            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            progressDialog.show();
                            // Builds year-month-day from the three birthday boxes; if all three
                            // are blank the value is just "--".
                            final String bDaySend = et_b_day_year.getText().toString().trim()+"-"+et_b_day_month.getText().toString().trim()+"-"+et_b_day_date.getText().toString().trim();
                            final String finalSt_name ,finalSt_number,finalSt_gender,finalSt_school,finalSt_address,finalSt_contact;
                            String st_name = et_student_name.getText().toString().trim();
                            String st_number = et_reg_number.getText().toString().trim();
                            String st_gender = et_student_gender.getText().toString().trim();
                            String st_school = et_student_school.getText().toString().trim();
                            String st_address = et_student_address.getText().toString().trim();
                            String st_contact = et_student_contact.getText().toString().trim();


                            // The loaded record puts the text "null" into a box when the server
                            // value is JSON null, since JSONObject.getString returns it as that
                            // word; this maps it back to an empty string before sending. Example:
                            // a record with no contact shows "null" and sends "".
                            finalSt_name = st_name.equals("null") ? "" : st_name;
                            finalSt_number = st_number.equals("null") ? "" : st_number;
                            finalSt_gender = st_gender.equals("null") ? "" : st_gender;
                            finalSt_school = st_school.equals("null") ? "" : st_school;
                            finalSt_address = st_address.equals("null") ? "" : st_address;
                            finalSt_contact = st_contact.equals("null") ? "" : st_contact;


                            // AsyncTask.execute runs doInBackground off the UI thread, so the HTTP
                            // call does not block the click handler.
                            new Update_Student_Data(student_id_global, finalSt_name, finalSt_number, finalSt_gender, finalSt_school, finalSt_address, bDaySend,finalSt_contact, "").execute();
                            break;

                        // Camera photo: image_file_saved was set by getFilePath before the
                        // capture, so its name is read here to rebuild the path in
                        // uploadImageFile.
                        case 1:

                            // Throws if no capture was started in this activity, since
                            // image_file_saved is only assigned in getFilePath.
                            file_name_save = image_file_saved.getName();
                            // Status 1 meaning , camera image capture

                            //Dialog box loading build and it is controlled by handler
                            progressDialog = new ProgressDialog(Update_Student.this, ProgressDialog.THEME_HOLO_LIGHT);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setTitle("Please wait a  moment...");
                            progressDialog.setMessage("Student data is uploading.Please wait a moment!");
                            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            progressDialog.show();
                            final String bDaySend2 = et_b_day_year.getText().toString().trim()+"-"+et_b_day_month.getText().toString().trim()+"-"+et_b_day_date.getText().toString().trim();
                            final String finalSt_name2 ,finalSt_number2,finalSt_gender2,finalSt_school2,finalSt_address2,finalSt_contact2;
                            String st_name2 = et_student_name.getText().toString().trim();
                            String st_number2 = et_reg_number.getText().toString().trim();
                            String st_gender2 = et_student_gender.getText().toString().trim();
                            String st_school2 = et_student_school.getText().toString().trim();
                            String st_address2 = et_student_address.getText().toString().trim();
                            String st_contact2 = et_student_contact.getText().toString().trim();


                            finalSt_name2 = st_name2.equals("null") ? "" : st_name2;
                            finalSt_number2 = st_number2.equals("null") ? "" : st_number2;
                            finalSt_gender2 = st_gender2.equals("null") ? "" : st_gender2;
                            finalSt_school2 = st_school2.equals("null") ? "" : st_school2;
                            finalSt_address2 = st_address2.equals("null") ? "" : st_address2;
                            finalSt_contact2 = st_contact2.equals("null") ? "" : st_contact2;

                            // OkHttp's execute blocks until the response arrives, so the upload
                            // runs on a new thread; the values it needs are copied into final
                            // locals first so the Runnable can capture them.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The upload is only attempted on KitKat and above; below
                                        // that the thread ends without sending anything and the
                                        // dialog stays until cancelled.
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                            uploadImageFile( student_id_global ,finalSt_name2, finalSt_number2, finalSt_gender2, finalSt_school2, finalSt_address2,bDaySend2,finalSt_contact2,token_global);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                            break;

                        // Gallery photo: the file path was stored in imagePathGallery when the
                        // picker returned with request 64.
                        case 2:
                            //Dialog box loading build and it is controlled by handler
                            progressDialog = new ProgressDialog(Update_Student.this, ProgressDialog.THEME_HOLO_LIGHT);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setTitle("Please wait a  moment...");
                            progressDialog.setMessage("Student data is uploading.Please wait a moment!");
                            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            progressDialog.show();
                            final String bDaySend3 = et_b_day_year.getText().toString().trim()+"-"+et_b_day_month.getText().toString().trim()+"-"+et_b_day_date.getText().toString().trim();
                            final String finalSt_name3 ,finalSt_number3,finalSt_gender3,finalSt_school3,finalSt_address3,finalSt_contact3;
                            String st_name3 = et_student_name.getText().toString().trim();
                            String st_number3 = et_reg_number.getText().toString().trim();
                            String st_gender3 = et_student_gender.getText().toString().trim();
                            String st_school3 = et_student_school.getText().toString().trim();
                            String st_address3 = et_student_address.getText().toString().trim();
                            String st_contact3 = et_student_contact.getText().toString().trim();


                            finalSt_name3 = st_name3.equals("null") ? "" : st_name3;
                            finalSt_number3 = st_number3.equals("null") ? "" : st_number3;
                            finalSt_gender3 = st_gender3.equals("null") ? "" : st_gender3;
                            finalSt_school3 = st_school3.equals("null") ? "" : st_school3;
                            finalSt_address3 = st_address3.equals("null") ? "" : st_address3;
                            finalSt_contact3 = st_contact3.equals("null") ? "" : st_contact3;

                            // Same threaded upload as the camera branch, but the file comes from
                            // imagePathGallery instead of the DCIM folder.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                            uploadImageFileGallery( student_id_global ,finalSt_name3, finalSt_number3, finalSt_gender3, finalSt_school3, finalSt_address3,bDaySend3,finalSt_contact3,token_global);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                            break;
                    }


                }
            });

            // Opens Alert_Camera_Gallery with request 17; its result carries a "from" extra that
            // decides between camera and gallery in onActivityResult.
            btn_update_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent start_camera = new Intent(Update_Student.this,Alert_Camera_Gallery.class);
                    startActivityForResult(start_camera, 17);
                }
            });


            }catch (Exception e){
                // Any failure while setting up the screen closes the activity instead of leaving a
                // half-built form.
                finish();
        }

    }

    @Override
    protected void onDestroy() {
        // The timers run on their own threads and would keep posting to the handlers after the
        // activity is gone, so all three are cancelled here.
        super.onDestroy();
        timerUp.cancel();
        timerResponse.cancel();
        timer.cancel();
    }

    /**
     * Compresses the bitmap to JPEG at quality 40 and Base64-encodes the bytes; DEFAULT mode
     * inserts line breaks in the output.
     */
    private String imageToString(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, outputStream);
        byte[] imageBytes = outputStream.toByteArray();

        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    /**
     * Handles three request codes: 17 for the source chooser, 64 for the gallery picker and 66 for
     * the camera capture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        switch (requestCode) {


            // Only acts on RESULT_OK; a cancelled chooser leaves image_status as it was.
            case 17 :


                if (resultCode == RESULT_OK) {
                    // The chooser screen reports its choice in the "from" extra; values other than
                    // "camera" and "gallery" fall through with no change.
                    String status = imageReturnedIntent.getStringExtra("from");

                    switch (status) {
                        case "camera":

                            // formatDate must be set before capture_image_from_camera, because
                            // getFilePath builds the file name from it; the pattern gives day,
                            // short month, year and HHmmss, so captures made in different seconds
                            // get different names.
                            image_status = 1;
                            Calendar c2 = Calendar.getInstance();
                            SimpleDateFormat sdf5 = new SimpleDateFormat("dd-MMM-yyyy-HHmmss");
                            formatDate = sdf5.format(c2.getTime());
                            capture_image_from_camera();
                            break;

                        case "gallery":

                            // Starts a system picker whose result comes back under request 64,
                            // where the chosen file's path is resolved.
                            image_status = 2;
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_PICK);
                            startActivityForResult(Intent.createChooser(intent, "Select Image"), 64);
                            break;
                    }


                }

                break;

            // Turns the picked content URI into a filesystem path by reading the MediaStore DATA
            // column, since the multipart upload needs a File.
            case 64:
                if(resultCode == RESULT_OK){

                    Uri selected_image_uri = imageReturnedIntent.getData();


                    // Single-column projection, so column index lookup on file_path[0] finds the
                    // path.
                    String[] file_path = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(selected_image_uri,file_path, null, null, null);

                    if  (cursor != null) {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(file_path[0]);
                        imagePathGallery = cursor.getString(columnIndex);

                        Picasso.get().load(new File(imagePathGallery)).into(student_img_update);




                        cursor.close();

                    }


                } else {
                    // A cancelled picker clears the photo choice so the next save sends only the
                    // text fields.
                    image_status = 0;
                }

                break;

            // The camera app has written the photo to imageFile, the file passed as EXTRA_OUTPUT,
            // so it is read back from disk.
            case 66:
                if (resultCode == RESULT_OK) {


                    // Setting the URI loads the file into the view; the next line relies on the
                    // view now holding a BitmapDrawable.
                    student_img_update.setImageURI(Uri.fromFile(imageFile));
                    Bitmap temp_image_bitmap = ((BitmapDrawable)student_img_update.getDrawable()).getBitmap();
                    // Scales to exactly 150 by 150 without keeping the aspect ratio before
                    // encoding.
                    Bitmap Resized_image_bitmap = getResizedBitmap(temp_image_bitmap,150,150);
                    String temp_image_string = imageToString(Resized_image_bitmap);
                    image_global =  temp_image_string;

                    Log.d("YAMAHA_UPDATE",image_global);

                } else {
                    // A cancelled capture clears the photo choice so a save does not look for a
                    // file that was never written.
                    image_status = 0;
                }

                break;
        }
    }


    /**
     * Only request code 99 is handled here; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 99:

                // grantResults can be empty when the permission request is interrupted, so the
                // length is checked before reading element 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i, "Select Image "), 99);
                } else {
                    Toast.makeText( getBaseContext(), "you don't have permission to access gallery ", Toast.LENGTH_LONG).show();
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
        }

    }

    /**
     * Starts the camera app with request 66 and tells it where to save the full-size photo; the
     * crop and aspect extras ask for a square image, which only camera apps that read those extras
     * act on.
     */
    public void capture_image_from_camera(){
        final Intent capture_img_from_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Also sets folder_to_save and image_file_saved, which the camera branch of the save
        // button and uploadImageFile read later.
        imageFile = getFilePath();

        // With EXTRA_OUTPUT set the photo is written to this file, which is why case 66 reads
        // imageFile rather than the returned intent.
        capture_img_from_camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        capture_img_from_camera.putExtra("crop", "true");
        capture_img_from_camera.putExtra("aspectX", 1);
        capture_img_from_camera.putExtra("aspectY", 1);
        capture_img_from_camera.putExtra("scale", true);

        startActivityForResult(capture_img_from_camera, 66);
    }

    /**
     * Returns the photo file under DCIM/GK_REG on external storage, named from formatDate, and
     * records the folder and file in fields for later use by the upload.
     */
    public File getFilePath(){

        folder_to_save = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/GK_REG/");
        if (!folder_to_save.exists()) {
            // mkdir creates only the last folder level; DCIM must already exist for this to
            // succeed.
            folder_to_save.mkdir();
        }
        // Example: with formatDate "D-Mon-Y-HHmmss" the name is "gk_D-Mon-Y-HHmmss_APP.jpg"; if
        // formatDate is null the name contains "null".
        image_file_saved = new File(folder_to_save, "gk"+"_"+formatDate+"_APP"+".jpg");
        return image_file_saved;
    }
    /**
     * Builds the same file name as getFilePath but in the root of external storage, and also
     * overwrites folder_to_save and image_file_saved.
     */
    public File getFilePathGallery(){

        folder_to_save = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (!folder_to_save.exists()) {
            folder_to_save.mkdir();
        }
        image_file_saved = new File(folder_to_save, "gk"+"_"+formatDate+"_APP"+".jpg");
        return image_file_saved;
    }



    /**
     * Converts a server timestamp in seconds into a yyyy-MM-dd string in the device's time zone.
     */
    private String getBirthDate(long timeStamp) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        // The server value is in seconds and Calendar expects milliseconds, so it is multiplied by
        // 1000; 86400 seconds becomes 86,400,000 ms, one day past the epoch.
        calendar.setTimeInMillis(timeStamp * 1000);
        String date = DateFormat.format("yyyy-MM-dd", calendar).toString();
        return date;
    }

    /**
     * Blocking multipart upload of the camera photo plus all form fields; it must be called off
     * the UI thread, as the save button does.
     */
    void uploadImageFile(String student_id ,String name,String reg_no,String gender,String school,String address,String bDay,String contact,String token) {
        // Rebuilds the path from folder_to_save and file_name_save, both set from the last camera
        // capture, so it points at the file the camera wrote.
        File sourceFile  = new File(folder_to_save,file_name_save);
        file_path = sourceFile.getAbsolutePath();

        Log.d("upload_f_path",file_path);

        OkHttpClient client = new OkHttpClient();

        RequestBody file_body = RequestBody.create(MediaType.parse("jpg"),
                sourceFile);


        // The image part is named after the student, so student 42 uploads "42.jpg" whatever the
        // file is called on the device; the id field also comes from student_id_global.
        RequestBody request_body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("type", "jpg")
                .addFormDataPart("image", student_id_global+".jpg", file_body)
                .addFormDataPart("student_id", student_id_global)
                .addFormDataPart("name", name)
                .addFormDataPart("reg_no", reg_no)
                .addFormDataPart("gender", gender)
                .addFormDataPart("school", school)
                .addFormDataPart("address", address)
                .addFormDataPart("bDay", bDay)
                .addFormDataPart("contact", contact)

                .build();


        Request request = new Request.Builder()


                .url(url_global)
                .post(request_body)
                .addHeader("Authorization","Bearer " + token)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        // try-with-resources closes the response body when the block ends, on success or on a
        // thrown exception.
        try (Response response = client.newCall(request).execute()) {

            if (!response.isSuccessful()) {
                toastFromWorker("Upload failed");
            }

            // Set whether or not the request succeeded, so the response timer closes the dialog
            // either way; an IOException skips this, and the dialog stays until the user cancels
            // it.
            responseIdentifier = 1;
            if (response.isSuccessful()) toastFromWorker("Uploaded data successfully!");


            // Read data on the worker thread
            final String responseData = response.body().string();





            Log.d("NEW_OK_RES", responseData);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same multipart request as uploadImageFile, but the image part is read from the path chosen
     * in the gallery picker.
     */
    void uploadImageFileGallery(String student_id ,String name,String reg_no,String gender,String school,String address,String bDay,String contact,String token) {
        // imagePathGallery is only set when the picker result gives a non-null cursor; otherwise
        // this constructor gets null and throws.
        File sourceFile  = new File(imagePathGallery);
        file_path = sourceFile.getAbsolutePath();

        Log.d("upload_f_path_gallery",file_path);

        OkHttpClient client = new OkHttpClient();

        RequestBody file_body = RequestBody.create(MediaType.parse("jpg"),
                sourceFile);


        RequestBody request_body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("type", "jpg")
                .addFormDataPart("image", student_id_global+".jpg", file_body)
                .addFormDataPart("student_id", student_id_global)
                .addFormDataPart("name", name)
                .addFormDataPart("reg_no", reg_no)
                .addFormDataPart("gender", gender)
                .addFormDataPart("school", school)
                .addFormDataPart("address", address)
                .addFormDataPart("bDay", bDay)
                .addFormDataPart("contact", contact)

                .build();


        Request request = new Request.Builder()


                .url(url_global)
                .post(request_body)
                .addHeader("Authorization","Bearer " + token)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        try (Response response = client.newCall(request).execute()) {

            if (!response.isSuccessful()) {
                toastFromWorker("Upload failed");
            }

            // Lets the polling timer close progressDialog once any HTTP response has arrived.
            responseIdentifier = 1;
            if (response.isSuccessful()) toastFromWorker("Uploaded data successfully!");


            // Read data on the worker thread
            final String responseData = response.body().string();





            Log.d("NEW_OK_RES", responseData);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // the uploads run on a worker thread: their toasts are shown on the UI thread
    private void toastFromWorker(final String text) {
        // Toast.makeText needs to run on a thread with a Looper, so the call is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Scales the bitmap with a matrix so the result is exactly bitmapWidth by bitmapHeight,
     * stretching if the aspect ratios differ.
     */
    public Bitmap getResizedBitmap(Bitmap image, int bitmapWidth, int bitmapHeight) {
        int width = image.getWidth();
        int height = image.getHeight();

        // Example: a 600 by 300 image with a 150 by 150 target gives scale factors 0.25 and 0.5.
        float scaleWidth = ((float) bitmapWidth) / width;
        float scaleHeight = ((float) bitmapHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }


    /**
     * Sends the edited text fields as a form-encoded body and handles the JSON status reply on the
     * UI thread.
     */
    public class Update_Student_Data extends AsyncTask<String, Void, String> {

        /**
         * Values are copied into final fields when the task is built, so edits made to the form
         * after the click do not change what is sent.
         */
        private final String mStID,mName,mRegNo,mGender,mSchool,mAddress,mBday,mContact,mImage;

        String category;
        JSONArray jsonArray;

        Update_Student_Data(String student_id,String name,String reg_no,String gender,String school,String address,String bDay,String contact,String image) {
            this.mStID = student_id;
            this.mName = name;
            this.mRegNo = reg_no;
            this.mGender = gender;
            this.mSchool = school;
            this.mAddress = address;
            this.mBday = bDay;
            this.mContact = contact;
            this.mImage = image;
        }

        /**
         * Returns the whole response as one string, or null if the connection or stream fails.
         */
        @Override
        protected String doInBackground(String... params) {
            String data = "";
            try {

                URL url = new URL( url_global);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");

                connection.setRequestProperty("Authorization","Bearer " + token_global);

                // The body is written to the connection's output stream, so output must be enabled
                // before getOutputStream is called.
                connection.setDoOutput(true);
                connection.setDoInput(true);
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter bufferedWriter = null;
                // StandardCharsets exists only from KitKat on, so the writer and reader are only
                // created on those versions.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }
                // Each key and value is URL-encoded and joined with &, e.g. name "Ann Lee" becomes
                // name=Ann+Lee; the image key is always sent with an empty value.
                String post_data =
                        URLEncoder.encode("student_id", "UTF-8") + "=" +URLEncoder.encode(mStID, "UTF-8") + "&"
                                + URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(mName, "UTF-8") + "&"
                                + URLEncoder.encode("reg_no", "UTF-8") + "=" + URLEncoder.encode(mRegNo, "UTF-8") + "&"
                                + URLEncoder.encode("gender", "UTF-8") + "=" + URLEncoder.encode(mGender, "UTF-8") + "&"
                                + URLEncoder.encode("school", "UTF-8") + "=" + URLEncoder.encode(mSchool, "UTF-8") + "&"
                                + URLEncoder.encode("address", "UTF-8") + "=" + URLEncoder.encode(mAddress, "UTF-8") + "&"
                                + URLEncoder.encode("bDay", "UTF-8") + "=" + URLEncoder.encode(mBday, "UTF-8") + "&"
                                + URLEncoder.encode("contact", "UTF-8") + "=" + URLEncoder.encode(mContact, "UTF-8") + "&"
                                + URLEncoder.encode("image", "UTF-8") + "=" +URLEncoder.encode("", "UTF-8");


                bufferedWriter.write(post_data);
                bufferedWriter.close();
                outputStream.close();
                InputStream inputStream = connection.getInputStream();

                BufferedReader bufferedReader = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    // Lines are read as ISO-8859-1 and joined without separators, so line breaks
                    // in the reply are dropped before JSON parsing.
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                String line = "";
                // readLine returns null at end of stream, which ends the loop.
                while ((line = bufferedReader.readLine()) != null) {
                    data += line;

                }

                bufferedReader.close();
                inputStream.close();
                connection.disconnect();
                return data;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * A null result or unparsable JSON ends in the catch, which closes the activity.
         */
        @Override
        protected void onPostExecute(String result) {
            try {

                Log.d("update_response",result);
                responseIdentifier = 1;


                // The reply is expected to be an object with a string "status" field.
                JSONObject obj = new JSONObject(result);

                String status = obj.getString("status");


                // Both "true" and "false" show a toast and leave the screen; any other status
                // leaves the screen open with no message.
                switch (status){

                    case "true":
                        progressControllerUp = 1;
                        Toast.makeText(getBaseContext(), "Student updated successfully", Toast.LENGTH_LONG).show();
                        onBackPressed();


                        break;

                    case "false":
                        progressControllerUp = 1;
                        Toast.makeText(getBaseContext(), "Update failed , Please try again!", Toast.LENGTH_LONG).show();
                        onBackPressed();

                        break;

                }

            }catch (Exception e){
                finish();
            }

        }
        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Fetches one student's record and fills the form and photo with it.
     */
    public class Get_Student_Due_On_Provider extends AsyncTask<String, Void, String> {

        private final String mStudent;

        JSONArray jsonArray;

        Get_Student_Due_On_Provider(String student) {
            this.mStudent = student;
        }

        /**
         * Posts "student=<id>" form-encoded and returns the raw reply, or null on a network error.
         */
        @Override
        protected String doInBackground(String... params) {
            String data = "";
            try {

                URL url = new URL( "https://tms.example/tms2/api/get_student_due_on_provider");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");

                connection.setRequestProperty("Authorization","Bearer " + token_global);

                connection.setDoOutput(true);
                connection.setDoInput(true);
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter bufferedWriter = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }
                // Only the student id is sent; the bearer token goes in the Authorization header.
                String post_data =
                        URLEncoder.encode("student", "UTF-8") + "=" +URLEncoder.encode(mStudent, "UTF-8");


                bufferedWriter.write(post_data);
                bufferedWriter.close();
                outputStream.close();
                InputStream inputStream = connection.getInputStream();

                BufferedReader bufferedReader = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    data += line;

                }

                bufferedReader.close();
                inputStream.close();
                connection.disconnect();
                return data;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread, so it can write to the views directly.
         */
        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                finish();
                return;
            }
            try {

                // Set before parsing so the loading dialog closes even if the JSON turns out to be
                // invalid.
                progressController = 1;
                JSONObject obj = new JSONObject(result);

                // getString returns the text of the "student" value, so this accepts either a
                // nested object or a string holding JSON.
                JSONObject obj_in = new JSONObject(obj.getString("student"));

                String st_name = obj_in.getString("name");
                String st_reg_no = obj_in.getString("reg_no");
                String st_gender = obj_in.getString("gender");
                String st_school = obj_in.getString("school");
                String st_address = obj_in.getString("address");
                String st_bDay = obj_in.getString("bDay");
                String st_contact = obj_in.getString("contact");
                String st_image = obj_in.getString("image");

                image_name_global = st_image;

                // The image field is a file name appended to the Student_data path; Picasso
                // fetches it asynchronously and crops it to a circle.
                String image_url = "https://tms.example/tms2/Student_data/"+st_image;


                Picasso.get().load(image_url).transform(new CropCircleTransformation()).into(student_img_update);
                Log.d("IMAGE_NAME",image_url);




                et_student_name.setText(st_name);
                et_reg_number.setText(st_reg_no);
                et_student_gender.setText(st_gender);
                et_student_school.setText(st_school);
                et_student_address.setText(st_address);
                et_student_contact.setText(st_contact);

                // bDay arrives as seconds since the epoch; the formatted date is split on "-" into
                // year, month and day, each zero-padded, for the three boxes.
                String[] segments_date = getBirthDate(Long.parseLong(st_bDay)).split("-");


                    et_b_day_year.setText(segments_date[0]);
                    et_b_day_month.setText(segments_date[1]);
                    et_b_day_date.setText(segments_date[2]);



            } catch (JSONException e) {
                finish();
            }

        }
    }
}
