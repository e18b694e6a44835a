/*
 * Concatenates JavaScript or CSS source files, listed under a .properties file's "src" key, into
 * the single file named by its "target" key. main reads leading "-css" flags and then builds each
 * properties file in turn; build creates a State, checks the output directory and writes the bytes
 * from State.getContents. State scans the sources for files with the mode's suffix and records
 * their modification times, and it recompiles only when those times or the set of files change.
 * Compiling reads every file, can reorder them by their #include lines, removes comments and blank
 * lines, and prints the results in order. In CSS mode with split greater than 1, the output is
 * also cut into numbered part files at '}' boundaries.
 */
package com.bralatix.tools.codegen.js;

import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.StringWriteUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class JavascriptCompiler {
	
	/**
	 * Captures the dotted name after a line-initial #include, skipping optional quotes; for
	 * example `#include "ui.widgets.*";` captures ui.widgets.*. Only letters, dots and '*' are
	 * captured, so a name stops at the first digit or underscore.
	 */
	public static final Pattern INCLUDE = Pattern.compile("^#include[ ]+[\"']*([a-zA-Z.*]+)[;\"']*",Pattern.MULTILINE|Pattern.UNIX_LINES);
	public static final Pattern COMMENT = Pattern.compile("^[ ]*/\\*.*?\\*/",Pattern.MULTILINE|Pattern.DOTALL|Pattern.UNIX_LINES);
    public static final boolean DEBUG = false;
	
	public static enum Mode {
		JS("javascript", ".js", true),
		CSS("css", ".css", false);

		public final String suffix;
		public final String typename;

		/**
		 * When true (JS), a header and a banner per file are printed; when false (CSS), each
		 * file's output is trimmed and printed with no separators.
		 */
		public final boolean includeSeparators;

		Mode(String typename, String suffix, boolean includeSeparators) {
			this.typename = typename;
			this.suffix = suffix;
			this.includeSeparators = includeSeparators;
		}

	};

	// --------------------------------------------------------------------

	public final static class Options {
	}
	
	/**
	 * Records that the input with id obj includes the input with id dep; both are dotted ids, not
	 * paths.
	 */
	public final static class Dependency {
		public String obj;
		public String dep;
		
		public Dependency(String obj,String dep) {
			this.obj = obj;
			this.dep = dep;
		}

		@Override
		public String toString() { 
			return this.obj+" -> "+this.dep;
		}
		
	}
	
	/**
	 * Identity and hashing use id alone, so two inputs with different paths but the same id count
	 * as one in maps and sets. Ordering is case-insensitive, while equality is case-sensitive.
	 */
	public final static class Input implements Comparable<Input> {
		public String path;
		public String id;
		
		/**
		 * True when the file was named directly in "src", false when it was found by walking a
		 * directory.
		 */
		private final boolean isExplicitFile;

		public Input(String path,String id,boolean isExplicitFile) {
			this.path = path;
			this.id = id;
			this.isExplicitFile = isExplicitFile;
		}

		public boolean isExplicitFile() {
			return this.isExplicitFile;
		}
		
		//expects all data in path and/or id
		@Override
		public int hashCode() {
			return this.id.hashCode();
		}
		
		@Override
		public int compareTo(final Input o) {
			// A null argument sorts before any input.
			if (o==null) { return 1; }
			return String.CASE_INSENSITIVE_ORDER.compare(this.id,o.id);
		}
		
		@Override
		public boolean equals(final Object o) {
			return o instanceof Input && ((Input) o).id.equals(this.id);
		}
		
		public String toString() {
			return this.id;
		}
		
		public String getRelativeUrl() {
			return "/"+JavaFileUtil.platformIndependentPath(this.path);
		}
		
	}
	
	/**
	 * Builds an adjacency map from each id to the set of ids it includes, then answers transitive
	 * reachability queries over it.
	 */
	public final static class DependencyChecker {
		private final HashMap<String,Collection<String>> deps = new HashMap<String,Collection<String>>();
		
		public DependencyChecker(final Collection<Dependency> deps) {
			for (final Dependency d : deps) {
				this.deps.computeIfAbsent(d.obj,k -> new HashSet<String>()).add(d.dep);
			}
		}
		
		// a depends on b?
		public boolean dependsOn(final Input a,final Input b) {
			return dependsOn(a.id,b.id,new HashSet<String>());
		}
		
		/**
		 * Depth-first search; the checked set ensures each intermediate id is expanded at most
		 * once, so include cycles still terminate.
		 */
		private boolean dependsOn(final String a,final String b, final Collection<String> checked) {
			final Collection<String> x = this.deps.get(a);
			if (x==null) { return false; }
			if (x.contains(b)) { return true; }
			for (final String c : x) {
				if (!checked.contains(c)) { 
					checked.add(c);
					if (dependsOn(c, b,checked)) { return true; }
				}
			}
			return false;	
		}
		
	}
	
	/**
	 * Caches the last compiled text together with the input status it was built from. The status
	 * map must be filled before compileImpl runs; getContents and getInputs do that.
	 */
	public static final class State {
		private String contents;
		private final File properties;
		private final MapPropertyStore propstore;
		/**
		 * Keys are the inputs found; values are their File.lastModified times in milliseconds.
		 */
		private LinkedHashMap<Input,Long> status; // input path to last modified status
	
		private long lastModified = 0;
		private final String name;
		private final Mode mode;
		
		public State(final File properties,final Mode mode,Options options) throws IOException {
			this.properties  = properties;
			this.mode        = mode;
			this.name        = JavaFileUtil.stripExtension(properties.getName());
			this.propstore   = new MapPropertyStore("JavascriptCompiler",PropertiesUtil.loadProperties(properties));
		}
	
		/**
		 * The first call always compiles; later calls compile only when getNewStatus returns a
		 * changed map. lastModified records when compilation ran, not the newest source time.
		 * Sources are read as UTF-8 but returned in the internal encoding.
		 */
		public byte[] getContents(PrintWriter log,PrintWriter err) throws IOException {
			boolean recompile = false;
			if (this.status==null || this.contents==null) { 
				this.status = getStatus();
				recompile   = true;
			} else {
				final LinkedHashMap<Input,Long> new_status = getNewStatus();
				if (new_status!=null) { 
					this.status = new_status;
					recompile   = true;
				}
			}
			if (recompile) {
				this.contents     = compile(log,err);
				this.lastModified = System.currentTimeMillis();
			}
			return this.contents.getBytes(Encoding.getInternalEncoding());
		}
		
		public Set<Input> getInputs() {
			if (this.status==null) { 
				this.status = getStatus();
			}
			return this.status.keySet();
		}
		
		public Iterable<Input> getExplictFileInputs() {
			return ()->getInputs()
					.stream()
					.filter(Input::isExplicitFile)
					.iterator();
		}
		
		public long lastModified() {
			return this.lastModified;
		}

		/**
		 * These read the properties file: sort defaults to true, target to null and split to 0.
		 */
		public boolean needsSort() {
			return SimpleProperties.loadBoolean(this.propstore,"sort",true);
		}
		
		public String getTarget() {
			return SimpleProperties.loadString(this.propstore,"target",null);
		}
		
		public int getSplit() {
			return SimpleProperties.loadInt(this.propstore,"split",0);
		}
		
		public boolean canBeSplit() {
			if (getSplit()>0) { return true; }
			return false;
		}
		
		public String getName() {
			return this.name;
		}
		
		/**
		 * The finally block logs the elapsed time even when compilation throws.
		 */
		private String compile(final PrintWriter log, final PrintWriter err) throws IOException {
			
			final String target = getTarget();
			
			final long start = System.currentTimeMillis();
			try {
				final String out = StringWriteUtil.getPrintedString((w)->compileImpl(target,w,log,err));
				return out;
			} finally {
				final long end = System.currentTimeMillis();
				log.println("Compiled "+target+" in "+(end-start)+"ms");
				log.flush();
			}
		}
		
		
		private final void compileImpl(final String target,final PrintWriter out, PrintWriter log, PrintWriter err) {
			
			//1. read files and sort
			final HashMap<Input,String> contentMap = new HashMap<Input,String>();
			final ArrayList<Dependency> deps = new ArrayList<Dependency>();
			final Set<Input> inputfiles = this.status.keySet();
			
			final ArrayList<Input> sortedInputs = new ArrayList<Input>(inputfiles);
			if (needsSort()) {
				// An alphabetical, case-insensitive pre-sort gives the dependency sort a stable
				// starting order and makes file reading deterministic.
				Collections.sort(sortedInputs);

				for (final Input file : sortedInputs) {
					final String id = file.id;
					final String content = read(file.path);
					// All inputs are passed so that wildcard includes can be expanded against the
					// ids actually found.
					this.getDependencies(id,content,inputfiles,deps);
					contentMap.put(file,content);
				}
				
				sort(sortedInputs,deps);
			} else {
				for (final Input file : sortedInputs) {
					final String content = read(file.path);
					contentMap.put(file,content);
				}
			}
			
			if (this.mode.includeSeparators) {
				out.println("// generated from "+this.properties+" on "+new Date());
				out.println();
			}
			for (final Input id: sortedInputs) {
				final String content = contentMap.get(id);
				String output = transform(id.id,content);
								
				if (this.mode.includeSeparators) {
					out.println("//------------------------------------------------------------------------");
					out.println("// "+id.id);
					out.println();
				} else {
					// The trailing newline is trimmed as well, so the last line of one CSS file
					// and the first line of the next are printed on the same line.
					output = output.trim();
				}
				out.print(output);
				if (this.mode.includeSeparators) {
					out.println();
				}
			}
			
			
		}

		/**
		 * Returns null when nothing changed and otherwise a freshly scanned map. A size difference
		 * catches added or removed files, a missing key catches a swapped file, and a larger
		 * timestamp catches an edit.
		 */
		public LinkedHashMap<Input,Long> getNewStatus() {
			final LinkedHashMap<Input,Long> compare = getStatus();
			boolean isModified = false;
			
			if (compare.size()!=this.status.size()) {
				isModified = true;
			} else {
				for (final Map.Entry<Input,Long> e : compare.entrySet()) {
					final Long oldDate = this.status.get(e.getKey());
					if (oldDate==null) {
						isModified = true;
						break;
					}
					else if (oldDate < e.getValue()) {
						isModified = true;
						break;
					}
				}
			}
			return !isModified && this.status!=null ? null : compare;
		}
		
		/**
		 * Each "src" entry is scanned with its own parent as the base, so ids of files inside a
		 * directory keep that directory's name. For example, src=web/js containing
		 * web/js/ui/menu.js gives id js.ui.menu.
		 */
		private LinkedHashMap<Input,Long> getStatus() {
			final LinkedHashMap<Input,Long> ret = new LinkedHashMap<>();
			final ArrayList<String> src = new ArrayList<String>();
			SimpleProperties.loadList(this.propstore,"src",src,1);
			for (final String s : src) {
				final File path = new File(s);
				find(path,this.mode.suffix,path.getParentFile(),ret,false);
			}
			return ret;
		}
		
		private void find(final File file,String endsWith,File base,LinkedHashMap<Input,Long> status,boolean isRecursive) {
			if (file.isDirectory()) {
				final File[] cur = file.listFiles();
				if (cur!=null) { 
					for (final File f : cur) { 
						find(f,endsWith,base,status,true);
					}
				}
				return;
			} 
			final String name = file.getName();
			// Skips names beginning ".#", such as editor lock files.
			if (name.startsWith(".#")) { return; } //ignore junk files
			if (!name.endsWith(endsWith)) { return; }
			// A file named directly in src gets no base, so its whole path becomes the id:
			// web/js/app.js becomes web.js.app.
			final Input input = new Input(file.getPath(),path2id(file,isRecursive?base:null),!isRecursive);
			status.put(input,file.lastModified());
		}

		/**
		 * Every line is trimmed, blank lines and lines starting with // or "#include " are
		 * dropped, and then block comments are removed. Code followed by a trailing // comment on
		 * the same line is kept whole.
		 */
		private final String transform(String id,String content) {
			
		   final String ret = StringWriteUtil.getPrintedString(out->
		   		IOUtil.getBufferedReader(new StringReader(content))
		   				.lines()
		   				.map(String::trim)
		   				.filter(StringUtils::isNotEmpty)
		   				.filter(line -> !Strings.CS.startsWithAny(line,"//","#include "))
		   				.forEach(out::println));
		   
		   //strip out comment blocks
		   return COMMENT.matcher(ret).replaceAll("");
		}
		
		/**
		 * The IOException is wrapped as unchecked because compileImpl, the caller, declares no
		 * checked exceptions.
		 */
		private final String read(final String path) {
			try {
				return com.google.common.io.Files.asCharSource(new File(path),StandardCharsets.UTF_8).read();
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		
		public final void getDependencies(final String obj,final String content,final Collection<Input> inputs,final ArrayList<Dependency> list) {
			final Matcher m = INCLUDE.matcher(content);
			while (m.find()) {
				final String dep = m.group(1);
				addDependency(obj,dep,inputs,list);
			}
		}
		
		/**
		 * A wildcard such as ui.* keeps the prefix "ui." and matches only ids directly under it:
		 * ui.menu matches, ui.form.field does not. A name without a dot is resolved against obj's
		 * package, so "base" included from js.ui.menu becomes js.ui.base. If obj has no dot,
		 * lastIndexOf gives -1, the prefix is empty and dep is unchanged.
		 */
		public void addDependency(final String obj,String dep,final Collection<Input> inputs,final ArrayList<Dependency> list) {
			if (dep.endsWith(".*")) {
				String base = dep.substring(0, dep.length()-1);
				for (final Input input : inputs) {
					if (input.id.startsWith(base) && input.id.substring(base.length()).indexOf('.')==-1) {
						list.add(new Dependency(obj,input.id));
					}
				}
			} else {
				if (dep.indexOf('.')==-1) {
					dep = obj.substring(0,obj.lastIndexOf('.')+1)+dep;
				}
				list.add(new Dependency(obj,dep));
			}
		}
		
		
		
		/**
		 * Insertion sort: each input is placed before the first already placed input that
		 * transitively includes it, otherwise it is appended. With [a, b] placed and b including
		 * c, c goes in at index 1, giving [a, c, b]. The list is rewritten in place, and the
		 * return value is always 1.
		 */
		public final int sort(ArrayList<Input> objects,final Collection<Dependency> dependencies) {
			final DependencyChecker checker = new DependencyChecker(dependencies);
			final ArrayList<Input> sorted = new ArrayList<Input>();
			for (final Input input : objects) {
				boolean added = false;
				for (int i=0;i<sorted.size();i++) {
					final Input check = sorted.get(i);
					
					if (checker.dependsOn(check,input)) {
						sorted.add(i, input);
						added = true;
						break;
					} 
					
				}
				if (!added) { 
					sorted.add(input);
				}
			}
			
			objects.clear();
			objects.addAll(sorted);
			return 1;
		}
		
		

		/**
		 * Strips the base plus its separator, converts the path to forward slashes, swaps slashes
		 * for dots and cuts off the suffix. This relies on the file name ending with the mode's
		 * suffix, which find guarantees.
		 */
		private final String path2id(File file,File base) {
			String path = file.getPath();
			if (base!=null && path.startsWith(base.getPath())) {
				 path = path.substring(base.getPath().length()+1);
			}
			final String ipath = JavaFileUtil.platformIndependentPath(path);
			return StringUtil.findReplace(ipath,"/",".").substring(0,ipath.length()-this.mode.suffix.length());
		}
		
		/**
		 * Yields one name per part, numbered from 1. For example, target css/site.css with split=3
		 * gives css/site-1.css through css/site-3.css.
		 */
		public final Iterable<String> getSplitRelativeUrls() {
			return ()->IntStream.range(0,getSplit())
				   .mapToObj(getFileNameSplitter())
				   .iterator();
		}
		
		private final IntFunction<String> getFileNameSplitter() {
			String target = JavaFileUtil.platformIndependentPath(getTarget());
			return i -> getSplitFileName(target,i);
		}
		
	}

	// --------------------------------------------------------------------
	
	public PrintWriter log;
	public PrintWriter err;


	private JavascriptCompiler(PrintWriter log, PrintWriter err) {
		this.log = log;
		this.err = err;
	}

	/**
	 * A missing target is reported as a NullPointerException. The build also fails if the parent
	 * path exists but is not a directory, or cannot be created.
	 */
	private void build(File properties, Mode mode, Options options) throws IOException {
				
		State state = new State(properties,mode, options);
		final String target = state.getTarget();
		if (target==null) { throw new NullPointerException("No target= in .properties file"); }
		
		File targetFile = new File(target);
		File parentDir = targetFile.getParentFile();

		if (parentDir != null && (parentDir.exists() && !parentDir.isDirectory() ||
				!parentDir.exists() && !parentDir.mkdirs())) {
			throw new IOException(
					"The parent directory for the output file " + targetFile +
					"(" + mode.typename + " - " + properties + ") " + 
					" could not be created.");
		}
		
		byte[] contents = state.getContents(this.log,this.err);
		write(targetFile,contents);
		
		// Split files are only written for CSS and split values of 2 or more; the full target is
		// always written as well.
		if (mode==Mode.CSS && state.getSplit()>1) { 
			writeSplitParts(targetFile,contents,state.getSplit());
		}
	}
	
	/**
	 * Each part runs from the current start to just past the first unescaped '}' at or after
	 * start+chunk, and the last part takes the remainder. With 100 bytes and split=3, chunk is 33,
	 * so the first cut falls after the first '}' at or beyond offset 33. Empty parts are skipped
	 * without using up a number, so part files stay consecutively numbered.
	 */
	private void writeSplitParts(final File target,final byte[] contents,int split) throws IOException {
		int start = 0;
		final int chunk = contents.length/split;
		int num=0;
		for (int i=0;i<split;i++) {
			File f = getSplitFile(target,num);
			int end = (i!=split-1) ? getSplitOffset(start+chunk,contents) : contents.length;
			if (end>start) {
				write(f,contents,start,end-start);
				num++;
			}
			start = end;
		}
	}
	
	private File getSplitFile(File target,int i) {
		return new File(target.getParentFile(),getSplitFileName(target.getName(),i));
	}
	
	/**
	 * String.replace changes every ".css" in the name, so site.css becomes site-1.css for index 0.
	 */
	public static final String getSplitFileName(String name,int index) {
		return name.replace(Mode.CSS.suffix, "-"+(index+1)+Mode.CSS.suffix);
	}
	
	// first position after an unescaped '}' at or beyond start
	private int getSplitOffset(int start,byte[] contents) {
		
		for (int i=start;i<contents.length;i++) {
			// The i==0 guard prevents reading contents[-1]; a '}' directly after a backslash is
			// not treated as a cut point.
			if ((i==0 || contents[i-1]!='\\') && contents[i]=='}') {
				return i+1;
			}
		}
		return contents.length;
		
	}
	
	public void write(File file,byte[] contents) throws IOException {
		write(file,contents,0,contents.length);
	}
	
	/**
	 * FileOutputStream truncates an existing file, and try-with-resources closes it even if the
	 * write fails.
	 */
	public void write(File file,byte[] contents,int start,int length) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(contents,start,length);
			out.flush();
		}
	}

	// --------------------------------------------------------------------

	public static final void main(String[] args) throws IOException {
		
		// The same stderr writer serves as both the log and the error stream.
		PrintWriter err = new PrintWriter(System.err);
		JavascriptCompiler jsc = new JavascriptCompiler(err, err);
		Options options = new Options();
		Mode mode = Mode.JS;
		int start;
		// Only leading "-css" flags are parsed; the first other argument ends flag parsing, so a
		// later "-css" is treated as a file path.
		for (start = 0;start<args.length;start++) {
			if ("-css".equals(args[start])) {
				mode = Mode.CSS;
			} else {
				break;
			}
		}
						
		// Each properties file gets a new State, so nothing is cached between builds. Exceptions
		// are caught per file, so one failure does not stop the remaining builds.
		for (int i = start; i<args.length; i++) {
			File file = new File(args[i]);
			try {
				jsc.build(file, mode, options);
			} catch (Exception e) {
				System.err.println("Compilation of " + file + " FAILED:");
				e.printStackTrace(System.err);
			}
		}
		
	}

}
