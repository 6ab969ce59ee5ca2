/*
 * The constructor builds a hidden vertical layout that holds a spinner above a text, and centres
 * it in the given overlay. show and showText switch which child is visible and reveal the layout,
 * while hide takes it out of view. One click listener serves both states, because it sits on the
 * whole layout.
 */
package com.dorvania.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The loading spinner centred over the video. showText replaces the spinner with a message (e.g.
 * a failure); a click on it reaches the listener, which the screens use to retry.
 */
public class CameraMyProgressBar {
    private final LinearLayout mLayout;
    private final ProgressBar mSpinner;
    private final TextView mText;

    public CameraMyProgressBar(Context context, RelativeLayout overlay) {
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mSpinner = new ProgressBar(context);
        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setGravity(Gravity.CENTER);
        mText.setVisibility(View.GONE);
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        mLayout.addView(mSpinner, new LinearLayout.LayoutParams(wrap, wrap));
        mLayout.addView(mText, new LinearLayout.LayoutParams(wrap, wrap));
        // Hidden until show or showText is called, so creating it does not cover the video.
        mLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wrap, wrap);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlay.addView(mLayout, lp);
    }

    /** Shows the spinner alone. */
    public void show() {
        mText.setVisibility(View.GONE);
        mSpinner.setVisibility(View.VISIBLE);
        // Raised above its siblings, which may have been added to the overlay after this layout.
        mLayout.bringToFront();
        mLayout.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mLayout.setVisibility(View.GONE);
    }

    /** Shows the message in place of the spinner. */
    public void showText(String text) {
        mText.setText(text);
        mText.setVisibility(View.VISIBLE);
        // The spinner is gone rather than invisible, so the text takes its place at the top.
        mSpinner.setVisibility(View.GONE);
        mLayout.bringToFront();
        mLayout.setVisibility(View.VISIBLE);
    }

    /** True while the spinner or the message is on screen. */
    public boolean isShowing() {
        return mLayout.getVisibility() == View.VISIBLE;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        // Clicks land on the layout, so a tap on either the spinner or the text reaches the
        // listener.
        mLayout.setOnClickListener(listener);
    }
}
