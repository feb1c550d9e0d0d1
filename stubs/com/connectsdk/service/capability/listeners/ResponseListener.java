// Stand-in for the Connect SDK's ResponseListener: the answer of one call to the TV, delivered on the main thread
// (NetcastTVService.ssCheckIndexM3u8 alone answers on the TV's own thread).
package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

public interface ResponseListener<T> {
    void onSuccess(T object);

    void onError(ServiceCommandError error);
}
