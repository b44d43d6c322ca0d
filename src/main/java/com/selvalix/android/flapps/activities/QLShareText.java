/*
 * Copies the "text" extra into "URL" before super.onCreate, so the inherited sharing flow finds it
 * there.
 */
package com.selvalix.android.flapps.activities;

import android.os.Bundle;

/**
 * Shares the "text" extra through the "Share via" chooser, as QLShareURL shares its URL.
 */
public class QLShareText extends QLShareURL {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("URL", getIntent().getStringExtra("text"));
        super.onCreate(savedInstanceState);
    }
}
