// Stand-in for the Connect SDK's MouseControl: the TV's pointer (show, move, click, scroll).
package com.connectsdk.service.capability;

public interface MouseControl {
    void connectMouse();

    void click();

    void move(double dx, double dy);

    void scroll(double dx, double dy);
}
