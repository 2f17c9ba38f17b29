package com.zbar.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for an outside library that no registry serves: the scanner's camera preview. The
 * camera is a device and is not rebuilt: this view opens no camera and decodes nothing. a()
 * "starts" the preview and returns true (the camera opened); b() stops it. A run hands a decoded
 * text to onDecoded(String), as the decoder would: while the preview runs, it goes to the
 * callback set by setScanCallback; otherwise it is dropped.
 */
public class CameraPreview extends FrameLayout
{
    private e callback;
    private boolean previewing;

    public CameraPreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setScanCallback(e callback)
    {
        this.callback = callback;
    }

    public boolean a()
    {
        previewing = true;
        return true;
    }

    public void b()
    {
        previewing = false;
    }

    public void onDecoded(String text)
    {
        if (previewing)
            callback.a(text);
    }
}
