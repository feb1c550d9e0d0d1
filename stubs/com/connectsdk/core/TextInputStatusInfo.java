// Stand-in for the Connect SDK's TextInputStatusInfo: whether a text field on the TV has focus, and its kind.
package com.connectsdk.core;

public class TextInputStatusInfo {
    public enum TextInputType {
        DEFAULT, URL, NUMBER, PHONE_NUMBER, EMAIL
    }

    private boolean focused;
    private TextInputType textInputType = TextInputType.DEFAULT;
    /**
     * Prediction, correction, auto-capitalization and hidden text have no setters in this stub, so
     * they always read false; the Connect SDK's class can set them.
     */
    private boolean predictionEnabled;
    private boolean correctionEnabled;
    private boolean autoCapitalization;
    private boolean hiddenText;
    private boolean focusChanged;

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public TextInputType getTextInputType() {
        return textInputType;
    }

    public void setTextInputType(TextInputType textInputType) {
        this.textInputType = textInputType;
    }

    public boolean isPredictionEnabled() {
        return predictionEnabled;
    }

    public boolean isCorrectionEnabled() {
        return correctionEnabled;
    }

    public boolean isAutoCapitalization() {
        return autoCapitalization;
    }

    public boolean isHiddenText() {
        return hiddenText;
    }

    public boolean isFocusChanged() {
        return focusChanged;
    }

    public void setFocusChanged(boolean focusChanged) {
        this.focusChanged = focusChanged;
    }
}
