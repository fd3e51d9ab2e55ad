package com.telvorio.appointikg.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the last known connection status (0 none, 1 wifi, 2 mobile) for the screens to read.
 * Registered in the manifest for android.net.conn.CONNECTIVITY_CHANGE; the screens also set it
 * themselves from NetworkUtil when they open.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    public static int internetStatus;

    @Override
    public void onReceive(Context context, Intent intent) {
        internetStatus = NetworkUtil.getConnectivityStatus(context);
    }
}
