// Stand-in for Crashlytics Answers' custom event (see Answers): it holds the event's name.
package com.crashlytics.android.answers;

public class CustomEvent {
    final String name;

    public CustomEvent(String name) {
        this.name = name;
    }
}
