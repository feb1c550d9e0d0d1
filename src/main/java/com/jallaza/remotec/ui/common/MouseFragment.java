/*
 * Touch pad, scroll pad and navigation buttons that drive the TV's pointer and keys, gated by
 * purchase status and trial time. It is locked when the item is not purchased and getTrialTime is
 * at or before the current time. onCreateView does its work only with a connected device. When
 * locked, buttons and pads call onProFeatureLocked through promptClickListener. Otherwise buttons
 * get normal handlers, the arrows repeat on long press, and setupTouchPads feeds touches through
 * two GestureDetectors to MouseControl. The lock test is repeated in the tap, OK, arrow and
 * long-press handlers, so a trial that ends during use takes effect without rebuilding the view.
 */
package com.jallaza.remotec.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MouseControl;
import com.jallaza.remotec.IActivityInterface;
import com.jallaza.remotec.IBillingManager;
import com.jallaza.remotec.ISmartTvProvider;
import com.jallaza.remotec.R;
import com.jallaza.remotec.util.tinacbilling.IItemInfo;

/***
 * The {@link Fragment} of Mouse cursor panel.
 *
 */
public abstract class MouseFragment<T> extends BaseRemoteFragment<T> implements View.OnClickListener {

    // Scroll vibration and direction preferences
    private boolean vibrateOnScroll = true;
    /**
     * +1 when prefkey_scroll_direction is true (the default), -1 otherwise. It multiplies both
     * scroll and fling amounts.
     */
    private int scrollDirection = 1;

    /**
     * Both detectors are built whenever a device is connected, but they receive events only
     * through the listeners installed by setupTouchPads.
     */
    GestureDetectorCompat touchPadDetector;
    GestureDetectorCompat scrollPadDetector;
    View.OnTouchListener scrollPadListener;
    View.OnTouchListener touchPadListener;
    /**
     * Assigned only in setupTouchPads; when the provider returns none, both pads are made
     * invisible.
     */
    MouseControl mouseControl;
    /**
     * Captured once in onCreateView and reused by every later lock test, while the trial time is
     * read again from IBillingManager each time.
     */
    IItemInfo purchaseItem;

    /**
     * Requires the activity to implement IActivityInterface; used by every locked button and pad.
     */
    View.OnClickListener promptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IActivityInterface iActivityInterface = (IActivityInterface) getActivity();
            iActivityInterface.onProFeatureLocked();
        }
    };

    /**
     * getScrollSensitivity is read on each scroll event, while getPointerSensitivity is read once
     * per onCreateView.
     */
    abstract protected float getScrollSensitivity();
    abstract protected float getPointerSensitivity();
    /**
     * Also called with 0 on every scroll-pad touch-down, and that result is ignored.
     */
    abstract protected boolean shouldScroll(float distanceY);
    protected abstract void onExitRequested();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on each resume so preference changes apply on return to the panel; both keys
        // default to true.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        vibrateOnScroll = sharedPreferences.getBoolean("prefkey_scroll_vibrate", true);
        boolean bUpDirection = sharedPreferences.getBoolean("prefkey_scroll_direction", true);
        scrollDirection = bUpDirection == true ? 1 : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mouseView = inflater.inflate(R.layout.fragment_mouse, container, false);
        final ISmartTvProvider tvProvider = getRemoteProvider();
        final ConnectableDevice currentDevice = tvProvider.getCurrentDevice();
        if (currentDevice != null) {
            // Example of the lock test: with the item unpurchased, a trial time of 1000 and a
            // current time of 2000, 1000 <= 2000, so the panel is locked.
            final IBillingManager iBillingManager = (IBillingManager) getActivity().getApplication();
            purchaseItem = iBillingManager.getItemInfo();
            if (purchaseItem.isPurchased() == false && iBillingManager.getTrialTime() <= System.currentTimeMillis()) {
                // Not purchased and trial is over: every button shows the purchase prompt
                setupButtonWithPrompt(mouseView, R.id.btn_back, true, this);
                setupButtonWithPrompt(mouseView, R.id.btn_exit, true, this);
                setupButtonWithPrompt(mouseView, R.id.btn_home, true, this);
                // In the locked branch back, exit and home are shown for every device, while the
                // others keep their capability test; all of them only show the prompt.
                setupButtonWithPrompt(mouseView, R.id.btn_keyboard, currentDevice.hasCapability("TextInputControl.Subscribe"), this);
                setupButtonWithPrompt(mouseView, R.id.btn_arrow_up, currentDevice.hasCapability(KeyControl.Up), this);
                setupButtonWithPrompt(mouseView, R.id.btn_arrow_down, currentDevice.hasCapability(KeyControl.Down), this);
                setupButtonWithPrompt(mouseView, R.id.btn_arrow_left, currentDevice.hasCapability(KeyControl.Left), this);
                setupButtonWithPrompt(mouseView, R.id.btn_arrow_right, currentDevice.hasCapability(KeyControl.Right), this);
                setupButtonWithPrompt(mouseView, R.id.btn_ok, currentDevice.hasCapability(KeyControl.OK), this);
            }
            else {
                // Purchased or still within the trial: buttons work normally
                boolean bSupportKeyControl =
                          currentDevice.hasCapability(KeyControl.Back);

                // Here back, exit and home all depend on the Back capability.
                setupButton(mouseView, R.id.btn_back, bSupportKeyControl, this);
                setupButton(mouseView, R.id.btn_exit, bSupportKeyControl, this);
                setupButton(mouseView, R.id.btn_home, bSupportKeyControl, this);
                setupButton(mouseView, R.id.btn_keyboard, currentDevice.hasCapability("TextInputControl.Subscribe"), this);
                setupButton(mouseView, R.id.btn_arrow_up, currentDevice.hasCapability(KeyControl.Up), this);
                setupButton(mouseView, R.id.btn_arrow_down, currentDevice.hasCapability(KeyControl.Down), this);
                setupButton(mouseView, R.id.btn_arrow_left, currentDevice.hasCapability(KeyControl.Left), this);
                setupButton(mouseView, R.id.btn_arrow_right, currentDevice.hasCapability(KeyControl.Right), this);
                setupButton(mouseView, R.id.btn_ok, currentDevice.hasCapability(KeyControl.OK), this);
                // Long-press repeat is attached only to the four arrows, and only on this unlocked
                // path.
                attachLongPressRepeat(mouseView, R.id.btn_arrow_up);
                attachLongPressRepeat(mouseView, R.id.btn_arrow_down);
                attachLongPressRepeat(mouseView, R.id.btn_arrow_left);
                attachLongPressRepeat(mouseView, R.id.btn_arrow_right);
            }

            // Captured by the touch pad's onScroll, so a change in pointer sensitivity applies
            // only to a newly created view.
            final float sensitivity = getPointerSensitivity();
            final Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

            // Touch pad touch manager
            touchPadDetector = new GestureDetectorCompat( getActivity().getApplicationContext(), new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent motionEvent) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent motionEvent) { }

                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    final IBillingManager iBillingManager = (IBillingManager) getActivity().getApplication();
                    // Checked again on each tap: after the trial ends, a tap calls onProFeatureLocked
                    // instead of clicking.
                    if (purchaseItem.isPurchased() == false && iBillingManager.getTrialTime() <= System.currentTimeMillis()) {

                        IActivityInterface iActivityInterface = (IActivityInterface) getActivity();
                        iActivityInterface.onProFeatureLocked();
                        return true;
                    }

                    mouseControl.click();
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float distanceX, float distanceY) {

                    // GestureDetector reports distance as previous minus current position, so it
                    // is negated to move the pointer with the finger. A 10 px move right gives
                    // distanceX = -10 and moves +10 × sensitivity.
                    final float x = distanceX * -1;
                    final float y = distanceY * -1;

                    mouseControl.move(
                            x * sensitivity,
                            y * sensitivity
                    );

                    return false;
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) { }

                @Override
                public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
                    return false;
                }
            });

            // Scroll pad touch manager
            scrollPadDetector = new GestureDetectorCompat(getActivity().getApplicationContext(), new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent motionEvent) {
                    // When enabled, each scroll-pad touch-down gives a 70 ms vibration.
                    if (vibrateOnScroll) {
                        vib.vibrate(70);
                    }

                    shouldScroll(0);

                    return false;
                }

                @Override
                public void onShowPress(MotionEvent motionEvent) { }

                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float distanceX, float distanceY) {
                    // The amount is direction × distanceY × getScrollSensitivity(). For example,
                    // distanceY = 20, sensitivity 0.5 and direction -1 give -10. It is not negated
                    // the way the touch pad is.
                    if (shouldScroll(distanceY)) {
                        mouseControl.scroll(0,  scrollDirection * (distanceY * getScrollSensitivity()));
                    }

                    return false;
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) { }

                @Override
                public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
                    // A fling scrolls by direction × -velocityY × 10, the opposite sign to
                    // onScroll. For example, velocityY = 100 with direction 1 gives -1000.
                    mouseControl.scroll(0, scrollDirection * (velocityY * -1 * 10));

                    return false;
                }
            });

            // Once a long press fires, GestureDetector stops reporting scrolls for that gesture,
            // so disabling it lets a held finger keep scrolling.
            scrollPadDetector.setIsLongpressEnabled( false );

            // When locked, the pads get only the prompt click listener, so no gesture reaches
            // MouseControl and mouseControl stays null.
            if (purchaseItem.isPurchased() == false && iBillingManager.getTrialTime() <= System.currentTimeMillis()) {

                touchPadListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                };

                scrollPadListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                };

                View scrollArea = mouseView.findViewById(R.id.scroll_view);
                View touchArea = mouseView.findViewById(R.id.touch_view);

                touchArea.setOnClickListener(promptClickListener);
                scrollArea.setOnClickListener(promptClickListener);


            }
            else {
                setupTouchPads(mouseView, tvProvider);
            }

        }
        return mouseView;
    }

    /**
     * Both listeners return true to consume every event, so each detector sees the complete
     * down-move-up sequence of a gesture.
     */
    private void setupTouchPads(View mouseView, final ISmartTvProvider tvProvider) {
        touchPadListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchPadDetector.onTouchEvent(motionEvent);

                return true;
            }
        };

        scrollPadListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                scrollPadDetector.onTouchEvent(motionEvent);

                return true;
            }
        };

        View scrollArea = mouseView.findViewById(R.id.scroll_view);
        View touchArea = mouseView.findViewById(R.id.touch_view);
        touchArea.setOnTouchListener(touchPadListener);
        scrollArea.setOnTouchListener(scrollPadListener);

        // connectMouse is called before the pads are shown; without a MouseControl the pads stay
        // invisible.
        mouseControl = tvProvider.getMouseControl();
        if (mouseControl != null) {
            mouseControl.connectMouse();
            touchArea.setVisibility(View.VISIBLE);
            scrollArea.setVisibility(View.VISIBLE);
        } else {
            touchArea.setVisibility(View.INVISIBLE);
            scrollArea.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * The listener argument is not used: every button set up here gets promptClickListener.
     */
    public void setupButtonWithPrompt(View rootView, int btnId, boolean bSupportedDevice, View.OnClickListener listener) {
        View btn = rootView.findViewById(btnId);
        if (btn == null) {
            return;
        }
        btn.setVisibility(bSupportedDevice ? View.VISIBLE : View.INVISIBLE);
        btn.setOnClickListener(promptClickListener);
    }

    /**
     * Buttons set up while locked never reach here. OK and the arrows still recheck the trial, so
     * expiry during use sends them to onProFeatureLocked.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_exit:
                onExitRequested();
                break;
            case R.id.btn_back:
                sendBackKey();
                break;
            case R.id.btn_home:
                sendHomeKey();
                break;
            case R.id.btn_keyboard:
                // The keyboard request is passed to the activity, and only a null activity is
                // checked.
                IActivityInterface iActivityInterface = (IActivityInterface)getActivity();
                if (iActivityInterface != null) {
                    iActivityInterface.onKeyboardRequested();
                }
                break;
            case R.id.btn_arrow_up:
            case R.id.btn_arrow_down:
            case R.id.btn_arrow_left:
            case R.id.btn_arrow_right:
                sendArrowKey(id);
                break;
            case R.id.btn_ok:
                final IBillingManager iBillingManager = (IBillingManager) getActivity().getApplication();
                // OK rechecks the lock on each click, so it shows the prompt once the trial has
                // ended.
                if (purchaseItem.isPurchased() == false && iBillingManager.getTrialTime() <= System.currentTimeMillis()) {

                    IActivityInterface iActivityInterface1 = (IActivityInterface) getActivity();
                    iActivityInterface1.onProFeatureLocked();
                    break;
                }
                sendOkKey();
                break;
            default:
                break;
        }
    }

    private void sendArrowKey(int id) {
        final IBillingManager iBillingManager = (IBillingManager) getActivity().getApplication();
        // Each arrow press rechecks the lock, including the repeated clicks from
        // attachLongPressRepeat.
        if (purchaseItem.isPurchased() == false && iBillingManager.getTrialTime() <= System.currentTimeMillis()) {

            IActivityInterface iActivityInterface1 = (IActivityInterface) getActivity();
            iActivityInterface1.onProFeatureLocked();
            return;
        }
        KeyControl keyControl = getRemoteProvider().getKeyControl();
        switch (id) {
            case R.id.btn_arrow_up:
                keyControl.up(null);
                break;
            case R.id.btn_arrow_down:
                keyControl.down(null);
                break;
            case R.id.btn_arrow_left:
                keyControl.left(null);
                break;
            case R.id.btn_arrow_right:
                keyControl.right(null);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing while locked. Otherwise a long press repeats the arrow's click while the button
     * stays pressed.
     */
    private void attachLongPressRepeat(View mouseView, int arrowId) {
        final ImageButton button = (ImageButton) mouseView.findViewById(arrowId);
        final IBillingManager iBillingManager = (IBillingManager) getActivity().getApplication();
        if (purchaseItem.isPurchased() == false && iBillingManager.getTrialTime() <= System.currentTimeMillis()) {

            return;
        }
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Once the trial has ended, the long press is consumed without starting a repeat.
                if (purchaseItem.isPurchased() == false && iBillingManager.getTrialTime() <= System.currentTimeMillis()) {
                    return true;
                }

                // Reschedules itself 200 ms ahead, then clicks, for as long as the button is
                // pressed. Posting it runs it promptly, so holding for about one second gives
                // clicks at roughly 0, 200, 400, 600, 800 and 1000 ms.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {

                        if (button.isPressed()) {
                            button.postDelayed(this, 200);
                            button.performClick();
                        } else {
                            // The button is no longer pressed: stop repeating and redraw it.
                            button.postInvalidate();
                            button.invalidate();
                        }
                    }
                };

                button.post(r);
                // Returning true marks the long press as handled, so releasing the button does not
                // add one more click.
                return true;
            }
        });
    }

    /**
     * Each of the key helpers below does nothing when the provider has no KeyControl, and passes a
     * null listener, so results are not observed.
     */
    private void sendBackKey() {
        KeyControl keyControl = getRemoteProvider().getKeyControl();
        if (keyControl == null)
            return;
        keyControl.back(null);
    }

    private void sendOkKey() {
        KeyControl keyControl = getRemoteProvider().getKeyControl();
        if (keyControl == null)
            return;
        keyControl.ok(null);
    }

    private void sendHomeKey() {
        KeyControl keyControl = getRemoteProvider().getKeyControl();
        if (keyControl == null)
            return;
        keyControl.home(null);
    }
}
