/*
 * Blocks the calling thread, polling every heartbeatIntervalMs, until Engine.shutdown says it is
 * time to exit. When both the restart and heartbeat arguments are set, each pass reads at most one
 * character from stdin and treats '.' as a heartbeat from the parent process. EOF, a read failure,
 * or a gap longer than heartbeatShutdownThresholdMs each call onWrapperServiceUnavailable(3).
 * start sets up the reader and timestamps that checkForHeartbeat uses.
 */
package core.traction.util.shutdown;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.util.bootstrap.ArgumentInterpreter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

public final class ExitMonitor {

	private final boolean checkHeartbeat;
	private final int heartbeatIntervalMs;
	private final int heartbeatShutdownThresholdMs;

	private long lastCheck;
	private long lastHeartbeat;
	private InputStreamReader stdin;
	private int lastReadInt;

	public ExitMonitor(ArgumentInterpreter arguments, GetProperty props) {
		// Heartbeat checking needs both flags; if either is off, start only sleeps until exit.
		this.checkHeartbeat = arguments.restart && arguments.heartbeat;
		this.heartbeatIntervalMs = SimpleProperties.loadInt(props, "heartbeatinterval", 1000);
		this.heartbeatShutdownThresholdMs = SimpleProperties.loadInt(props, "heartbeatshutdownthreshold", 10000);
	}

	public final void start() {
		// follow heartbeats from the parent process
		this.stdin = new InputStreamReader(System.in);
		this.lastReadInt = 0;

		Engine.shutdown.setMainListeningForExit(true);
		// reset the heartbeat
		this.lastCheck = new Date().getTime();
		this.lastHeartbeat = lastCheck;

		if (checkHeartbeat) {
			Debug.log.println("Signalling StartTraction to begin transmitting heartbeat.");
			System.out.println("Server process is now listenening for a heartbeat.");
			System.out.flush();
		}

		while (!Engine.shutdown.timeToExit()) {
			if (checkHeartbeat) {
				checkForHeartbeat();
			}
			ThreadsUtil.tryToSleep(heartbeatIntervalMs);
		}
	}

	private final void checkForHeartbeat() {
		try {
			lastCheck = new Date().getTime();

			lastReadInt = -1;
			// Calling ready() first keeps the loop from blocking when no byte is waiting.
			if (stdin.ready()) {
				lastReadInt = stdin.read();

				if (lastReadInt == -1) {
					// EOF: the parent process is gone
					Debug.err.println("Heartbeat check got EOF on stdin. Restarting.");
					Engine.shutdown.onWrapperServiceUnavailable(3);
				} else {

					char lastReadChar = (char) lastReadInt;
					if (lastReadChar == '.') {
						Debug.shutdown.println("Received heartbeat from StartTraction.");
						// heartbeat received
						lastHeartbeat = lastCheck;
					}
				}

			}
		} catch (IOException e) {
			Debug.logSevere(e, "Unable to read stdin, so can't listen for heartbeat. Initiating shutdown sequence.");
			Engine.shutdown.onWrapperServiceUnavailable(3);
		}

		// With the default 10000 ms threshold, lastCheck 25000 and lastHeartbeat 14000 give 11000,
		// which triggers shutdown; a gap of exactly 10000 does not. This check also runs after EOF
		// or an IOException.
		if (lastCheck - lastHeartbeat > heartbeatShutdownThresholdMs) {
			Debug.logImportantInfo("No parent process heartbeat detected in " + heartbeatShutdownThresholdMs
					+ "ms. Initiating shutdown sequence.");
			Engine.shutdown.onWrapperServiceUnavailable(3);
		}
	}

}
