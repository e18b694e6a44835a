/*
 * Entry point that only prints a debug trace when debug output is enabled.
 */
package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

public class Main {
	public static void main(String[] args) {
		if (Debug.outEnabled())  
		    Debug.out.println("main()");
	}
}
