/*
 * Checked exception ControllerEsim throws when called before initialize has obtained a manager.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.controller;

public class InitException extends Exception {
    public InitException() {
        super();
    }

    public InitException(String message) {
        super(message);
    }
}
