/*
 * Callbacks CommunicationManager sends for link changes and decoded frames.
 */
package com.velvevex.smartlock.Communication;

public interface ICommunicationObserver {

    void onConnected();

    void onDisconnected();

    void onDataReceived(byte[] data);

}
