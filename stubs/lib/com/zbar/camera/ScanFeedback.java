/*
 * Vibrates for 200 ms through the context's vibrator service.
 */
package com.zbar.camera;

import android.content.Context;
import android.os.Vibrator;

/**
 * Stand-in for an outside library that no registry serves: the scanner's feedback. play() gives a
 * short vibration (the app asks for VIBRATE).
 */
public class ScanFeedback
{
    private final Context context;

    public ScanFeedback(Context context)
    {
        this.context = context;
    }

    public void play()
    {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
    }
}
