/*
 * Holds the title and message for an error view, where the message is given either as text or as a
 * string resource id.
 */
package com.selnenia.vivabahrain.data;

import com.selnenia.vivabahrain.R;

/**
 * Global Error Info, used to inflate Errors View.
 */

public class ErrorInfo {

    private final String title;
    private String message;
    /**
     * The String constructor leaves this at the generic error text, and the resource constructor
     * leaves message null.
     */
    private int messageResId = R.string.err_generic;

    public ErrorInfo(String title, int messageResId) {
        this.messageResId = messageResId;
        this.title = title;
    }

    public ErrorInfo(String title, String message) {
        this.message = message;
        this.title= title;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getMessageResId() {
        return messageResId;
    }
}
