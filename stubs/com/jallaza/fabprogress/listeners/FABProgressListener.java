// Stand-in for the fabprogress library's FABProgressListener: t_() is called when the progress has ended.
package com.jallaza.fabprogress.listeners;

public interface FABProgressListener {
    void t_();
}
