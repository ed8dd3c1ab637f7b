/*
 * Answers one yes-or-no network query from static state. init must run first to store the
 * application context, and each isConnected call then asks the system ConnectivityManager for the
 * active network.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ConnectivityUtil.java - Tells whether the device has a network connection. It is handed the
 * application context once through init; before that it reports no connection.
 */
public class ConnectivityUtil {

  // The application context (volatile: init and isConnected may run on different threads)
  private static volatile Context context;

  // Keep the application context of the given context
  public static void init(Context _context) {
    context = _context.getApplicationContext();
  }

  // Whether the active network is connected
  public static boolean isConnected() {
    // The volatile field is read once, so the null check and the service lookup use the same
    // value.
    Context appContext = context;
    if (appContext == null) {
      return false;
    }
    ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (manager == null) {
      return false;
    }
    NetworkInfo info = manager.getActiveNetworkInfo();
    // When there is no active network the info is null, and that counts as not connected.
    return info != null && info.isConnected();
  }
}
