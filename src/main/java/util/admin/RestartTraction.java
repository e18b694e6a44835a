/*
 * Asks a running server to restart by requesting its server-setup page with a restart submission.
 * main parses the arguments, and stop builds a cookie from the credentials plus a browser id
 * obtained through ClearCaches.browserId. printContent then sends the request and reads the reply,
 * recording the outcome in the shared exitCode, which main passes to System.exit.
 */
package util.admin;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class RestartTraction {
	/**
	 * Set only by printContent: 1 once the whole reply is read with no login failure, -1 on any
	 * error.
	 */
	private static int exitCode = 0;
	
	public static void stop(String username, String password, String baseurl, boolean forcekill)
			throws MalformedURLException {
		String cookieString = "";
		String urlString = null;

		cookieString = "TractionID=" + username + ":" + password + "; ";
		// The browser id is sent twice: as a BrowserID cookie and as the browserid query parameter
		// of the restart request.
		String browserId = ClearCaches.browserId(cookieString, "http://" + baseurl + "/servlet/tsi.tsiUI?client=full&handler=serversetup&page=general");
		cookieString += "BrowserID=" + browserId + "; ";

		// Restart command:
		urlString = ("http://" + baseurl
				+ "/servlet/tsi.tsiUI?client=full&handler=serversetup&page=general"
				+ "&fb_submit=Restart%20Traction&browserid=" + browserId + (forcekill ? "&forcekill=true" : ""));

		URL url = null;
		try {
			url = new URL(urlString);
			printContent(cookieString, url);
		} catch (MalformedURLException e) {
			System.err.println("The URL you specified, " + urlString + ", is malformed.");
			throw e;
		}
	}
	
	public static void main(String[] args) {
		String username = "";
		String password = "";
		String baseurl = "";
		boolean forcekill = false;

		try {

			if (args.length == 0)
				printUsageExit();
			
			// A flag given without its value, such as a trailing "-u", overruns args, and the
			// catch below prints usage. Any non-flag argument becomes baseurl, so the last one
			// wins.
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-u")) {
					i++;
					username = args[i];
				} else if (args[i].equals("-p")) {
					i++;
					password = args[i];
				} else if (args[i].equals("-f")) {
					forcekill = true;
				} else {
					baseurl = args[i];
				}
			}
			if ("".equals(baseurl)) printUsageExit();
			
		} catch (Exception e) {
			printUsageExit();
		}
		try {
				stop(username, password, baseurl, forcekill);
		} catch (MalformedURLException e) {
			printUsageExit();
		}
		System.exit(exitCode);
	}

	public static void printUsageExit() {
		System.err.println ("Usage: java StopTraction -u username -p password [-f] tractionurl:port");
		System.err.println ("e.g. java StopTraction -u Admin -p adminpassword myserver:80");
		System.err.println ("Note: -f forces immediate shutdown. The server may not shutdown cleanly.");
		System.exit(-1);
	}
	
	public static void printContent(String cookies, URL url) {
		InputStream is = null;
		
		try {
			URLConnection urlconnect = url.openConnection();
			urlconnect.setAllowUserInteraction(true);
			urlconnect.setRequestProperty("Cookie", cookies);
			urlconnect.connect();

			is = urlconnect.getInputStream();
			try {
			    int bytesRead = 0;
			    StringBuilder content = new StringBuilder();
				// Reading ends when read returns -1. The whole reply so far is searched after each
				// chunk, so a message split across two chunks is still found.
				while (bytesRead >= 0) {
					byte[] b = new byte[4096];
					bytesRead = is.read(b, 0, 4096);
					if (bytesRead > 0) {
						String s = new String(b, 0, bytesRead);
						content.append(s);
						// the server answers a rejected login with one of these messages
						if (content.indexOf("password you sent is incorrect") >= 0
								|| content.indexOf("now logged out") >= 0) {
							// This is not an IOException, so it skips the inner catch and reaches
							// the outer one, which sets exitCode to -1.
							throw new Exception("bad login");
						}
					}
				}

				is.close();
				System.err.println("Restarting.");
				exitCode = 1;
			} catch (IOException xcp) {
				System.err.print ("Problem during shutdown: ");
				System.err.println (xcp.toString());
				exitCode = -1;
			} finally {
				is.close();
			}

		}
		catch (Exception ee) {
			System.err.print ("Problem during shutdown: ");
			System.err.println (ee.toString());
			exitCode = -1;
		}

	}
}
