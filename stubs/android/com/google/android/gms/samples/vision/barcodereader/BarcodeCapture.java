package com.google.android.gms.samples.vision.barcodereader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever;

/**
 * Stub: stands in for the Mobile Vision camera fragment. The camera is a device: this plain
 * fragment shows an empty preview area and only holds the retriever; a run delivers a scan by
 * calling the retriever's onRetrieved(Barcode), as the camera would.
 */
public class BarcodeCapture extends Fragment {

    private BarcodeRetriever retriever;

    public void setRetrieval(BarcodeRetriever retriever) {
        this.retriever = retriever;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
