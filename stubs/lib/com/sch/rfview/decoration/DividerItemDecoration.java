/*
 * getItemOffsets reserves the same 1 px that onDraw fills at each visible child's bottom or right
 * edge, so rows never cover the line; the context goes unused.
 */
package com.sch.rfview.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stand-in for an outside library that no registry serves: a divider decoration for
 * AnimRFRecyclerView, a 1 px grey line after each row (below it when the orientation is vertical,
 * right of it when horizontal). The boolean is taken and unused: its only caller gives it no
 * meaning.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration
{
    private final Paint paint = new Paint();
    private final boolean vertical;

    public DividerItemDecoration(Context context, int orientation, boolean unused)
    {
        vertical = orientation == LinearLayoutManager.VERTICAL;
        paint.setColor(0xFFDDDDDD);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        outRect.set(0, 0, vertical ? 0 : 1, vertical ? 1 : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            View child = parent.getChildAt(i);
            if (vertical)
                c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + 1, paint);
            else
                c.drawRect(child.getRight(), child.getTop(), child.getRight() + 1, child.getBottom(), paint);
        }
    }
}
