package com.draneren.schoolbusattendance;

import android.content.Context;

/**
 * Background_Task under the name Share_Location_Activity uses for its "location" posts.
 */
public class Post_Location_data extends Background_Task {

    public Post_Location_data(Context context) {
        super(context);
    }
}
