// Stand-in for Crashlytics Answers, a usage-events service that isn't served here. Each event's
// name goes to the Android log, so that a run shows the events.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.name);
    }
}
