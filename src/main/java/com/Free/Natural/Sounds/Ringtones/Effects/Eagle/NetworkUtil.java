/*
 * Checks connectivity by scanning the JVM's network interfaces rather than asking an Android
 * service, and returns at the first interface that is up and not loopback.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtil
{
  private NetworkUtil() {}

  /**
   * True while a network interface other than loopback is up. Needs no Context, so it may be
   * called from any thread and from a map or service alike.
   */
  public static boolean isOnline()
  {
    try
    {
      for (NetworkInterface networkInterface :
           Collections.list(NetworkInterface.getNetworkInterfaces()))
        if (networkInterface.isUp() && !networkInterface.isLoopback())
          return true;
    }
    catch (SocketException ignore) { /* no interfaces */ }
    // Reached when no interface qualifies or the interfaces could not be listed.
    return false;
  }
}
