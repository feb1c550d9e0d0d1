// Stand-in for the Connect SDK's ServiceSubscription: handle of a subscription; the TV keeps calling its listener
// until unsubscribe.
package com.connectsdk.service.command;

public interface ServiceSubscription<T> {
    void unsubscribe();
}
