/*
 * A RecyclerView that wraps the framework attach step so a failed attach is reported through
 * StatsClient event 252 before the original exception leaves the method. A successful retry is
 * reported too, and the failure is then swallowed.
 */
package com.selnemex.forel.skumbria.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.network.stats.StatsClient;

// If attaching a child fails while it still has a parent, the child is detached from that parent
// and attached again; the outcome is reported in either case.
public class DebugRecyclerView extends RecyclerView {

    public DebugRecyclerView(Context context) {
        super(context);
    }

    public DebugRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DebugRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        String comment = null;
        try {
            super.attachViewToParent(child, index, params);
        } catch (Exception e) {
            e.printStackTrace();
            // This string is built only on failure. i is the index, t the child's tag, p whether
            // the child still has a parent, and e the first exception's message and class. f is
            // completed with 1 after a successful retry, or with 0 otherwise.
            comment = "i: " + index + ",t: " + child.getTag()  + ",p: " + (child.getParent()!=null)+ ",e: " +
                    e.getMessage() + "_" + e.getClass().getSimpleName() + ",f:";
            try {
                if (child.getParent()==null) {
                    comment += "0";
                    new StatsClient().logEvent(252, comment);
                    // This rethrow lands in the inner catch, where the identity check passes it on
                    // without logging a second time.
                    throw e;
                }
                ((ViewGroup)child.getParent()).removeView(child);
                super.attachViewToParent(child, index, params);
                comment += "1";
                new StatsClient().logEvent(252, comment);
            } catch (Exception e1) {
                if (e1 == e) throw e;
                comment += "0,e1:" + e1.getMessage() + "__" + e1.getClass().getSimpleName();
                new StatsClient().logEvent(252, comment);
                throw e;
            }
        }

    }

}
