/*
 * Adds nothing to LinearLayoutManager's defaults.
 */
package com.sch.rfview.manager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Stand-in for an outside library that no registry serves: the layout manager paired with
 * AnimRFRecyclerView, a vertical LinearLayoutManager.
 */
public class AnimRFLinearLayoutManager extends LinearLayoutManager
{
    public AnimRFLinearLayoutManager(Context context)
    {
        super(context);
    }
}
