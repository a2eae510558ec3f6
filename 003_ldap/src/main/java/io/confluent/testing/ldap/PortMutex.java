/*
 * Hands out TCP port numbers so that servers started in one JVM don't get the same one. assignPort
 * records each port it returns in a static set shared through the single PORT_MUTEX instance, and
 * releasePort removes it so it can be handed out again. Both methods are synchronized on that
 * instance, so a check and the add that follows it can't interleave.
 */
package io.confluent.testing.ldap;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Set;

import org.apache.mina.util.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortMutex {
  private static final Logger log =
      LoggerFactory.getLogger(PortMutex.class);

  private static final Set<Integer> claimed = new ConcurrentHashSet<>();

  public static final PortMutex PORT_MUTEX = new PortMutex();

  private PortMutex() {}

  public synchronized int assignPort(int desiredPort) {
    if (desiredPort == 0) {
      // 0 is passed through unclaimed
      return 0;
    } else if (claimed.contains(desiredPort)) {
      // this port was already claimed, so fall through and claim an unused port
    } else {
      claimed.add(desiredPort);
      log.info("Claimed desired port " + desiredPort);
      return desiredPort;
    }
    // try to find an unclaimed port
    int retries = 10;
    int candidate = findUnusedPort();
    while (retries > 0 && claimed.contains(candidate)) {
      candidate = findUnusedPort();
      retries--;
    }
    if (claimed.contains(candidate)) {
      throw new RuntimeException("failed to find an unused port");
    }
    claimed.add(candidate);
    log.info("Claimed unused port " + candidate);
    return candidate;
  }

  public synchronized void releasePort(int releasedPort) {
    log.info("released port: " + releasedPort);
    claimed.remove(releasedPort);
  }

  private static int findUnusedPort() {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
