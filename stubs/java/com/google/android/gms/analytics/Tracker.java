// Stand-in for Play Services' analytics tracker (com.google.android.gms.analytics.Tracker):
// records nothing.
package com.google.android.gms.analytics;

public final class Tracker {

    Tracker() {
    }
}
