// Stand-in for Google Tag Manager's install referrer receiver (play-services-tagmanager is not
// served): it takes the forwarded broadcast and does nothing with it.
package com.google.android.gms.tagmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
