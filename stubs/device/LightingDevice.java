/*
 * Stand-in for the lighting device, which is not rebuilt: a WebSocket server on loopback that keeps
 * mode, dimup, dimlow, movetime and lowtime, answers {"mode":"READ"} with them, takes what any other
 * message carries and answers with its new state. It prints each message it gets.
 */
package device;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class LightingDevice extends WebSocketServer {

    private static final String[] KEYS = {"mode", "dimup", "dimlow", "movetime", "lowtime"};

    /** Every message received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** What the device holds, starting from the app's own defaults. */
    public final JSONObject state = new JSONObject();
    private final CountDownLatch listening = new CountDownLatch(1);

    public LightingDevice(int port) throws JSONException {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        state.put("mode", "FEM").put("dimup", "100").put("dimlow", "0").put("movetime", "20").put("lowtime", "0");
    }

    /** Starts the server and returns once it listens. */
    public void begin() throws InterruptedException {
        start();
        listening.await(10, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() {
        listening.countDown();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("device received: " + message);
        received.add(message);
        try {
            JSONObject in = new JSONObject(message);
            synchronized (state) {
                if (!"READ".equals(in.optString("mode"))) {
                    for (String key : KEYS) {
                        if (in.has(key)) {
                            state.put(key, in.get(key));
                        }
                    }
                }
                conn.send(state.toString());
            }
        } catch (JSONException e) {
            // Not a state message, such as the "setudan" the app sends while closing.
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
