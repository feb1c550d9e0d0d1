// Stand-in for the fabprogress library's FABProgressCircle: a FrameLayout wrapping the FAB, with the member
// names the app calls: a(listener) sets the listener, a() shows the progress ring, c() ends it and then calls
// listener.t_(), b() hides it.
package com.jallaza.fabprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.jallaza.fabprogress.listeners.FABProgressListener;

public class FABProgressCircle extends FrameLayout {

    private final ProgressBar progressBar;
    private FABProgressListener listener;

    public FABProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        // Drawn above the FAB, whose elevation would otherwise cover the ring.
        progressBar.setTranslationZ(100);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void a(FABProgressListener listener) {
        this.listener = listener;
    }

    public void a() {
        progressBar.setVisibility(VISIBLE);
    }

    public void c() {
        progressBar.setVisibility(GONE);
        listener.t_();
    }

    public void b() {
        progressBar.setVisibility(GONE);
    }
}
