/*
 * Tunes the shared mouse screen for a Netcast TV. Scroll events are throttled by accumulating
 * vertical distance, both sensitivities are 1.0, and exit is sent as a raw key code. No capability
 * is supported.
 */
package com.jallaza.remotec.ui.netcast;

import com.connectsdk.service.NetcastTVService;
import com.jallaza.remotec.ui.capability.Capability;
import com.jallaza.remotec.ui.common.MouseFragment;

public class NetcastMouseFragment extends MouseFragment<NetcastTVService> {

    /**
     * Adds the absolute vertical movement to a running sum, and a zero distance resets the sum
     * first. For example, moves of 20 and 20 give 40, which exceeds 35, so the second call returns
     * true and carries 5 forward.
     */
    @Override
    protected boolean shouldScroll(float distanceY) {
        if (distanceY == 0) {
            //reset
            accumulatedDistance = 0;
        }
        accumulatedDistance += Math.abs(distanceY);

        // Only one step is allowed per call, even when the sum exceeds several multiples of 35;
        // the remainder carries over to later calls.
        if (accumulatedDistance > MOVE_SCROLL_DISTANCE_DECREASE) {
            accumulatedDistance -= MOVE_SCROLL_DISTANCE_DECREASE;
            return true;
        }
        return false;
    }

    @Override
    protected float getScrollSensitivity() {
        return 1.0f;
    }

    @Override
    protected float getPointerSensitivity() {
        return 1.0f;
    }

    @Override
    public String getServiceName() {
        return "Netcast TV";
    }

    @Override
    protected void handleCapability(Capability.Capa capa) {

    }

    @Override
    protected boolean isCapaSupported(Capability.Capa capa) {
        return false;
    }

    @Override
    protected void onExitRequested() {
        final NetcastTVService service = getService();
        if (service == null)
            return;
        // Same exit key code as the other Netcast fragments.
        service.sendKeyCodeCustom(412, null);
    }

    /**
     * Running distance kept between shouldScroll calls.
     */
    private float accumulatedDistance = 0;
    private static final float MOVE_SCROLL_DISTANCE_DECREASE = 35.0f;
}
