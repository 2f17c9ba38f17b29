package com.bigkoo.pickerview.d;

import android.view.View;

import java.util.Date;

/**
 * Stand-in for an outside library that no registry serves: the time picker's listener. a() gets
 * the date and time picked on OK, and the picker view.
 */
public interface e
{
    void a(Date date, View v);
}
