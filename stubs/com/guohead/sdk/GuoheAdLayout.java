/*
 * Stand-in for the ad service's banner view: it fetches nothing. Once attached it shows a plain
 * placeholder banner and tells its listener onReceiveAd, then onRefreshAd; a click tells onClick.
 */
package com.guohead.sdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class GuoheAdLayout extends TextView implements View.OnClickListener {

    private GuoheAdStateListener mListener;

    public GuoheAdLayout(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setPadding(0, 12, 0, 12);
        setTextColor(0xFF000000);
        setBackgroundColor(0xFFFFEB3B);
        setOnClickListener(this);
    }

    public void setListener(GuoheAdStateListener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mListener != null) {
            mListener.onReceiveAd();
            mListener.onRefreshAd();
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null)
            mListener.onClick();
    }
}
