package com.draneren.schoolbusattendance;

import android.content.Context;

/**
 * Background_Task under the name its caller uses.
 */
public class Background_Task_Not_In extends Background_Task {

    public Background_Task_Not_In(Context context) {
        super(context);
    }
}
