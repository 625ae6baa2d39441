package com.draneren.schoolbusattendance.shadows;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's own ShadowZoomButtonsController skips the real constructor, so the controller
 * has no views, and osmdroid 5.2's MapView then hits a NullPointerException in
 * setZoomInEnabled/setZoomOutEnabled/setVisible. Registered in robolectric.properties.
 */
@Implements(ZoomButtonsController.class)
public class ShadowOsmZoomButtonsController extends ShadowZoomButtonsController {

    private boolean visible;

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    @Implementation
    protected boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
