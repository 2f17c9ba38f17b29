/*
 * One Calendar serves both dialogs, so the date picked first is kept when the time is set, and
 * cancelling either dialog calls nothing. The library instead shows wheel columns in a single
 * view.
 */
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/**
 * Stand-in for an outside library that no registry serves: the time picker. show() shows the
 * platform's DatePickerDialog, set to now; its OK shows a 24-hour TimePickerDialog; that OK calls
 * the listener with the date and time picked (seconds 0) and the TimePicker.
 */
public class TimePickerView
{
    private final Context context;
    private final OnTimeSelectListener listener;
    private final String cancelText;
    private final String submitText;

    public TimePickerView(Context context, OnTimeSelectListener listener, String cancelText, String submitText)
    {
        this.context = context;
        this.listener = listener;
        this.cancelText = cancelText;
        this.submitText = submitText;
    }

    public void show()
    {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        DatePickerDialog dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day)
            {
                calendar.set(year, month, day);
                TimePickerDialog timeDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute)
                    {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        listener.onTimeSelect(calendar.getTime(), view);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                show(timeDialog, timeDialog);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        show(dateDialog, dateDialog);
    }

    /** Puts the caller's texts on the buttons, keeping the dialog's own handling of them. */
    private void show(android.app.AlertDialog dialog, DialogInterface.OnClickListener buttons)
    {
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, submitText, buttons);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, buttons);
        dialog.show();
    }
}
