/*
 * Tails traction.out.txt in the home directory named by the arguments, or relative to the working
 * directory when there is none, and exits with status 0 once tailing stops.
 */
package util.helpers.tail;

import java.io.File;

import util.admin.Util;

public final class TailFollowConsole extends TailFollowFile
{

	public static final void main(String[] args)
	{
		createInstance(Util.getHomeDirectory(args)).run();
		System.exit(0);
	}


	private static final TailFollowConsole createInstance(File home)
	{
		File consoleOutput;
		if (home == null)
		{
			consoleOutput = new File("traction.out.txt");
		}
		else
		{
			consoleOutput = new File(home, "traction.out.txt");
		}
		return new TailFollowConsole(consoleOutput);
	}
	

	private TailFollowConsole(File consoleOutput)
	{
		super(consoleOutput);
	}
}
