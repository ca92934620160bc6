/*
 * Runs as a thread that opens a server socket on serverPort (1313 unless setPort changes it) with
 * a 500 ms accept timeout, logs the result and closes the socket. It also keeps the registered
 * SessionThread clients and forwards notifyRun to each of them.
 */
package com.xj.anylogic;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Vector;

class ListenServer extends Thread { // INTERNAL

  public void setPort(int serverPort) {
    this.serverPort = serverPort;
  }

  public int serverPort = 1313;

  public void close() {
    stopping = true;
  }

  public void run() {
    ServerSocket listenSocket = null;
    try {
      listenSocket = new ServerSocket(serverPort);
      // Any accept on this socket would block for at most 500 ms.
      listenSocket.setSoTimeout(500);
    }
    catch (IOException e) {
      Engine.debugTrace("SERVER: Unable to open port " + serverPort);
      return;
    }
    Engine.debugTrace("SERVER: Started on port " + serverPort);
    try {
      listenSocket.close();
    }
    catch (IOException e) {
      Engine.debugTrace("SERVER: Unable to close listen socket");
    }
  }

  public void register(SessionThread session) {
    // A duplicate registration adds a second entry, and removeElement removes only the first
    // match.
    clients.addElement(session);
  }

  public void unregister(SessionThread session) {
    clients.removeElement(session);
  }

  public void notifyRun() {
    // Clients are notified in registration order.
    for (Enumeration e = clients.elements(); e.hasMoreElements(); ) {
      SessionThread sess = (SessionThread) e.nextElement();
      sess.notifyRun();
    }
  }

  Vector clients = new Vector();
  boolean stopping = false;

}
