/*
 * The wrapper reads loading and footer as they are at each call, so the idle scroll and
 * loadMoreComplate() call notifyDataSetChanged to add or drop the footer row. setRefresh and
 * load-more call the listener directly, so setLoadDataListener must come first. The scroll check
 * needs a LinearLayoutManager.
 */
package com.sch.rfview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for an outside library that no registry serves: a RecyclerView with refresh and
 * load-more, written from the app's calls. setRefresh(true) calls the listener's onRefresh() at
 * once. A scroll (drag or fling) that comes to rest with the last row on screen calls onLoadMore(),
 * showing the footer given to addFootView(View) until loadMoreComplate(). No load-more starts while
 * a refresh (until refreshComplate()) or another load-more is running. setAdapter wraps the
 * adapter in one that adds the footer row.
 */
public class AnimRFRecyclerView extends RecyclerView
{
    public interface LoadDataListener
    {
        void onRefresh();

        void onLoadMore();
    }

    private static final int FOOTER = Integer.MIN_VALUE;

    private LoadDataListener listener;
    private View footer;
    private boolean refreshing;
    private boolean loading;

    public AnimRFRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView view, int state)
            {
                if (state == SCROLL_STATE_IDLE && !refreshing && !loading
                        && ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition() == getAdapter().getItemCount() - 1)
                {
                    loading = true;
                    getAdapter().notifyDataSetChanged();
                    listener.onLoadMore();
                }
            }
        });
    }

    public void setLoadDataListener(LoadDataListener listener)
    {
        this.listener = listener;
    }

    public void setRefresh(boolean refresh)
    {
        refreshing = refresh;
        if (refresh)
            listener.onRefresh();
    }

    /** Footer shown while more is loading. */
    public void addFootView(View footer)
    {
        this.footer = footer;
    }

    /** Ends loading more. */
    public void loadMoreComplate()
    {
        loading = false;
        getAdapter().notifyDataSetChanged();
    }

    /** Ends a refresh. */
    public void refreshComplate()
    {
        refreshing = false;
    }

    @Override
    public void setAdapter(Adapter adapter)
    {
        super.setAdapter(new Wrapper(adapter));
    }

    /** The screen's adapter plus the footer row while more is loading. */
    private class Wrapper extends Adapter<ViewHolder>
    {
        private final Adapter inner;

        Wrapper(Adapter inner)
        {
            this.inner = inner;
        }

        @Override
        public int getItemCount()
        {
            return inner.getItemCount() + (loading && footer != null ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position)
        {
            return position < inner.getItemCount() ? inner.getItemViewType(position) : FOOTER;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int type)
        {
            return type == FOOTER ? new ViewHolder(footer) {} : inner.onCreateViewHolder(parent, type);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            if (position < inner.getItemCount())
                inner.onBindViewHolder(holder, position);
        }
    }
}
