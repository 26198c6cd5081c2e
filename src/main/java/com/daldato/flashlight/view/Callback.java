/*
 * Declares one no-argument hook, onFinished, for implementers to receive a completion notice.
 */
package com.daldato.flashlight.view;

public interface Callback {
    public void onFinished();
}
