package com.bigkoo.pickerview.b;

import android.content.Context;

import com.bigkoo.pickerview.d.e;
import com.bigkoo.pickerview.f.b;

/**
 * Stand-in for an outside library that no registry serves: the time picker's builder. Only the
 * cancel and OK texts reach the picker. The fields shown (a(boolean[])), their labels
 * (a(String x6)), b(boolean) and a(boolean) are taken and unused: the platform pickers inside
 * f.b always show year, month, day, hour and minute, which is what every caller asks for.
 */
public class a
{
    private final Context context;
    private final e listener;
    private String cancelText;
    private String okText;

    public a(Context context, e listener)
    {
        this.context = context;
        this.listener = listener;
    }

    public a a(boolean[] type)
    {
        return this;
    }

    public a a(String year, String month, String day, String hours, String minutes, String seconds)
    {
        return this;
    }

    public a b(boolean value)
    {
        return this;
    }

    public a a(boolean value)
    {
        return this;
    }

    public a b(String cancelText)
    {
        this.cancelText = cancelText;
        return this;
    }

    public a a(String okText)
    {
        this.okText = okText;
        return this;
    }

    public b a()
    {
        return new b(context, listener, cancelText, okText);
    }
}
