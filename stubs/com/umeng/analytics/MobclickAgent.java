// Stand-in for the Umeng analytics SDK, which no registry here serves: it only logs each event to Logcat.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    public static void onEvent(Context context, String eventId, String label) {
        Log.i("MobclickAgent", "onEvent " + eventId + " " + label);
    }
}
