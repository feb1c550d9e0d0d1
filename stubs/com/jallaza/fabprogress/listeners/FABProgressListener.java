// Stand-in for the fabprogress library's FABProgressListener: onFABProgressAnimationEnd() is called when the progress has ended.
package com.jallaza.fabprogress.listeners;

public interface FABProgressListener {
    void onFABProgressAnimationEnd();
}
