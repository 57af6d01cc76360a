// Stand-in for the Baidu analytics SDK, which no registry here serves: it only logs each event to Logcat.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {

    public static void onEvent(Context context, String eventId, String label, int acc) {
        Log.i("StatService", "onEvent " + eventId + " " + label + " " + acc);
    }
}
