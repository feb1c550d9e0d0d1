/*
 * Mirrors typing in a local EditText to a remote TextInputControl and follows the remote's
 * text-input status. Each text change is diffed against the previous text: the old tail after the
 * common prefix is sent as that many deletes, and the new tail is sent as text. The delete key and
 * editor actions send delete and enter directly. A status subscription shows or hides the field,
 * adapts its input type and drives the soft keyboard. With a null control nothing is sent and
 * nothing is subscribed.
 */
package com.jallaza.remotec.service;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;

public class VirtualKeyboard {
    private Activity activity;
    private VirtualTextWatcher textWatcher;
    private VirtualEditorActionListener editorActionListener;
    private VirtualKeyListener keyListener;
    private int lastStart;
    private int lastBeforeLength;
    private int lastCharsChanged;
    private CharSequence lastText;
    /**
     * While false, every non-default remote status adds TYPE_TEXT_FLAG_NO_SUGGESTIONS, and hiding
     * the keyboard resets it to false.
     */
    private boolean suggestionsEnabled = false;

    private TextInputControl textInputControl;
    private ServiceSubscription<TextInputControl.TextInputStatusListener> statusSubscription;

    EditText editText;

    public VirtualKeyboard(Activity mainActivity, EditText virtualEditText,
                           TextInputControl textInputCtrl) {
        activity = mainActivity;
        editText = virtualEditText;
        textInputControl = textInputCtrl;
        setUp();
    }

    private void setUp() {
        clearEditFocus();
        // Initial input type, kept until a non-default remote status replaces it in applyStatus.
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        textWatcher = new VirtualTextWatcher();
       editorActionListener = new VirtualEditorActionListener();
        keyListener = new VirtualKeyListener();

        editText.addTextChangedListener(textWatcher);
        editText.setOnEditorActionListener(editorActionListener);
        editText.setOnKeyListener(keyListener);

        // Without a control there is no subscription, so the field keeps its initial settings and
        // release skips unsubscribing.
        if (textInputControl != null)
            statusSubscription = textInputControl
                    .subscribeTextInputStatus(new VirtualTextInputStatusListener());
    }

    private void clearEditFocus() {
        if (editText != null) {
            editText.clearFocus();
        }
    }

    /**
     * Counts the matching leading characters, e.g. "hello" and "help" give 3; if either string is
     * empty the result is 0.
     */
    private int commonPrefixLength(String s1, String s2) {
        char[] s1Chars = s1.toCharArray();
        char[] s2Chars = s2.toCharArray();
        int i;
        int length = Math.min(s1Chars.length, s2Chars.length);

        for (i = 0; i < length; i++) {
            if (s1Chars[i] != s2Chars[i]) {
                break;
            }
        }

        return i;
    }

    private class VirtualKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // One delete per press: the key's up event and a missing control send none.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                    && textInputControl != null) {
                Log.d("RT.VirtualKeyboard", "onKey : " + keyCode );
                textInputControl.sendDelete();
            }

            // Returning false leaves the key to the EditText's default handling after the remote
            // delete is sent.
            return false;
        }
    }

    private class VirtualEditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (textInputControl != null)
                textInputControl.sendEnter();

            // Returning false lets default editor-action handling run after enter is sent.
            return false;
        }
    }

    private class VirtualTextWatcher implements TextWatcher {

        String previousText = ""; //$NON-NLS-1$

        int start = 0;

        int beforeLength = 0;

        int charsChanged = 0;

        @Override
        public void afterTextChanged(Editable s) {
            // Keep a zero-width space so a delete on empty input still reaches the key listener
            if (s.length() == 0) {
                s.append("\u200b"); //$NON-NLS-1$
            }
            // Strips the zero-width space the same way onTextChanged does, so the next diff
            // compares only user text.
            previousText = s.toString().replace("\u200b", ""); //$NON-NLS-1$ //$NON-NLS-2$
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int beforeLength, int charsChanged) {
            // An emptied field is skipped here. The zero-width space appended in afterTextChanged
            // re-enters this method with text that strips to empty, and that call sends the
            // deletes; e.g. clearing "a" sends one delete.
            if (s.length() != 0) {
                String currentText = s.toString().replace("\u200b", ""); //$NON-NLS-1$ //$NON-NLS-2$
                // For example, previous "cat" and current "cart" give a prefix of 2, so "t" is
                // deleted once and "rt" is sent.
                int prefixLength = commonPrefixLength(previousText, currentText);
                String currString = currentText.substring(prefixLength);
                String deletedString = previousText.substring(prefixLength);

                // Deletes go first, so the remote drops the old tail before the new tail is typed
                // after the shared prefix.
                sendDeletes(deletedString);
                sendText(currString);

                this.start = start;
                this.beforeLength = beforeLength;
                this.charsChanged = charsChanged;
            }

            lastText = s;
            lastStart = start;
            lastBeforeLength = beforeLength;
            lastCharsChanged = charsChanged;
        }

    }

    private void sendText(String currString) {
        if (textInputControl != null)
            textInputControl.sendText(currString);
    }

    /**
     * Sends one remote delete per removed character; an empty string sends none.
     */
    private void sendDeletes(String deletedString) {
        if (textInputControl == null)
            return;
        for (int i = 0; i < deletedString.length(); i++) {
            textInputControl.sendDelete();
        }
    }

    private class VirtualTextInputStatusListener implements TextInputControl.TextInputStatusListener {

        @Override
        public void onError(ServiceCommandError error) {
        }

        @Override
        public void onSuccess(Object textKeyBoard) {
            // Casts the status payload to TextInputStatusInfo; any other payload type throws
            // ClassCastException.
            applyStatus((TextInputStatusInfo) textKeyBoard);
        }

        public void applyStatus(TextInputStatusInfo keyboard) {
            boolean keyboardVisible = keyboard.isFocused();
            TextInputStatusInfo.TextInputType inputType = keyboard.getTextInputType();
            boolean predictionEnabled = keyboard.isPredictionEnabled();
            boolean autoCorrection = keyboard.isCorrectionEnabled();
            boolean autoCapitalization = keyboard.isAutoCapitalization();
            boolean hiddenText = keyboard.isHiddenText();

            boolean focusChanged = keyboard.isFocusChanged();

            // The field's visibility follows the remote focus state.
            if (editText != null)
                editText.setVisibility(keyboardVisible ? View.VISIBLE : View.INVISIBLE);

            // A DEFAULT status leaves the input type unchanged. NUMBER and PHONE_NUMBER replace
            // the class outright and ignore the flags. Other types build on TYPE_CLASS_TEXT, e.g.
            // EMAIL with prediction on becomes TEXT | EMAIL_ADDRESS | AUTO_COMPLETE |
            // NO_SUGGESTIONS.
            if (inputType != TextInputStatusInfo.TextInputType.DEFAULT) {
                int softKeyBoardMask = InputType.TYPE_CLASS_TEXT;

                if (inputType == TextInputStatusInfo.TextInputType.NUMBER) {
                    softKeyBoardMask = InputType.TYPE_CLASS_NUMBER;
                } else if (inputType == TextInputStatusInfo.TextInputType.PHONE_NUMBER) {
                    softKeyBoardMask = InputType.TYPE_CLASS_PHONE;
                } else {
                    if (inputType == TextInputStatusInfo.TextInputType.URL) {
                        softKeyBoardMask |= InputType.TYPE_TEXT_VARIATION_URI;
                    } else if (inputType == TextInputStatusInfo.TextInputType.EMAIL) {
                        softKeyBoardMask |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    }

                    if (predictionEnabled) {
                        softKeyBoardMask |= InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
                    }

                    if (autoCorrection) {
                        softKeyBoardMask |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                    }

                    if (autoCapitalization) {
                        softKeyBoardMask |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    }

                    if (hiddenText) {
                        softKeyBoardMask |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    }

                    if (!suggestionsEnabled) {
                        softKeyBoardMask |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                    }

                }

                // The comparison comes first, so a repeated status with the same mask leaves the
                // current input type untouched.
                if (editText != null && editText.getInputType() != softKeyBoardMask) {
                    editText.setInputType(softKeyBoardMask);
                }
            }

            Activity activity = VirtualKeyboard.this.activity;
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    updateInputMethod(keyboardVisible, focusChanged, activity, imm);
                }
            }
        }

        private void updateInputMethod(boolean keyboardVisible, boolean focusChanged,
                                       Activity activity, InputMethodManager imm) {
            Log.d("RT.VirtualKeyboard", String.format("focused[%b] focusChanged[%b]",
                    keyboardVisible, focusChanged));

            if (keyboardVisible) {

                // When the remote focus moved, the field is unfocused first so that requestFocus
                // below takes focus afresh.
                if (focusChanged)
                    clearEditFocus();

                if (editText != null) {
                    boolean focused = editText.requestFocus();
                    // Uses SHOW_IMPLICIT when the field took focus and SHOW_FORCED otherwise. Both
                    // target the activity's current focus view rather than the field itself.
                    if (focused)
                        imm.showSoftInput(activity.getCurrentFocus(),
                                InputMethodManager.SHOW_IMPLICIT);
                    else
                        imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
                }

            } else {
                suggestionsEnabled = false;

                if (editText != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    editText.setVisibility(View.INVISIBLE);
                }
                clearEditFocus();
            }
        }

    }

    public void release() {
        // Detaches all three listeners and the status subscription, then nulls editText and
        // activity. Call release only once and last, since a second call dereferences the null
        // editText.
        editText.removeTextChangedListener(textWatcher);
        editText.setOnEditorActionListener(null);
        editText.setOnKeyListener(null);
        if (statusSubscription != null)
            statusSubscription.unsubscribe();

        editText = null;
        activity = null;
    }

    /**
     * Shows the field and forces the soft keyboard whatever the remote status is; after release
     * both references are null, so it does nothing.
     */
    public void showKeyboard() {
        clearEditFocus();
        if (editText != null) {
            editText.setVisibility(View.VISIBLE);
            editText.requestFocus();
        }

        Activity activity = this.activity;
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
        }
    }
}
