/*
 * Replaces de.tavendo.autobahn's WebSocketException, which no registry serves: what
 * WebSocketConnection.connect throws for an address that can't be used.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
