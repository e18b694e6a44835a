package com.bralatix.sdldoc.tag;

import com.sun.javadoc.Tag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.SimpleAbstractForeach;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdldoc.doclet.SdlDoclet;
import com.bralatix.sdldoc.doclet.SdlTagData;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Iterates the current tag's javadoc attribute tags, splitting each into name, value and comment
 * variables.
 */
public class SdlDocTagAttributes extends SimpleAbstractForeach<Tag> {
    /**
     * <p>
     * Comparator sorts Tag based on String.
     */
    private static final Comparator<Tag> COMPARATOR = Comparator.comparing(Tag::text,String.CASE_INSENSITIVE_ORDER);

    /**
     * <p>
     * Simple consumer takes the first line as the name and then
     * takes all remaining lines as the comment.
     */
    private static final class FirstLineAndCommentsLineHandler implements Consumer<String> {
        /**
         * Null until the first line arrives; every later line counts as comment text.
         */
        private String name = null;
        private final StringWriter  comments = new StringWriter();
        private boolean wroteComments = false;

        /**
         * <p>
         * Take the first line for the name and then all other lines
         * are turned into one line with spaces.
         */
        @Override
        public final void accept(String line) {
            line = line.trim();

            // The first line is taken as the name even if it is blank after trimming.
            if (name == null) {
                name = line;
            } else if (line.isEmpty() && wroteComments) {
                comments.write("<br><br>");
            } else {
                wroteComments = true;
                comments.write(line + " ");
            }
        }

        /**
         * <p>
         * Get the first line.
         */
        public final String getName() {
            return (String) ObjectUtils.defaultIfNull(name, "");
        }

        /**
         * <p>
         * Get all of the other lines as one string.
         */
        public final String getComments() {
            return comments.toString();
        }
    }

    /**
     * <p>
     * Return the current tag data attributes.
     */
    @Override
    protected final List<Tag> getSource(Scope scope) {
        // The array from the tag data is sorted in place, so the shared attribute order changes
        // for later readers too.
        SdlTagData data = SdlTagData.getCurrent(scope);
        Tag[] attributes = data.getAttributes();
        if (attributes == null) {
            // A null source means no attributes; an empty array yields an empty list instead.
            return null;
        }

        if (shouldSort(scope)) {
            Arrays.sort(attributes, COMPARATOR);
        }

        return Arrays.asList(attributes);
    }

    /**
     * <p>
     * Sets the current attribute as the variables {@code sdldoc.tag.attribute.name},
     * {@code sdldoc.tag.attribute.value} and {@code sdldoc.tag.attribute.comment}.
     */
    @Override
    protected void modifyScope(Scope scope, Tag tag, int index) {
        FirstLineAndCommentsLineHandler lineHandler = new FirstLineAndCommentsLineHandler();
        FileUtil.getBufferedReader(
                        new StringReader(
                                SdlDoclet.getProcessedComment(tag.inlineTags())
                        )
                )
                .lines()
                .forEach(lineHandler);
        String name = lineHandler.getName();
        String value = "";
        // Only the first '=' splits; "size=10=x" gives name "size" and value "10=x". Without '='
        // the value stays empty.
        int eq = name.indexOf('=');
        // The second test always holds when eq is not -1; a trailing '=' yields an empty value.
        if (eq != -1 && eq < name.length()) {
            value = name.substring(eq + 1);
            name = name.substring(0, eq);
        }

        scope.setVariable("sdldoc.tag.attribute.name", name);
        scope.setVariable("sdldoc.tag.attribute.value", value);
        scope.setVariable("sdldoc.tag.attribute.comment", lineHandler.getComments());
    }

}
