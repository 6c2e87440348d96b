// Stand-in for the push service's Unity activity (the service is not here): it notes each intent
// it is handed.
package com.swrve.unity.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity {

    public static final List<Intent> processedIntents = new ArrayList<Intent>();

    public static void processIntent(Context context, Intent intent) {
        processedIntents.add(intent);
    }
}
