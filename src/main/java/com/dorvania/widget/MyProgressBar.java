/*
 * The constructor sets exactly one of mDialog and mView, and every method branches on whether
 * mDialog is null. The view form centres a bare ProgressBar through layout parameters matched to
 * the root's type, and it is shown or hidden by its visibility.
 */
package com.dorvania.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * A busy spinner. Made with a Context alone it is a modal dialog; made with a root view it is a
 * spinner laid centred over that root (a FrameLayout or RelativeLayout root overlays it).
 */
public class MyProgressBar {
    private ProgressDialog mDialog;
    private View mView;

    public MyProgressBar(Context context) {
        mDialog = new ProgressDialog(context);
        mDialog.setIndeterminate(true);
        // Touches outside the dialog do not close it; cancelling with the back button is left at
        // the dialog's default.
        mDialog.setCanceledOnTouchOutside(false);
    }

    public MyProgressBar(Context context, ViewGroup root) {
        mView = new ProgressBar(context);
        mView.setVisibility(View.GONE);
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (root instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wrap, wrap);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            root.addView(mView, lp);
        } else if (root instanceof FrameLayout) {
            root.addView(mView, new FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER));
        } else {
            // Other root types get plain size parameters, so the spinner is not centred there.
            root.addView(mView, new ViewGroup.LayoutParams(wrap, wrap));
        }
    }

    public void show() {
        if (mDialog != null) {
            // Checking isShowing makes repeated show or dismiss calls harmless.
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        } else {
            // Raised so that siblings added to the root later do not cover it.
            mView.bringToFront();
            mView.setVisibility(View.VISIBLE);
        }
    }

    public void dismiss() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                try {
                    mDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // the window went away with its activity
                }
            }
        } else {
            mView.setVisibility(View.GONE);
        }
    }

    public boolean isShowing() {
        return mDialog != null ? mDialog.isShowing() : mView.getVisibility() == View.VISIBLE;
    }
}
