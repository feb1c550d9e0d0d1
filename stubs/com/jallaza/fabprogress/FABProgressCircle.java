// Stand-in for the fabprogress library's FABProgressCircle: a FrameLayout wrapping the FAB. attachListener sets the
// listener, show() shows the progress ring, beginFinalAnimation() ends it and then calls
// listener.onFABProgressAnimationEnd(), hide() hides it.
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

    public void attachListener(FABProgressListener listener) {
        this.listener = listener;
    }

    public void show() {
        progressBar.setVisibility(VISIBLE);
    }

    public void beginFinalAnimation() {
        progressBar.setVisibility(GONE);
        listener.onFABProgressAnimationEnd();
    }

    public void hide() {
        progressBar.setVisibility(GONE);
    }
}
