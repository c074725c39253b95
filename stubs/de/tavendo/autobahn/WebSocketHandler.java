/*
 * Replaces de.tavendo.autobahn's WebSocketHandler, which no registry serves: the callbacks that
 * WebSocketConnection delivers, each doing nothing unless overridden.
 */
package de.tavendo.autobahn;

public class WebSocketHandler {

    public void onOpen() {
    }

    public void onTextMessage(String payload) {
    }

    public void onClose(int code, String reason) {
    }
}
