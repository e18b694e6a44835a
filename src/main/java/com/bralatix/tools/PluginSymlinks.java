/*
 * Saves, deletes and restores the symbolic links in a folder whose targets contain "/contrib/" or
 * "/internal/". Args turns the command-line options into static flags and paths, and main_ then
 * runs save, delete and restore in that fixed order. Save writes "link=target" lines to a backup
 * file, and restore reads that file back, recreates each link and deletes the file. Errors routed
 * through fail print a stack trace and exit with status 1.
 */
package com.bralatix.tools;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class PluginSymlinks {
	
	/**
	 * Lets stream lambdas throw IOException; io adapts it to a plain Consumer.
	 */
	interface IOConsumer<T> {
		void accept(T t) throws IOException;
	}
	
	private static boolean save = false;
	private static boolean delete = false;
	private static boolean restore = false;
	/**
	 * Set from inside the save lambda, where a local could not be assigned; it keeps an empty save
	 * from overwriting an existing backup.
	 */
	private static boolean didSaveAtLeastOne = false;
	
	private static String folder = "plugins";
	private static String file = "plugins/symlinks.backup";
	
	public static final boolean isPluginsNonCoreLink(Path f) {
		try {
			// A link qualifies if its target text contains either marker; an unreadable link
			// counts as not qualifying instead of failing the listing.
			return (Files.isSymbolicLink(f) && Files.readSymbolicLink(f).toString().contains("/contrib/")) || 
				(Files.isSymbolicLink(f) && Files.readSymbolicLink(f).toString().contains("/internal/"));
		} catch (IOException e) {
			return false;
		}
	}
	
	public static void main(String[] args) {
		try {
			main_(args);
		} catch (IOException e) {
			fail(e);
		}
	}
	
	public static void main_(String[] args) throws IOException {
		
		Args.parse(args, new Option[] {
				new Option("s", "save", "Saves the current symlinks", false, v -> save = true),
				new Option("d", "delete", "Saves and deletes the current symlinks", false, v -> {save = true; delete = true;}),
				new Option("r", "restore", "Restores the saved symlinks", false, v -> restore = true),
				new Option(null, "folder", "Specifies the folder to search", true, v -> folder = v),
				new Option(null, "file", "Specifies the symlink backup file", true, v -> file = v)
		});
		
		if (save) {
			// Lines are buffered in memory so the backup file is written only after every link has
			// been read.
			try (
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
			) {
				Path path = Paths.get(folder);
				try (Stream<Path> symlinks = Files.list(path)
					.filter(PluginSymlinks::isPluginsNonCoreLink)
				) {
					symlinks.forEach(io(symlink -> {
						Path target = Files.readSymbolicLink(symlink);
						pw.println(symlink + "=" + target);
						System.out.println("Saved " + symlink + " -> " + target);
						didSaveAtLeastOne = true;
					}));
				}
				if (didSaveAtLeastOne) {
					try (FileWriter fw = new FileWriter(file)) {
						fw.write(sw.toString());
					}
				} else if (Files.exists(Paths.get(file))) {
					System.out.println("No symlinks to save, keeping: " + file);
				} else {
					System.out.println("No symlinks to save.");
				}
			}
		}
		
		if (delete) {
			Path path = Paths.get(folder);
			try (Stream<Path> symlinks = Files.list(path)
				.filter(PluginSymlinks::isPluginsNonCoreLink)
			) {
				// The folder is listed again with the same filter, so only links of the kind just
				// saved are removed.
				symlinks.forEach(io(symlink -> Files.delete(symlink)));
			}
		}
		
		if (restore) {
			Path path = Paths.get(file);
			if (! Files.exists(path)) {
				System.err.println("No symlinks to restore: " + file);
				// A missing backup is not treated as an error: exit status 0, and nothing after
				// this runs.
				System.exit(0);
			}
			try (Stream<String> lines = Files.lines(path)) {
				lines.forEach(io(line -> {
					// Splits at the first '=': "plugins/a=/x/contrib/a" gives link plugins/a and
					// target /x/contrib/a. Lines without '=' are ignored.
					int eq = line.indexOf('=');
					if (eq >= 0) {
						Path link = Paths.get(line.substring(0, eq));
						Path target = Paths.get(line.substring(eq+1));
						try {
							Files.createSymbolicLink(link, target);
							System.out.println("Restored " + link + " -> " + target);
						} catch (FileAlreadyExistsException e) {
							System.out.println("Skipped " + link + " [already exists]");
						}
					}
				}));
				// Reached only after every line was handled, since a failure inside the lambda
				// exits through fail first and leaves the backup in place.
				Files.delete(path);
			}
		}
	}

	private static final <T> Consumer<T> io(IOConsumer<T> t) {
		return v -> {
			try {
				t.accept(v);
			} catch (Exception e) {
				fail(e);
			}
		};
	}
	
	private static void fail(Exception e) {
		e.printStackTrace();
		System.exit(1);
	}
	
	public static final class Option {
		
		public Option(String shortName, String longName, String desc, boolean hasValue, Consumer<String> handler) {
			this.shortName = shortName;
			this.longName = longName;
			this.desc = desc;
			this.hasValue = hasValue;
			this.handler = handler;
		}
		
		private String shortName;
		private String longName;
		private String desc;
		private boolean hasValue;
		private Consumer<String> handler;
		
		/**
		 * Returns index + 1 when args[index] names this option, otherwise index unchanged. A value
		 * option needs "--folder=mods" form, which splits into name "--folder" and value "mods";
		 * flags receive null.
		 */
		public int parse(String[] args, int index) {
			if (index >= args.length) {
				return index;
			}
			String arg = args[index];
			String value = null;
			if (hasValue) {
				int eq = arg.indexOf('=');
				if (eq < 0) {
					return index;
				} else {
					value = arg.substring(eq+1);
					arg = arg.substring(0, eq);
				}
			}
			if (isShortName(arg) || isLongName(arg)) {
				index++;
				handler.accept(value);
			}
			return index;
		}
		
		private boolean isShortName(String arg) {
			return shortName != null && arg.equals("-" + shortName);
		}
		
		private boolean isLongName(String arg) {
			return longName != null && arg.equals("--" + longName);
		}
		
		/**
		 * Prints e.g. "\t-s, --save\t\tSaves..." or "\t    --folder=FOLDER\tSpecifies...". The
		 * extra tab on flags lines them up with the "=NAME" part; longName must be non-null here.
		 */
		public void usage(PrintStream err) {
			err.print('\t');
			if (shortName != null) {
				err.print('-');
				err.print(shortName);
				err.print(", ");
			} else {
				err.print("    ");
			}
			err.print("--");
			err.print(longName);
			if (hasValue) {
				err.print('=');
				err.print(longName.toUpperCase());
			} else {
				err.print('\t');
			}
			err.print('\t');
			err.println(desc);
		}
	}
	
	public static class Args {
		public static final void parse(String[] args, Option[] options) {
			if (args.length != 0) {
				// Every option tries the current index in turn, so one pass may consume several
				// arguments. If none advanced i, usage is printed and the remaining arguments are
				// ignored, but handlers already run keep their effect. With no arguments, all
				// flags stay false and main_ does nothing.
				for (int i = 0; i < args.length;) {
					int start = i;
					for (Option option:options) {
						i = option.parse(args, i);
					}
					if (i == start) {
						// unrecognized argument: print usage and stop parsing
						usage(options);
						return;
					}
				}
			} else {
				usage(options);
			}
		}

		private static void usage(Option[] options) {
			System.err.println("com.bralatix.tools.PluginSymlinks [options]");
			for (Option option:options) {
				option.usage(System.err);
			}
		}
	}
	
}
