/*
 * Reports whether the remote server held by the ConnectivityService singleton is running, judged
 * only by whether its thread is alive.
 */
package com.torberex.gma.core.helpers;

import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.server.RemoteFglServer;

public class ConnectivityHelper {

  public static boolean isRemoteFglServerRunning() {
    ConnectivityService connectivityService = ConnectivityService.getInstance();
    if ( connectivityService != null ) {
      RemoteFglServer remoteFglServer = connectivityService.getRemoteFglServer();
      if ( remoteFglServer != null ) {
        return remoteFglServer.getThread().isAlive();
      }
    }
    // Reached when the service singleton or its server is null, so a missing service counts as not
    // running.
    return false;
  }

}
