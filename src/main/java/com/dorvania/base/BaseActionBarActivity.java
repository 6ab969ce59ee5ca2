/*
 * Turns on the up arrow once the base onCreate has run, and BaseActivity's home handling finishes
 * the screen when the arrow is tapped.
 */
package com.dorvania.base;

import android.os.Bundle;

/**
 * A BaseActivity whose action bar shows the up arrow; its screens never enable it themselves.
 */
public class BaseActionBarActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
