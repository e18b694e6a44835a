/*
 * Reads icon variable lines from a Sass variables file, turns each into a code variable plus two
 * mixins, then adds the fixed alias names as references to those variables, and writes everything
 * as one generated Sass file. Data flows one way: main reads the lines, addIcon appends to three
 * static builders in step, and main writes a header followed by the three builders as separate
 * sections. Real icons are added before aliases, so the variables an alias refers to come earlier
 * in the output.
 */
package com.bralatix.tools.codegen.css;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Regenerate html/sass/font/_mixins.sass
 */
public class FontAwesomeMixinsGenerator {

    /**
     * Old icon names, mapped to the icon names they now stand for.
     */
    private static final LinkedHashMap<String, String> aliases = new LinkedHashMap<String, String>();
    static {
        // Insertion order is output order, since the map is linked. "check" is both a target (of
        // "ok") and a key, so it is emitted as a real icon if the variables file has it, and again
        // later as an alias. Reordering these puts changes what each point of the generated file
        // says.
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

        // Several names may map to the same target, here "download" and "file-text-o" twice each,
        // and each name still gets its own variable and mixins.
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
    }

    /**
     * The pattern must match a whole line because matches() is used, not find(). For a line such
     * as `$fa-var-name: "\fXYZ";`, group 1 is name and group 2 is XYZ, which is everything between
     * the `\f` escape and the closing `";`. Lines of any other shape are skipped.
     */
    private static final Pattern ICON_VAR_PATTERN = Pattern.compile("\\$fa-var-(.*): \"\\\\f(.*)\";");
    private static final char NL = '\n';

    /**
     * These are the three output sections, filled in step by addIcon and written in this order by
     * main. Being static, they would hold each icon twice if main ran a second time in the same
     * JVM.
     */
    private static final StringBuilder variables = new StringBuilder();
    private static final StringBuilder mixins = new StringBuilder();
    private static final StringBuilder codes = new StringBuilder();

    public static void main(String[] args) {

        // Both paths are relative to the working directory, so the tool has to run from the
        // directory that holds html/.
        String variablesFilePath = "html/sass/font/scss/_variables.scss";
        String mixinsFilePath = "html/sass/font/_mixins.sass";

        try (FileReader fr = new FileReader(variablesFilePath);
             BufferedReader br = new BufferedReader(fr);
             Stream<String> lines = br.lines()) {

            lines.forEach(line -> {
                Matcher matcher = ICON_VAR_PATTERN.matcher(line);
                if (matcher.matches()) {

                    String name = matcher.group(1);
                    String code = matcher.group(2);
                    // The code is wrapped in quotes without its leading `\f`, so XYZ becomes
                    // "XYZ". Aliases below pass a variable reference instead of a quoted code.
                    addIcon(name, "\"" + code + "\"");
                }
            });
        } catch (IOException e) {
            // A read failure stops generation, as the output would otherwise hold just the aliases,
            // whose `$i-code-` references would then point to undefined variables.
            e.printStackTrace();
            System.exit(1);
        }

        // Compile aliases
        aliases.forEach((oldName, newName) -> {
            // For example, ("ok", "check") adds `$i-code-ok: $i-code-check`, so the alias takes
            // whatever the check variable holds at that point.
            addIcon(oldName, "$i-code-" + newName);
        });

        // FileWriter truncates the existing file. Because writing starts only after all input has
        // been read, a failed read, which exits above, leaves the old file as it was.
        try (FileWriter fw = new FileWriter(mixinsFilePath)) {

            fw.write("// ----------------------------------------------------------------------\n");
            fw.write("//\n");
            fw.write("// AUTOMATICALLY GENERATED -- DO NOT MODIFY\n");
            fw.write("//\n");
            fw.write("// Generated using \"make font-awesome-mixins\"\n");
            fw.write("//\n");
            fw.write("// See Engin3725\n");
            fw.write("//\n");
            fw.write("// ----------------------------------------------------------------------\n");

            section(fw, "variables");
            fw.write(variables.toString());

            section(fw, "icons");
            fw.write(mixins.toString());

            section(fw, "codes");
            fw.write(codes.toString());

        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }

        // This message prints only when both try blocks succeeded, as either failure exits with a
        // non-zero status.
        System.out.println("Updated " + mixinsFilePath + ".");
    }

    /**
     * Add an icon to the generated structures.
     * @param name  icon name
     * @param value icon code or reference to another icon's code variable
     */
    private static void addIcon(String name, String value) {

        // Example: addIcon("ok", "$i-code-check") appends `$i-code-ok: $i-code-check` here. It
        // adds `=icon-ok` with `+font-awesome($i-code-check)` to mixins, and `=i-ok` with
        // `+font-awesome-code($i-code-check)` to codes. In the indented Sass syntax, `=` defines a
        // mixin and `+` includes one.
        variables.append("$i-code-").append(name).append(": ").append(value).append(NL);
        mixins.append("=icon-").append(name).append(NL);
        mixins.append("  +font-awesome(").append(value).append(")").append(NL);
        codes.append("=i-").append(name).append(NL);
        codes.append("  +font-awesome-code(").append(value).append(")").append(NL);
    }

    /**
     * Each section starts with two blank lines, a rule line, `// name` and one blank line, which
     * separates it from the header and from the other sections.
     */
    private static void section(FileWriter fw, String name) throws IOException {
        fw.write(NL);
        fw.write(NL);
        fw.write("// ----------------------------------------------------------------------");
        fw.write(NL);
        fw.write("// ");
        fw.write(name);
        fw.write(NL);
        fw.write(NL);
    }
}
