/*
 * Tells whether the device is online without being given a Context: it finds the running
 * Application through reflection and asks its ConnectivityManager for the active network.
 */
package com.zenmevik.gematakbirremix;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks for code that has no Context at hand.
 */
final class ConnectivityUtils
{
    /**
     * No instances: the class holds only the static check.
     */
    private ConnectivityUtils()
    {
    }

    /**
     * Tells whether the active network is connected. The application is found through
     * ActivityThread.currentApplication(), since no Context is passed in.
     *
     * @return true when there is a connected active network; false without one, or when the
     * application or its ConnectivityManager is not available.
     */
    static boolean isOnline()
    {
        try
        {
            // currentApplication is static, hence invoke(null); a null result, as in a process
            // with no application yet, is answered with false.
            Application application = (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
            if (application == null)
            {
                return false;
            }
            ConnectivityManager manager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null)
            {
                return false;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A network that exists but is not yet connected counts as offline.
            return info != null && info.isConnected();
        }
        catch (ReflectiveOperationException ex)
        {
            // Any reflection failure, including an exception thrown inside the invoked method, is
            // reported as offline rather than thrown.
            return false;
        }
    }
}
