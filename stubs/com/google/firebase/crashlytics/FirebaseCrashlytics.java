// Stand-in for Firebase Crashlytics, a crash reporting service that isn't served here. It sends
// nothing; like the service, getInstance() throws until FirebaseApp is initialised.
package com.google.firebase.crashlytics;

import com.google.firebase.FirebaseApp;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        FirebaseApp.getInstance();
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        // Nothing is collected here, so there is nothing to switch on or off.
    }
}
