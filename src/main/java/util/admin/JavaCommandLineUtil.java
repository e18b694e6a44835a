package util.admin;

import java.util.List;

/**
 * A simple set of utilities having to do with the Java environment and
 * command-line invocations.
 *
 */
public final class JavaCommandLineUtil {

	public static final String ARGUMENT_CLASSPATH = "-cp";

	public static final String ARGUMENT_PREFIX_SYSTEM_PROPERTY = "-D";

	/**
	 * A non-standard HotSpot argument
	 */
	public static final String ARGUMENT_PREFIX_EXTRA_HOTSPOT = "-X";

	private JavaCommandLineUtil() {
	}

	public static final String getSystemPropertyArgument(String name, String value) {

		return ARGUMENT_PREFIX_SYSTEM_PROPERTY + name + "=" + value;
	}

	public static final String getNonStandardHotspotArgument(String value) {

		return ARGUMENT_PREFIX_EXTRA_HOTSPOT + value;
	}

	public static final String getHeadlessArgument() {

		return getSystemPropertyArgument("java.awt.headless", "true");
	}

	public static final String getUtf8FileEncodingArgument() {

		return getSystemPropertyArgument("file.encoding", "UTF8");
	}

	/**
	 * Builds the argument setting the VM's <b><i>MAXIMUM</i></b> heap size.
	 * 
	 * @param heapSizeMegabytes the heap size, in megabytes
	 * @return the -Xmx argument
	 */
	public static final String getXmxArgument(int heapSizeMegabytes) {

		return getNonStandardHotspotArgument("mx" + heapSizeMegabytes + "m");
	}

	/**
	 * Builds the argument setting the VM's <b><i>INITIAL</i></b> heap size.
	 * 
	 * @param initHeapSizeMegabytes the heap size, in megabytes
	 * @return the -Xms argument
	 */
	public static final String getXmsArgument(int initHeapSizeMegabytes) {

		return getNonStandardHotspotArgument("ms" + initHeapSizeMegabytes + "m");
	}
	
	public static final void addClasspath(List<String> commandAndArgs, String classpath) {

		commandAndArgs.add(ARGUMENT_CLASSPATH);
		commandAndArgs.add(classpath);
	}
}
