/*
 * Called by TimePickerView after both dialogs.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

/**
 * Stand-in for an outside library that no registry serves: the time picker's listener.
 * onTimeSelect gets the date and time picked on OK, and the picker view.
 */
public interface OnTimeSelectListener
{
    void onTimeSelect(Date date, View v);
}
