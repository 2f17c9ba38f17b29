/*
 * setScanCallback must come before start(), since onDecoded calls the callback without a check
 * while the preview runs.
 */
package com.zbar.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for an outside library that no registry serves: the scanner's camera preview. The
 * camera is a device and is not rebuilt: this view opens no camera and decodes nothing. start()
 * "starts" the preview and returns true (the camera opened); stop() stops it. A run hands a decoded
 * text to onDecoded(String), as the decoder would: while the preview runs, it goes to the
 * callback set by setScanCallback; otherwise it is dropped.
 */
public class CameraPreview extends FrameLayout
{
    private ScanCallback callback;
    private boolean previewing;

    public CameraPreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setScanCallback(ScanCallback callback)
    {
        this.callback = callback;
    }

    public boolean start()
    {
        previewing = true;
        return true;
    }

    public void stop()
    {
        previewing = false;
    }

    public void onDecoded(String text)
    {
        if (previewing)
            callback.onScanResult(text);
    }
}
