/*
 * Replaces de.tavendo.autobahn's WebSocketConnection, which no registry serves: only the members
 * the app calls, handing the real work to org.java-websocket's client.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection {

    /** The current connection; callbacks of one that a later connect() replaced are dropped. */
    private WebSocketClient client;
    /** Runs the callbacks on the thread that called connect(). */
    private Handler caller;

    public void connect(String uri, final WebSocketHandler handler) throws WebSocketException {
        URI address;
        try {
            address = new URI(uri);
        } catch (URISyntaxException e) {
            throw new WebSocketException(e.getMessage());
        }
        caller = new Handler(Looper.myLooper());
        client = new WebSocketClient(address) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                deliver(this, handler::onOpen);
            }

            @Override
            public void onMessage(String payload) {
                deliver(this, () -> handler.onTextMessage(payload));
            }

            /** Also reached when the connect fails. */
            @Override
            public void onClose(int code, String reason, boolean remote) {
                deliver(this, () -> handler.onClose(code, reason));
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        client.connect();
    }

    private void deliver(final WebSocketClient from, final Runnable callback) {
        caller.post(() -> {
            if (from == client) {
                callback.run();
            }
        });
    }

    public void disconnect() {
        if (client != null) {
            client.close();
        }
    }

    /** Dropped while the connection is not open. */
    public void sendTextMessage(String payload) {
        if (client != null && client.isOpen()) {
            client.send(payload);
        }
    }
}
