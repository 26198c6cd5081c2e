/*
 * Single-method callback the activity hands to the card view for ad clicks.
 */
package com.daldato.flashlight.ad.innerfullscreen;

public interface AdClickListener {
    public void onAdClick();
}
