package util.admin;

import com.tractionsoftware.commons.util.ThreadsUtil;

/**
 * When executed, this call simply invokes the required Traction classpath initialization
 * logic and then prints the resulting classpath as computed to <i>stdout</i>, without any
 * additional information, and then exits.
 *
 */
public final class PrintClasspath {

	public static final void main(String[] args) {

		ThreadsUtil.tryToSetCurrentThreadName("PrintClasspath");

		Util.basicInitForOtherProcess(args);

		System.out.print(Util.getClasspath());

		// exit explicitly so the process ends right away
		System.exit(0);
	}
}
