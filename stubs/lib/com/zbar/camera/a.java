package com.zbar.camera;

import android.content.Context;
import android.os.Vibrator;

/**
 * Stand-in for an outside library that no registry serves: the scanner's feedback. a() gives a
 * short vibration (the app asks for VIBRATE).
 */
public class a
{
    private final Context context;

    public a(Context context)
    {
        this.context = context;
    }

    public void a()
    {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
    }
}
