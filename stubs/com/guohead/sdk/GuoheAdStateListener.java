/*
 * Stand-in for the ad service's listener interface, with the calls that the app's listener takes.
 */
package com.guohead.sdk;

public interface GuoheAdStateListener {

    void onClick();

    void onFail();

    void onReceiveAd();

    void onRefreshAd();
}
