package com.draneren.schoolbusattendance;

import android.content.Context;

/**
 * Background_Task under the name its caller uses.
 */
public class Background_Task_InParent extends Background_Task {

    public Background_Task_InParent(Context context) {
        super(context);
    }
}
