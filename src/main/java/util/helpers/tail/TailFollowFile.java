/*
 * Tails one given file and is the base for the configured log tails. The command-line entry takes
 * the path from the first remaining argument and resolves a relative path against the home
 * directory when one is given.
 */
package util.helpers.tail;

import java.io.File;
import java.util.Date;

import util.admin.Util;

public class TailFollowFile extends AbstractTailFollowFile
{
	private final File file;

	public static void main(String[] args)
	{
		File home = Util.getHomeDirectory(args);
		if (home != null)
		{
			args = Util.getCleanedArguments(args);
		}
		
		if (args.length == 0)
		{
			System.err.println("No file path specified.");
			System.exit(-1);
		}
		File file = new File(args[0]);
		if (!file.isAbsolute() && (home != null))
        {
            file = new File(home, file.getPath());
        }
		
		new TailFollowFile(file).run();
		System.exit(0);
	}

	public TailFollowFile(File file)
	{
		this.file = file;
	}


	@Override
	protected final File getFile()
	{
		return file;
	}
	
	
	final Date lastModified()
	{
		// A missing file reports time zero, so it sorts as the oldest when tails are compared.
		if (file.exists())
		{
			return new Date(file.lastModified());
		}
		return new Date(0);
	}
}
