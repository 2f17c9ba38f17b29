/*
 * Keeps the context, listener and button texts until build() hands them to a new TimePickerView.
 * Each setter returns the builder, and texts never set reach the picker as null.
 */
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

/**
 * Stand-in for an outside library that no registry serves: the time picker's builder. Only the
 * cancel and OK texts reach the picker. The fields shown (setType), their labels (setLabel),
 * isCenterLabel and isDialog are taken and unused: the platform pickers inside TimePickerView
 * always show year, month, day, hour and minute, which is what every caller asks for.
 */
public class TimePickerBuilder
{
    private final Context context;
    private final OnTimeSelectListener listener;
    private String cancelText;
    private String submitText;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    public TimePickerBuilder setType(boolean[] type)
    {
        return this;
    }

    public TimePickerBuilder setLabel(String year, String month, String day, String hours, String minutes, String seconds)
    {
        return this;
    }

    public TimePickerBuilder isCenterLabel(boolean centerLabel)
    {
        return this;
    }

    public TimePickerBuilder isDialog(boolean dialog)
    {
        return this;
    }

    public TimePickerBuilder setCancelText(String cancelText)
    {
        this.cancelText = cancelText;
        return this;
    }

    public TimePickerBuilder setSubmitText(String submitText)
    {
        this.submitText = submitText;
        return this;
    }

    public TimePickerView build()
    {
        return new TimePickerView(context, listener, cancelText, submitText);
    }
}
