/*
 * Clears a server's caches from the command line by sending a "Clear Cache" form submission over
 * HTTP. The user name and password travel in a cookie. stop first fetches the server's general
 * setup page to read its browser id, then requests the Clear Cache action carrying that id both as
 * a cookie and as a query parameter. printContent reads the response, treats known logout or
 * wrong-password text as a failure, and records the result in the shared exitCode, which main
 * passes to System.exit.
 */
package util.admin;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clear Caches from the command line
 */
public class ClearCaches {
	/**
	 * Written by printContent and read by main as the process exit status. It stays 0 if the
	 * response had no body.
	 */
	private static int exitCode = 0;

	public static void stop(String username, String password,
							String baseurl, boolean forcekill)
		throws MalformedURLException
	{
		String cookieString = "";
		String urlString = null;
		// The cookie string ends with "; " so that the BrowserID cookie can be appended after it.
		cookieString = "TractionID="+username+":"+password+"; ";
		// The browser id is fetched with the same credentials. If it cannot be read it is "", and
		// the empty value is still sent.
		String browserId = browserId(cookieString, "http://" +baseurl+"/servlet/tsi.tsiUI?client=full&handler=serversetup&page=general");
		cookieString += "BrowserID=" + browserId + "; ";
		urlString = "http://" +baseurl+"/servlet/tsi.tsiUI?client=full&handler=serversetup&page=general&fb_submit=Clear%20Cache" +
					"&browserid=" + browserId + ( forcekill ? "&forcekill=true" : "" );
		try {
			URL url = new URL(urlString);
			printContent(cookieString, url);
		} catch (MalformedURLException e) {
			System.err.println("The URL you specified, " + urlString
				+ ", is malformed.");
			throw e;
		}
	}

	/**
	 * The browser id that the server's page gives the browser that opens it (tsi.http.BrowserId: its form field
	 * "browserid", the value of its cookie), which the server wants back with a form's action; "" when unread.
	 */
	static String browserId(String cookies, String pageUrl) {
		try {
			URLConnection page = new URL(pageUrl).openConnection();
			page.setRequestProperty("Cookie", cookies);
			try (InputStream in = page.getInputStream()) {
				// Takes the first hexadecimal value of a "browserid" field in the page HTML. A
				// page without one, or any I/O error, gives "".
				Matcher field = Pattern.compile("name=\"browserid\" value=\"([0-9a-f]+)\"").matcher(
					new String(in.readAllBytes(), StandardCharsets.UTF_8));
				return field.find() ? field.group(1) : "";
			}
		} catch (IOException e) {
			return "";
		}
	}

	public static void main(String[] args) {
		String username = "";
		String password = "";
		String baseurl = "";
		boolean forcekill = false;

		try {
			if (args.length == 0) {
				printUsageExit();
			}
			// "-u" and "-p" take the next argument as their value, and "-f" is a flag. Any other
			// argument becomes the base URL, so the last one wins. A trailing "-u" or "-p" with no
			// value throws ArrayIndexOutOfBoundsException, which the catch turns into the usage
			// message.
			for (int i=0; i<args.length; i++) {
				if (args[i].equals("-u")) {
					username = args[++i];
				} else if (args[i].equals("-p")) {
					password = args[++i];
				} else if (args[i].equals("-f")) {
					forcekill = true;
				} else {
					baseurl = args[i];
				}
			}
			if ("".equals(baseurl))
				printUsageExit();
		} catch (Exception e) {
			printUsageExit();
		}
		try {
			stop(username,password,baseurl,forcekill);
		} catch (MalformedURLException e) {
			printUsageExit();
		}
		System.exit(exitCode);
	}

	/**
	 * Always ends the process with status -1, so callers never continue past it.
	 */
	public static void printUsageExit() {
		System.err.println("Usage: java ClearCaches -u username -p password [-f] tractionurl:port");
		System.err.println("e.g. java ClearCaches -u Admin -p adminpassword " +
				"myserver:80");
		System.err.println("Note: -f forces immediate shutdown. The server may not shutdown cleanly.");
		System.exit(-1);
	}

	public static void printContent(String cookies, URL url) {
		InputStream input = null;

		try {
			URLConnection urlconnect = url.openConnection();
			urlconnect.setAllowUserInteraction(true);
			urlconnect.setRequestProperty("Cookie", cookies);
			urlconnect.connect();

			// The content is cast to InputStream. Any other content type throws
			// ClassCastException, which the outer catch reports as a failure.
			Object content = urlconnect.getContent();
			input = (InputStream) content;
			if (input != null) {
				try {
					int length = 4096;
					int bytesRead = 0;
					byte[] buffer;
					StringBuilder text = new StringBuilder();
					// The response is scanned in 4096-byte pieces for login failure text, kept
					// together so a phrase split across two pieces is found.
					while (bytesRead >= 0) {
						buffer = new byte[length];
						bytesRead = input.read(buffer,0,length);
						if (bytesRead > 0) {
							text.append(new String(buffer, 0, bytesRead));
							if ((text.indexOf("password you sent is incorrect") >= 0) ||
								(text.indexOf("now logged out") >= 0)) {
								// Thrown inside the inner try but not an IOException, so it
								// reaches the outer catch and sets exitCode to -1.
								throw new Exception("bad login");
							}
						}
					}
					input.close();
					System.err.print("Clear Caches successful.");
					// Success sets exit code 1 and failures -1, as the tool's users expect.
					exitCode = 1;
				} catch (IOException xcp) {
					System.err.print("Problem during shutdown: ");
					System.err.println(xcp.toString());
					exitCode = -1;
				} finally {
					input.close();
				}
			}
		} catch (Exception ee) {
			System.err.print("Problem during shutdown: ");
			System.err.println(ee.toString());
			exitCode = -1;
		}
	}


}
