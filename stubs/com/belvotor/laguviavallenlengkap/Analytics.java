// Stand-in for the analytics service, which this app's files do not hold: it writes each event to the log.
package com.belvotor.laguviavallenlengkap;

import android.util.Log;

final class Analytics
{
static void logEvent(String category, String action, String label)
{
    Log.i("Analytics", category + " / " + action + " / " + label);
}
}
