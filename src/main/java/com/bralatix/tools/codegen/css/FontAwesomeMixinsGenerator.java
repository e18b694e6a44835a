/*
 * Generates a Sass partial of Font Awesome icon variables and mixins from the `_variables.scss`
 * file under `html/scss/fa7`. `createInstance` reads every `$var-NAME: VALUE;` line into a
 * `Variable`, appends one `Variable` per alias entry, and checks that the output file is writable.
 * `run` then overwrites that file: a fixed header, then three sections. Each section walks the
 * same variable list in the same order, so base icons always precede aliases.
 */
package com.bralatix.tools.codegen.css;

import com.bralatix.sdk.util.JavaFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.lang3.StringUtils;

public final class FontAwesomeMixinsGenerator implements Runnable {

	/**
	 * Must match a whole line, e.g. `$var-house: X;` gives group 1 `house` and group 2 `X`. Lines
	 * with leading spaces or trailing text are skipped.
	 */
	private static final Pattern PATTERN_VAR = Pattern.compile("\\$var-(.*): ([^;]*);");

	private static final String NL = "\n";

	/**
	 * Runs the generator and turns the outcome of `mainImpl` into the process exit status.
	 */
	public static final void main(String[] args) {
		// Set before any writer is built; `run` still overrides `println()`, so output line
		// endings do not depend on this property.
		System.setProperty("line.separator", "\n");

		int exitCode = mainImpl(args);
		System.exit(exitCode);
	}

	/**
	 * Returns -1 when setup fails (reading variables or a non-writable output file), -2 when
	 * writing fails, and 0 on success; each failure prints only the exception message.
	 */
	private static final int mainImpl(String[] args) {
		final FontAwesomeMixinsGenerator instance;
		try {
			instance = FontAwesomeMixinsGenerator.createInstance(args);
		} catch (final IOException | RuntimeException e) {
			System.err.println(e.getMessage());

			return -1;
		}

		try {
			instance.run();
		} catch (final RuntimeException e) {
			System.err.println(e.getMessage());

			return -2;
		}

		System.out.println("Updated " + instance.mixinsFile + ".");
		return 0;
	}

	/**
	 * Reads the base variables before touching the output file, so an unreadable variables file is
	 * reported first. Alias variables are added last, after every base variable.
	 */
	private static final FontAwesomeMixinsGenerator createInstance(String[] args) throws IOException {
		final File fa7Directory = getFontAwesome7Directory();
		final File variablesFile = JavaFileUtil.getDescendant(fa7Directory, "scss", "_variables.scss");
		System.out.println("Using:");
		System.out.println("  variables file: " + variablesFile);

		// 6000 is only an initial capacity; the list grows past it if the file has more variables.
		final List<Variable> variables = new ArrayList<>(6000);
		try {
			loadBaseVariables(variablesFile, variables);
		} catch (final IOException e) {
			throw new IOException("Can't read variables file " + variablesFile + ".", e);
		}

		final File mixinsFile = JavaFileUtil.getDescendant(fa7Directory, "_teampage-mixins.scss");
		System.out.println("  mixins file: " + mixinsFile);
		// `canWrite` is also false for a missing file, so the mixins file must already exist.
		if (!mixinsFile.canWrite()) {
			throw new IOException("Can't write to mixins file " + mixinsFile + ".");
		}

		aliases().entrySet().stream()
				.map(Variable::createForAlias)
				.forEach(variables::add);

		return new FontAwesomeMixinsGenerator(variables, mixinsFile);
	}

	/**
	 * Resolved against the working directory, so the tool has to run from the folder that contains
	 * `html`.
	 */
	public static final File getFontAwesome7Directory() {
		return JavaFileUtil.getDescendant(new File("html"), "scss", "fa7");
	}

	/**
	 * Maps an old icon name to the name its variable should point to. A repeated key keeps its
	 * first position in the `LinkedHashMap` and takes the value of the last put.
	 */
	private static final Map<String, String> aliases() {
		final Map<String, String> aliases = new LinkedHashMap<>();

		// Later puts of `signout` and `signin` replace these values with `sign-out` and `sign-in`,
		// but both entries stay first in the output.
		aliases.put("signout", "right-from-bracket");
		aliases.put("signin", "right-to-bracket");
		aliases.put("file-text-o", "file-lines");
		aliases.put("folder-open-o", "folder-open");
		aliases.put("check-square-o", "square-check");
		aliases.put("times-circle", "circle-xmark");
		aliases.put("plus-circle", "circle-plus");
		aliases.put("times", "xmark");
		aliases.put("minus-circle", "circle-minus");
		aliases.put("group", "people-group");
		aliases.put("trash", "trash");
		aliases.put("pencil", "pencil");
		aliases.put("download", "download");
		aliases.put("upload", "upload");
		aliases.put("refresh", "rotate-right");
		aliases.put("lock", "lock");
		aliases.put("unlock-alt", "unlock-alt");
		aliases.put("star", "star");
		aliases.put("calendar-o", "calendar");
		aliases.put("calendar-plus-o", "calendar-plus");
		aliases.put("calendar-minus-o", "calendar-minus");
		aliases.put("calendar-check-o", "calendar-check");
		aliases.put("calendar-times-o", "calendar-xmark");
		aliases.put("envelope-o", "envelope");
		aliases.put("envelope-open-o", "envelope-open");
		aliases.put("bell-o", "bell");
		aliases.put("file-o", "file");
		aliases.put("folder-o", "folder");
		aliases.put("folder-open-o", "folder-open");

		aliases.put("lightbulb-o", "lightbulb");
		aliases.put("building-o", "building");
		aliases.put("bookmark-o", "bookmark");
		aliases.put("lemon-o", "lemon");
		aliases.put("building-o", "building");
		aliases.put("heart-o", "heart");
		aliases.put("smile-o", "face-smile");
		aliases.put("frown-o", "frown");
		aliases.put("meh-o", "meh");
		aliases.put("keyboard-o", "keyboard");
		aliases.put("map-o", "map");
		aliases.put("moon-o", "moon");
		aliases.put("snowflake-o", "snowflake");
		aliases.put("newspaper-o", "newspaper");
		aliases.put("clock-o", "clock");

		aliases.put("folder-o", "folder");

		aliases.put("comment-o", "comment");
		aliases.put("commenting-o", "comment-dots");
		aliases.put("comments-o", "comments");

		aliases.put("square-o", "square");
		aliases.put("check-square-o", "square-check");
		aliases.put("pencil-square-o", "pen-to-square");
		aliases.put("share-square-o", "share-from-square");

		aliases.put("circle-o", "circle");
		aliases.put("question-circle-o", "circle-question");
		aliases.put("check-circle-o", "circle-check");
		aliases.put("user-circle-o", "circle-user");
		aliases.put("dot-circle-o", "circle-dot");
		aliases.put("times-circle", "circle-xmark");

		aliases.put("picture-o", "image");
		aliases.put("thumbs-o-up", "thumbs-up");
		aliases.put("thumbs-o-down", "thumbs-down");
		aliases.put("flag-o", "flag");

		aliases.put("file-o", "file");
		aliases.put("file-archive", "file-zipper");
		aliases.put("file-archive-o", "file-zipper");
		aliases.put("file-audio-o", "file-audio");
		aliases.put("file-code-o", "file-code");
		aliases.put("file-excel-o", "file-excel");
		aliases.put("file-image-o", "file-image");
		aliases.put("file-pdf-o", "file-pdf");
		aliases.put("file-powerpoint-o", "file-powerpoint");
		aliases.put("file-word-o", "file-word");
		aliases.put("file-video-o", "file-video");

		// From here on, most values are themselves alias keys, so the generated variable points at
		// another alias variable. For example, `email` becomes `$i-code-envelope-o`, which in turn
		// is `$i-code-envelope`.
		aliases.put("calendar-empty", "calendar-o");
		aliases.put("email", "envelope-o");
		aliases.put("lightbulb", "lightbulb-o");
		aliases.put("remove-sign", "times-circle");
		aliases.put("folder-open-alt", "folder-open-o");
		aliases.put("envelope-alt", "envelope-o");
		aliases.put("file-text-alt", "file-text-o");
		aliases.put("indent-right", "indent");
		aliases.put("indent-left", "outdent");
		aliases.put("bookmark-empty", "bookmark-o");
		aliases.put("double-angle-down", "angle-double-down");
		aliases.put("comment-alt", "comment-o");
		aliases.put("upload-alt", "upload");
		aliases.put("signout", "sign-out");
		aliases.put("signin", "sign-in");

		aliases.put("picture", "picture-o");
		aliases.put("file-alt", "file-o");
		aliases.put("thumbs-up-alt", "thumbs-o-up");
		aliases.put("thumbs-down-alt", "thumbs-o-down");
		aliases.put("check-empty", "square-o");
		aliases.put("bell-alt", "bell");
		aliases.put("paper-clip", "paperclip");
		aliases.put("circle-blank", "circle-o");
		aliases.put("eye-open", "eye");
		aliases.put("flag-alt", "flag-o");
		aliases.put("external-link-sign", "external-link-square");

		aliases.put("ellipsis-horizontal", "ellipsis-h");
		aliases.put("folder-close-alt", "folder-o");
		aliases.put("folder-close", "folder");

		// Chain of three: `ok` refers to `$i-code-check`, which refers to
		// `$i-code-check-square-o`, which refers to `$i-code-square-check`.
		aliases.put("ok", "check");
		aliases.put("check", "check-square-o");

		aliases.put("time", "clock-o");

		aliases.put("question-sign", "question-circle");

		aliases.put("plus-sign", "plus-circle");

		aliases.put("resize-full", "expand");
		aliases.put("resize-small", "compress");

		aliases.put("minus-sign", "minus-circle");

		aliases.put("warning-sign", "warning");

		aliases.put("download-alt", "download");
		aliases.put("export", "save");

		aliases.put("article", "file-text-o");
		aliases.put("tot", "arrow-circle-up");
		aliases.put("install-bookmarklet", "download");
		aliases.put("feedback", "bullhorn");
		aliases.put("space", "sitemap");
		aliases.put("documentation", "book");
		aliases.put("forum", "globe");
		aliases.put("customize", "tint");
		aliases.put("work-in-progress", "file-text");
		aliases.put("collector", "list");

		return aliases;
	}

	/**
	 * Appends, in file order, one `Variable` per matching non-blank line; other lines are ignored.
	 * The try-with-resources closes the file stream.
	 */
	private static final void loadBaseVariables(File variablesFile, List<Variable> variables) throws IOException {
		try (final Stream<String> lines = Files.lines(variablesFile.toPath(), StandardCharsets.UTF_8)) {
			lines.filter(StringUtils::isNotBlank)
					.map(PATTERN_VAR::matcher)
					.filter(Matcher::matches)
					.map(Variable::create)
					.forEach(variables::add);
		}
	}

	/**
	 * Writes two blank lines, a rule line, a `// name` heading, and one blank line.
	 */
	private static final void section(PrintWriter out, String name) throws IOException {
		out.println();
		out.println();
		out.write("// ----------------------------------------------------------------------");
		out.println();

		out.write("// ");
		out.write(name);
		out.println();
		out.println();
	}

	private final List<Variable> variables;
	private final File mixinsFile;
	private final Map<String, String> aliases;

	/**
	 * The variable list is kept as passed, not copied.
	 */
	private FontAwesomeMixinsGenerator(List<Variable> variables, File mixinsFile) {
		this.variables = variables;
		this.mixinsFile = mixinsFile;
		this.aliases = aliases();
	}

	@Override
	public final void run() {
		// Overriding `println()` makes every bare `println()`, including those in `section`, emit
		// `"\n"`.
		try (PrintWriter out = new PrintWriter(JavaFileUtil.getBufferedUtf8Writer(mixinsFile)) {
			@Override
			public void println() {
				write(NL);
			}
		}) {
			out.println("// ----------------------------------------------------------------------");
			out.println("//");
			out.println("// AUTOMATICALLY GENERATED -- DO NOT MODIFY");
			out.println("//");
			out.println("// Generated using \"make font-awesome-mixins\"");
			out.println("//");
			out.println("// See Engin3725");
			out.println("//");
			out.println("// ----------------------------------------------------------------------");
			out.println();
			out.println("@use \"legacy-mixins\" as lm;");

			section(out, "variables");
			// All three passes visit every variable in list order, so each section has one entry
			// per base variable and per alias.
			IOConsumer.forEach(this.variables, v -> v.printVariable(out));

			section(out, "icons");
			IOConsumer.forEach(this.variables, v -> v.printMixinIcon(out));

			section(out, "codes");
			IOConsumer.forEach(this.variables, v -> v.printMixinCode(out));
		} catch (IOException e) {
			e.printStackTrace(System.err);
			throw new RuntimeException("Unable to write mixins file " + this.mixinsFile + ".");
		}
	}

	/**
	 * One icon name and the Sass expression for its code: a quoted literal for base variables, or
	 * a reference to another `$i-code-` variable for aliases.
	 */
	private static record Variable(String name, String code) {

		private static final String I_CODE_PREFIX = "$i-code-";

		/**
		 * Lines end with NL rather than %n, so they use "\n" whatever the host platform.
		 */
		private static final String FORMAT_VARIABLE = "$i-code-%s: %s;" + NL;

		/**
		 * Default for the `$weight` parameter of both generated mixins.
		 */
		private static final String WEIGHT = "600";

		private static final String FORMAT_MIXIN_ICON_LINE_1 = "@mixin icon-%s($weight: " + WEIGHT + ") {" + NL;

		/**
		 * Passes the raw code expression, not the `$i-code-` variable, together with the caller's
		 * weight.
		 */
		private static final String FORMAT_MIXIN_ICON_LINE_2 = "  @include lm.font-awesome(%s, $weight);" + NL;

		private static final String FORMAT_MIXIN_CODE_LINE_1 = "@mixin i-%s($weight: " + WEIGHT + ") {" + NL;

		private static final String FORMAT_MIXIN_CODE_LINE_2 = "  @include lm.font-awesome-code(%s);" + NL;

		public static final Variable create(Matcher match) {
			// Wraps the captured value in double quotes: group 2 `X` becomes `"X"`.
			return new Variable(match.group(1), '"' + match.group(2) + '"');
		}

		public static final Variable createForAlias(Map.Entry<String, String> alias) {
			return createForAlias(alias.getKey(), alias.getValue());
		}

		public static final Variable createForAlias(String oldName, String newName) {
			// For example, `times` and `xmark` give code `$i-code-xmark`, so the alias resolves
			// through the target's variable.
			return new Variable(oldName, I_CODE_PREFIX + newName);
		}

		public final void printVariable(PrintWriter out) {
			// Prints, for example, `$i-code-times: $i-code-xmark;`.
			out.printf(FORMAT_VARIABLE, this.name, this.code);
		}

		public final void printMixinIcon(PrintWriter out) {
			// For alias `times` this prints `@mixin icon-times($weight: 600) {`, then `  @include
			// lm.font-awesome($i-code-xmark, $weight);`, then `}`.
			out.format(FORMAT_MIXIN_ICON_LINE_1, this.name);
			out.format(FORMAT_MIXIN_ICON_LINE_2, this.code);
			out.println("}");
		}

		public final void printMixinCode(PrintWriter out) {
			// Same three-line shape as `printMixinIcon`, named `i-NAME`, and it calls
			// `font-awesome-code` with the code only.
			out.format(FORMAT_MIXIN_CODE_LINE_1, this.name);
			out.format(FORMAT_MIXIN_CODE_LINE_2, this.code);
			out.println("}");
		}
	}
}
