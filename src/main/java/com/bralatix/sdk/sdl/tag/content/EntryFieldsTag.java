package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.token.EntryFieldRenderer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

/**
 * Description:
 * <pre>
 * Iterates over the named {@link com.bralatix.sdk.token.EntryField} renderers of the current
 * {@link com.bralatix.sdk.Entry} instance.  During each iteration, the
 * active EntryFieldRenderer is set into scope and thereby made available to all child
 * and descendant tags.  Names for which the entry has no renderer are skipped.
 *
 *
 * Attributes
 *<ul>
 *    <li>
 *          names    (comma-delimited set of entry field name handles) the entry fields to iterate over.
 *    </li>
 *</ul>
 *
 * Parent Tags
 * <ul>
 *     <li>IterationStatusTag (Optional)</li>
 * </ul>
 *
 * Child Tags
 * <ul>
 *     <li>IterationStatus (Optional)</li>
 * </ul>
 *
 *
 * Scope Values Set Into Scope
 * <ul>
 *     <li>{@link com.bralatix.sdk.sdl.Scope#getCurrent(java.lang.Class)<(com.bralatix.sdk.token.EntryFieldRenderer)}</li>
 * </ul>
 *
 *
 *
 * Example(s):
 *
 * Display all displayable fields names and their related values:
 *
 * <br>
 *
 * <pre>
 * &lt;ul&gt;
 *     &lt;@ efFields @&gt;
 *         &lt;li&gt;&lt;@ efName @&gt;: &lt;@ efValueDisplayValue @&gt;&lt;/li&gt;
 *     &lt;@ /efFields @&gt;
 * &lt;/ul&gt;
 * </pre>
 *
 * <br>
 *
 * Concurrent use with IterationStatus tags:
 *
 * <br>
 *
 * <pre>
 * &lt;ul&gt;
 *     &lt;@ efFields @&gt;
 *         &lt;@ status &gt;
 *             &lt;@ !first @&gt;
 *                 &lt;li&gt;&lt;@ efDisplayName /@&gt;: &lt;@ efDisplayName @&gt;&lt;/li&gt;
 *             &lt;@ /!first @&gt;
 *             &lt;@ first @&gt;
 *                 &lt;li class="first"&gt;&lt;@ efDisplayName /@&gt;: &lt;@ efDisplayName @&gt;&lt;/li&gt;
 *             &lt;@ /first @&gt;
 *             &lt;@ last @&gt;
 *                 &lt;li class="last"&gt;&lt;@ efDisplayName /@&gt;: &lt;@ efDisplayName @&gt;&lt;/li&gt;
 *             &lt;@ /last @&gt;
 *         &lt;@ /status &gt;
 *     &lt;@ /efFields @&gt;
 * &lt;/ul&gt;
 * </pre>
 *
 *
 * </pre>
 *
 */
public class EntryFieldsTag extends IteratorLoopTag<EntryFieldRenderer,EntryFieldsTag.EntryFieldRenderers>
{

    /**
     * Contains a constant for the name of the relevant tag attribute for names.
     */
    protected static final String ATTR_NAMES = "names";



    /**
     * Lazy view: renderers are looked up on each iterator() call, in the order the names are
     * listed, so duplicate names produce duplicate iterations.
     */
    public static final class EntryFieldRenderers
        implements Iterable<EntryFieldRenderer>
    {

        private final Entry entry;
        private final Collection<String> entryFieldNames;

        private EntryFieldRenderers(final Entry entry, final Collection<String> entryFieldNames)
        {
            this.entry = entry;
            this.entryFieldNames = entryFieldNames;
        }

        @Override
        public final Iterator<EntryFieldRenderer> iterator()
        {
            return this.entryFieldNames
                    .stream()
                    .map(this.entry::getFieldRenderer)
                    .filter(Objects::nonNull)
                    .iterator();
        }

    }


    public EntryFieldsTag( final Configuration config )
    {
        super( config );
    }


    protected EntryFieldRenderers getValues(Scope scope, Scope bottom)
    {
        final Entry entry = scope.getCurrentEntry();

        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }

        // The names attribute is parsed as a comma-delimited list; an empty or missing attribute
        // gives an empty loop, assuming loadList returns an empty list there.
        return new EntryFieldRenderers(entry,
                SimpleProperties.loadList(this.getAttributesAsGetProperty(scope), ATTR_NAMES));
    }


    /**
     * Only the renderer is placed in scope; child tags such as EntryFieldTag derive the field from
     * it.
     */
    protected void modifyScope(Scope scope, EntryFieldRenderers values, EntryFieldRenderer value, int index)
    {
        scope.setCurrent(EntryFieldRenderer.class, value);
    }





}
