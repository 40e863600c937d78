/*
 * Application entry point that, when the process creates it, initializes the default Firebase app
 * and then turns on Crashlytics crash collection.
 */
package net.lantenex.pixl.pixl;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ApplicationClass extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        iniFirebase();
    }

    private void iniFirebase() {
        // Runs before Crashlytics is fetched, since its instance depends on the default Firebase
        // app.
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }
}
