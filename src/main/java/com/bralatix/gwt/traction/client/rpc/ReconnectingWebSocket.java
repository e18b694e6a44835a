/*
 * Wraps one WebSocket at a time and replaces it when it closes unexpectedly. Each close disposes
 * the socket and, unless close() was called, schedules a new connection on the reconnect timer,
 * after a delay that grows with the attempt count. A small state machine tracks first connection,
 * reconnecting, open and closed, and picks which Handler callback each open or close reports.
 * While open, a ping timer sends a message every 25 seconds.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.user.client.Timer;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.Date;

/**
 * A web socket that attempts to reconnect on error at an increasing
 * interval. It will try to reconnect 10 times at each interval.
 */
public final class ReconnectingWebSocket {

    /**
     * Reconnect delays in seconds; each entry covers ten attempts, and the last entry keeps being
     * used after the list runs out.
     */
    private static final int[] INTERVALS = new int[] { 1, 5, 10, 15, 30, 60, 120, 180 };
    private static final int PING_INTERVAL_MS = 25000;

    public interface Handler {
        void onStartup();

        void onMessage(String message);

        void onDisconnect();

        void onReconnecting(int tries);

        void onReconnect();

        void onShutdown();
    }

    /**
     * STARTING lasts until the first open, even across failed attempts; RECONNECTING is set only
     * when a later attempt creates a socket after the connection had been open.
     */
    private enum State {
        STARTING, RECONNECTING, CLOSED, READY,
    }

    private final String url;
    private final Handler handler;
    private WebSocket socket;
    private State state;
    private int reconnectionTries = 0;

    public ReconnectingWebSocket(String url, Handler handler) {
        this.url = url;
        this.handler = handler;
        this.state = State.STARTING;
        GwtUtil.consoleInfo("Creating websocket on " + url);
        tryToConnect();
    }

    public final boolean isReady() {
        // Checks the socket's own readiness too, since a socket object exists while it is still
        // connecting.
        return state == State.READY && socket != null && socket.isReady();
    }

    public final boolean send(String message) {
        if (socket != null) {
            return socket.send(message);
        }
        return false;
    }

    public final void requestFreshReconnectAttempt() {
        if (state == State.RECONNECTING) {
            reconnectionTries = 0;
            // Restarts the backoff at the first interval: with reconnectionTries reset, the next
            // delay is 1 second.
            // A socket that is still connecting is closed first; its onClose schedules the attempt.
            if (socket != null) {
                socket.close();
            } else {
                // GWT's Timer.schedule replaces any pending run, so this restarts the wait at one
                // second instead of queueing a second attempt.
                reconnect.schedule(getReconnectDelayMs());
            }
        } else {
            GwtUtil.consoleInfo("Ignoring fresh reconnect request (state = " + state + ")");
        }
    }

    public final void close() {
        if (state == State.CLOSED) {
            return;
        }
        // Set before closing the socket so onSocketClosed sees CLOSED and reports onShutdown
        // instead of scheduling a reconnect; a second call returns early.
        state = State.CLOSED;
        if (socket != null) {
            socket.close();
            GwtUtil.consoleInfo("Closed websocket");
        }
        reconnectionTries = 0;
        reconnect.cancel();
        ping.cancel();
    }

    private final void tryToConnect() {
        if (state == State.CLOSED) {
            GwtUtil.consoleDebug("Ignoring connect request on already-closed websocket");
            return;
        }
        socket = new WebSocket(url);
        GwtUtil.consoleInfo("Created websocket " + socket + "(state = " + state + ")");
        socket.setHandler(websocketHandler);
        // A failed first attempt leaves STARTING in place, so the eventual first open still
        // reports onStartup; only READY or RECONNECTING reaches this assignment.
        if (state != State.STARTING) {
            GwtUtil.consoleDebug("Changing from STARTING to RECONNECTING");
            state = State.RECONNECTING;
        }
    }

    private final WebSocket.Handler websocketHandler = new WebSocket.Handler() {
        @Override
        public final void onOpen() {
            onSocketOpened();
        }

        @Override
        public final void onMessage(String message) {
            handler.onMessage(message);
        }

        @Override
        public final void onClose() {
            onSocketClosed();
        }
    };

    private final Timer reconnect = new Timer() {
        @Override
        public final void run() {
            doScheduledReconnect();
        }
    };

    private final Timer ping = new Timer() {
        @Override
        public final void run() {
            sendScheduledPing();
        }
    };

    private final void doScheduledReconnect() {
        GwtUtil.consoleDebug("Trying scheduled reconnect; (state = " + state + ")");
        // The count was incremented when the delay was computed, so the first scheduled attempt
        // reports 1.
        handler.onReconnecting(reconnectionTries);
        tryToConnect();
    }

    private final void sendScheduledPing() {
        // Sent whenever a socket exists, whatever the state; a false return only changes the log
        // line.
        if (send("{\"name\":\"ping\"}")) {
            GwtUtil.consoleDebug("Sent ping.");
        } else {
            GwtUtil.consoleDebug("Ping was skipped.");
        }
        // Rescheduling only while ready ends the ping chain after a drop; onSocketOpened starts a
        // new one.
        if (isReady()) {
            GwtUtil.consoleDebug("Rescheduling ping for " + PING_INTERVAL_MS + "ms.");
            ping.schedule(PING_INTERVAL_MS);
        } else {
            GwtUtil.consoleDebug("Not ready to schedule next ping.");
        }
    }

    private final void onSocketOpened() {
        // Captured before state is overwritten: STARTING here means the first open, anything else
        // a reconnect.
        final boolean isStartup = state == State.STARTING;
        this.state = State.READY;
        this.reconnectionTries = 0;
        reconnect.cancel();
        if (isStartup) {
            handler.onStartup();
        } else {
            handler.onReconnect();
        }
        GwtUtil.consoleInfo("Scheduling ping for " + PING_INTERVAL_MS + "ms.");
        ping.schedule(PING_INTERVAL_MS);
    }

    private final void onSocketClosed() {
        // The socket is dropped on every close, so until the next attempt send() returns false and
        // requestFreshReconnectAttempt schedules directly.
        socket.dispose();
        socket = null;
        GwtUtil.consoleInfo("Disposed of websocket (state = " + state + ")");
        if (state == State.CLOSED) {
            GwtUtil.consoleInfo("Shutting down websocket that was closed by external request (state = "
                    + state + ")");
            handler.onShutdown();
        } else if (state == State.RECONNECTING) {
            GwtUtil.consoleInfo("Already-disconnected websocket was closed; trying reconnect.");
            reconnect.schedule(getReconnectDelayMs());
        } else { // not yet connected or problem occurred while connected
            GwtUtil.consoleInfo("Handling unexpected websocket disconnect (state = " + state + ")");
            // Reached from READY after a drop and also from STARTING when an early attempt fails,
            // so onDisconnect can fire once per failed startup attempt.
            handler.onDisconnect();
            reconnect.schedule(getReconnectDelayMs());
        }
    }

    private final int getReconnectDelayMs() {
        // Example: after 25 delays the index is 2, giving 10 seconds and 10000 ms; from 70 delays
        // onward every delay is 180 seconds.
        int index = reconnectionTries / 10;
        int interval;
        if (index < INTERVALS.length) {
            interval = INTERVALS[index];
        } else {
            interval = INTERVALS[INTERVALS.length - 1];
        }
        GwtUtil.consoleLog("[" + new Date() + "] ReconnectingWebsocket will reconnect in " + interval
                + "s (" + reconnectionTries + " attempts)");
        reconnectionTries++;
        return interval * 1000;
    }
}
