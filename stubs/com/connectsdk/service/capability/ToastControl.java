// Stand-in for the Connect SDK's ToastControl: only the type is used here (no toast is ever sent).
package com.connectsdk.service.capability;

public interface ToastControl {
}
