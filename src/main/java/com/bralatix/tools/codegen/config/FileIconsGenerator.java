/*
 * Command-line generator that writes one properties file per file type into the config icon
 * directory, each naming a 12, 16 and 64 pixel icon. run scans images/doctype for "<ext>-64.png"
 * files and looks for matching 16 and 12 pixel images. If a type has no 16 pixel image, run
 * substitutes a generic type's small images from ext2generic. It then fills in alias types by
 * copying another type's properties file. All image paths are relative to the working directory.
 */
package com.bralatix.tools.codegen.config;

import com.bralatix.sdk.util.JavaFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.HashMap;

import tsi.config.IconFactory_;

public class FileIconsGenerator {
	
	public static final void main(String[] args) throws IOException {
		new FileIconsGenerator().run(args);
	}
	
	/**
	 * Creates or overwrites "<ext>.properties" in dir with the keys icon12, icon and thumbnail.
	 */
	public static final void writeProperties(File dir, String ext, String path12, String path16, String path64) throws IOException {
		File file = new File(dir, ext + ".properties");
		System.err.println("Generating " + ext + " -> " + file);
		try (PrintWriter pw = JavaFileUtil.getBufferedUtf8PrintWriter(file)) {
			pw.println("icon12=" + path12);
			pw.println("icon=" + path16);
			pw.println("thumbnail=" + path64);
			pw.flush();
		}
	}

	private static final FilenameFilter png64FilenameFilter() {
		return (dir, name) -> name.endsWith("-64.png");
	}

	public void run(String[] args) throws IOException {
		// extensions without their own small icons, mapped to a generic icon
		HashMap<String, String> ext2generic = new HashMap<>();
		ext2generic.put("aif", "audio");
		ext2generic.put("asp", "scripts");
		ext2generic.put("avi", "video");
		ext2generic.put("cda", "audio");
		
		// doc(m,x,t,tx)
		ext2generic.put("docm", "doc");
		ext2generic.put("docx", "doc");
		ext2generic.put("dot", "doc");
		ext2generic.put("dotm", "doc");
		ext2generic.put("dotx", "doc");
		
		ext2generic.put("gif", "bmp");
		ext2generic.put("gzip", "zip");
		ext2generic.put("htm", "html");
		ext2generic.put("jpg", "bmp");
		ext2generic.put("js", "scripts");
		ext2generic.put("jsp", "scripts");
		ext2generic.put("log", "txt");
		
		// media
		ext2generic.put("m4a", "video");
		ext2generic.put("mht", "html");
		ext2generic.put("mp3", "audio");
		ext2generic.put("mp4", "video");
		ext2generic.put("mpg", "video");
		ext2generic.put("ogg", "video");
		
		ext2generic.put("php", "scripts");
		ext2generic.put("pl", "scripts"); // perl				
		ext2generic.put("png", "bmp");
		
		// pp(s,sm,t,tx)
		ext2generic.put("pps", "ppt");
		ext2generic.put("ppsm", "ppt");
		ext2generic.put("pptx", "ppt");
		
		ext2generic.put("rar", "zip");
		ext2generic.put("rtf", "txt");
		ext2generic.put("swf", "fla");
		ext2generic.put("tar", "zip");
		ext2generic.put("tif", "bmp");
		ext2generic.put("wav", "audio");
		ext2generic.put("wmv", "video");
		ext2generic.put("wma", "audio");
		
		// xl(sm,sx,t)
		ext2generic.put("xlsm", "xls");
		ext2generic.put("xlsx", "xls");
		ext2generic.put("xlt", "xls");

		// { target, source }: target's properties are copied from source's if missing
		String[][] copy = {
				{ "tiff", "tif" }, 
				{ "xhtml" , "html" }, 
				{ "mht", "html" },
				{ "jpeg", "jpg" },
				{ "prop", "txt" },
				{ "props", "txt" },
				{ "properties", "txt" },
				{ "log", "txt" },
				{ "exlf", "log" },
				{ "gz", "gzip" },
		};
		
		File icons = new File(IconFactory_.getIconDirectoryPath("config"));
		File dir16 = new File("images/doctype/16");
		Files.createDirectories(dir16.toPath());
		File doctype = new File("images", "doctype");
		File [] files = doctype.listFiles(png64FilenameFilter());
		// listFiles returns null when the path is not a readable directory, so the two cases are
		// told apart to give a clearer error.
		if (files == null) {
			if (!doctype.exists()) {
				throw new FileNotFoundException("No " + doctype + " folder.");
			}
			throw new IOException(doctype + " exists, but is not a folder.");
		}
		for (File png64file : files) {
			String png64FileName = png64file.getName();
			// The type is the text before the first dash, so "docx-64.png" gives "docx".
			int dash = png64FileName.indexOf('-');
			String ext = png64FileName.substring(0, dash);
			File small = new File(doctype, ext + "-16.png");
			File tiny = new File(doctype, ext + "-12.png");
			// The fallback applies only when the type's own 16 pixel image is missing, and it
			// replaces the 12 pixel path as well: "docx" without docx-16.png uses doc-16.png and
			// doc-12.png. The 12 pixel file is never checked for existence.
			if (!small.exists()) {
				String sameExt = ext2generic.get(ext);
				if (sameExt != null) {
					small = new File(doctype, sameExt + "-16.png");
					tiny = new File(doctype, sameExt + "-12.png");
				}
			}
			if (small.exists()) {
				writeProperties(icons, ext, tiny.getPath(), small.getPath(), png64file.getPath());
			} else {
				// Types with no 16 pixel image of their own or through a generic type get no
				// properties file.
				System.err.println("No small size for " + ext + "!");
			}
		}
		
		// Runs after generation so sources may be files just written, and in list order, so "exlf"
		// can copy the "log" file made by an earlier entry. An existing target is never
		// overwritten, and a missing source makes Files.copy throw, which stops the remaining
		// copies.
		for (String[] c : copy) {
			File target = new File(icons, c[0] + ".properties");
			File source = new File(icons, c[1] + ".properties");
			if (!target.exists()) {
				System.err.println("Copying " + source + " -> " + target);
				Files.copy(source.toPath(), target.toPath());
			}
		}
		
	}

}
