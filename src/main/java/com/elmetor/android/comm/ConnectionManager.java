package com.elmetor.android.comm;

import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.core.PebbleMessageHandler;

/**
 * This class is responsible for establishing and maintaining a connection to a Pebble device.
 */
public interface ConnectionManager {

  /**
   * This interface represents an observer that will receive notifications about connection state
   * changes.
   */
  public static interface ConnectionStateListener {

    /**
     * Invoked when the connection has been established to the remote device.
     */
    public void onConnectionEstablished(ConnectionManager connectionManager);

    /**
     * Invoked when the connection to the remote device has been lost or closed.
     */
    public void onConnectionLost(ConnectionManager connectionManager);
  }

  /**
   * Attempts to connect to the given device.
   *
   * @return true if the connection was successful.
   */
  public boolean connect(String deviceName);

  /**
   * Attempts to connect to the given device using the given color code.
   *
   * @return true if successful.
   */
  public boolean connect(String deviceName, int colorCode);

  /**
   * Closes any open connection and releases any remaining resources.
   */
  public void disconnect();

  /**
   * Gets the current state of the connection.
   *
   * @return true when the connection is established.
   */
  public boolean isConnected();

  /**
   * Sets a callback that will be invoked when the connection state changes.
   *
   * @param listener
   *          the callback that will be invoked when the connection state changes.
   */
  public void setConnectionStateListener(ConnectionStateListener listener);

  /**
   * Sends the given message to the Pebble device.
   *
   * @param message
   *          the message to be sent.
   */
  public boolean sendMessage(PebbleMessage message);

  /**
   * Registers the specified handler to receive all inbound messages on its registered endpoint.
   *
   * @param messageHandler
   *          the message handler to be added to the endpoint callback list.
   *
   * @return true if the handler was registered, false otherwise.
   */
  public boolean registerHandler(PebbleMessageHandler messageHandler);

  /**
   * Unregisters the specified handler.
   *
   * @param messageHandler
   *          the message handler to be removed from the endpoint callback list
   *
   * @return true if the handler was unregistered, false otherwise.
   */
  public boolean unregisterHandler(PebbleMessageHandler messageHandler);

  /**
   * Unregisters all handlers on the specified endpoint.
   *
   * @param endpoint
   *          the endpoint for which the callbacks should be unregistered.
   *
   * @return true if the handlers were unregistered, false otherwise.
   */
  public boolean unregisterHandler(Endpoint endpoint);

  /**
   * Stops the connection manager.
   */
  public void stopConnectionManager();

}
