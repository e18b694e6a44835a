package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryFieldRenderer;
import com.bralatix.sdk.token.SDLEntryFieldRenderer;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

/**
 * An <b>EntryFieldTag</b> is true if an {@link EntryFieldRenderer} can be
 * found for the field named by the <b>name</b> attribute, and makes that
 * renderer and its {@link EntryField} current in the scope.
 *
 * <br>
 *
 * The field value of the current field is available within the tag's body as
 * the variable <b>entry.field.value</b>.<br>
 *
 * The field name of the current field is available within the tag's body as
 * the variable <b>entry.field.name</b>.<br>
 *
 * The field description of the current field is available within the tag's body as
 * the variable <b>entry.field.description</b>.<br>
 *
 * The following helper methods are available to aid in setting or retrieving
 * these variables:
 * <ul>
 *   <li>{@link #setEntryFieldValue(Scope, String)}:
 *       sets the variable <b>entry.field.value</b></li>
 *   <li>{@link #getCurrentEntryFieldRenderer(Scope)}:
 *       returns the current {@link EntryFieldRenderer}</li>
 *   <li>{@link #setCurrentEntryFieldRenderer(Scope, EntryFieldRenderer)}:
 *       sets the variable <b>current.EntryFieldRenderer</b></li>
 *   <li>{@link #getCurrentEntryField(Scope)}:
 *       returns the current {@link EntryField}</li>
 *   <li>{@link #setCurrentEntryField(Scope, EntryField)}:
 *       sets the variable <b>current.EntryField</b></li>
 *   <li>{@link #getEntryFieldFilter(Scope)}:
 *       returns a filter string for custom link construction</li>
 *   <li>{@link #getEntryFieldUrl(Scope)}:
 *       returns the url of the active Entry with the filter string applied</li>
 * </ul>
 *
 */
public class EntryFieldTag
    extends    BooleanScopeTag
{
	public EntryFieldTag(Configuration config)
	{
		super(config);
	}

    /** The field name attribute which is <code>"name"</code>. */
    protected static final String ATTR_FIELD_NAME = "name";

    /** The current entry field which is <code>current.EntryField</code>. */
    private static final String VAR_CURRENT_ENTRY_FIELD = "current.EntryField";

    /** The field renderer in scope which is <code>current.EntryFieldRenderer</code>. */
    private static final String VAR_CURRENT_ENTRY_FIELD_RENDERER = "current.EntryFieldRenderer";

    /** The entry field name. */
    private static final String VAR_ENTRY_FIELD_NAME = "entry.field.name";

    /** The entry field description. */
    private static final String VAR_ENTRY_FIELD_DESCRIPTION = "entry.field.description";

    /** The entry field value. */
    private static final String VAR_ENTRY_FIELD_VALUE = "entry.field.value";

    /**
     * Get the entry field value of the current entry field.
     *
     * @param scope the current scope
     * @return the entry field value
     */
    public static final String getEntryFieldValue ( Scope scope
                                                  )
    {
        return SimpleProperties.loadString(scope,VAR_ENTRY_FIELD_VALUE);
    }

    /**
     * Get the entry field name of the current entry field.
     *
     * @param scope the current scope
     * @return the entry field name
     */
    public static final String getEntryFieldName ( Scope scope
                                                 )
    {
        return SimpleProperties.loadString(scope,VAR_ENTRY_FIELD_NAME);
    }

    /**
     * This method returns a filter string (<code>name:value</code>) for
     * custom link construction, or an empty string if no field name is set.
     *
     * @param scope the current scope
     * @return the entry field filter
     */
    public static final String getEntryFieldFilter ( Scope scope
                                                   )
    {
        String name = getEntryFieldName(scope);
        String value = getEntryFieldValue(scope);

        // When the name is set but the value variable is absent, this prints "name:null", for
        // example "title:null".
        if ( name != null && name.length() > 0 )
        {
            return name + ":" + value;
        }
        else
        {
            return "";
        }
    }

    /**
     * Gets the link URL for the current Entry
     * including the filter for the field of the current
     * field renderer.
     *
     * @param scope the scope
     * @return the URL to the Entry filtered by a field
     *         matching that of the {@link EntryFieldRenderer}
     *         being rendered, or an empty string if it cannot be built
     */
    public static final String getEntryFieldUrl ( Scope scope
                                                )
    {
        // The catch turns any missing piece into an empty URL: the renderer, the current entry, or
        // its class. A NullPointerException raised inside getEntryFieldUrl itself is swallowed the
        // same way.
        try
        {
	        EntryFieldRenderer renderer = getCurrentEntryFieldRenderer(scope);
	        String filter = getEntryFieldFilter(scope);

	        EntryClass cls = scope.getCurrentEntry().getEntryClass();
	        return cls.getEntryFieldUrl( scope.getContext()
	                                   , scope.getCurrentUrlGenerator()
	                                   , renderer
	                                   , filter
	                                   );
        }
        catch ( NullPointerException e )
        {
        	Debug.logWarning( Debug.sdl, e, "" );
        	return "";
        }
    }

    /**
     * Sets the entry field value of the current entry field.
     *
     * @param scope the current scope
     * @param value the entry field value to set
     */
    public static final void setEntryFieldValue ( Scope scope
                                                , String value
                                                )
    {
        scope.setVariable(VAR_ENTRY_FIELD_VALUE,value);
    }

    /**
     * Sets the current entry field renderer for the scope.
     *
     * @param scope the current scope
     * @param renderer the {@link EntryFieldRenderer}
     *        for the current field in scope
     */
    public static final void setCurrentEntryFieldRenderer ( Scope scope
                                                          , EntryFieldRenderer renderer
                                                          )
    {
        // The renderer must be non-null, because its field is read next.
        scope.setVariable(VAR_CURRENT_ENTRY_FIELD_RENDERER,renderer);

        // Sets the current entry field as well.
        setCurrentEntryField(scope,renderer.getEntryField());
    }

    /**
     * Gets the current entry field renderer for the scope.
     *
     * @param scope the current scope
     * @return the {@link EntryFieldRenderer} for the current
     *         field in scope
     */
    public static final EntryFieldRenderer getCurrentEntryFieldRenderer ( Scope scope
                                                                        )
    {
        return (EntryFieldRenderer)scope.getVariable(VAR_CURRENT_ENTRY_FIELD_RENDERER);
    }

    /**
     * Sets the current entry field for the scope.
     *
     * @param scope the current scope
     * @param field the {@link EntryField} for the current field in scope
     */
    public static final void setCurrentEntryField ( Scope scope
                                                  , EntryField field
                                                  )
    {
        // field must be non-null. The name, the description and the property source are replaced
        // together, so they always describe the same field.
        scope.setVariable(VAR_CURRENT_ENTRY_FIELD,field);
        scope.setVariable(VAR_ENTRY_FIELD_NAME,field.getName());
        scope.setVariable(VAR_ENTRY_FIELD_DESCRIPTION,field.getDescription());

        // Makes the field's configuration the current property source.
        PropertyProvider.setCurrentGetProperty(scope,field.getConfiguration());
    }

    /**
     * Gets the current entry field for the scope.
     *
     * @param scope the current scope
     * @return the {@link EntryField} for the current field in scope
     */
    public static final EntryField getCurrentEntryField ( Scope scope
                                                        )
    {
        return scope.getVariable(VAR_CURRENT_ENTRY_FIELD,EntryField.class);
    }

    /**
     * Returns the renderer for the named field.
     *
     * If the scope has a current Entry, the entry's renderers are
     * used, otherwise the renderer set of the current journal
     * request is used to look up the renderer.
     *
     * @param name the name of the field
     * @param scope the current {@link Scope}
     * @return the appropriate {@link EntryFieldRenderer}, or null
     *         if the name is blank
     */
    public static final EntryFieldRenderer getEntryFieldRendererForCurrentEntryOrTokenRendererSet ( String name
                                                                                                  , Scope scope
                                                                                                 )
    {
        // Can't do anything without a name.
        if ( StringUtils.isBlank(name) )
        {
            return null;
        }

        Entry currentEntry = scope.getCurrentEntry();
        if ( currentEntry != null )
        {
            // With an entry in scope, only that entry's renderers are consulted, and the request
            // renderer set is never used as a fallback.
            return currentEntry.getFieldRenderer(name);
        }
        else
        {
            // This assumes a journal request is always present when no entry is in scope.
            return scope.getCurrentJournalRequest().getRendererSet().getFieldRenderer(name);
        }
    }

    @Override
    public final boolean isTrue ( Scope scope
                                )
    {
        EntryFieldRenderer renderer = getEntryFieldRenderer(scope);
        if ( renderer == null )
        {
            return false;
        }

        // This also makes the renderer's field and configuration current before the children run.
        setCurrentEntryFieldRenderer(scope,renderer);

        // SDL renderers may adjust the scope for the children.
        if ( renderer instanceof SDLEntryFieldRenderer )
        {
        	SDLEntryFieldRenderer sdlRenderer = (SDLEntryFieldRenderer)renderer;
        	// The SDL renderer can add variables to the same scope the children will use. This
        	// runs after the field is set, so the renderer may override those variables.
        	sdlRenderer.modifyScope(scope, scope.getCurrentEntry());
        }

        return true;
    }

    /**
     * Gets the renderer for the field named by the <b>name</b> attribute.
     *
     * @param scope the current {@link Scope}
     * @return the {@link EntryFieldRenderer}, or null if none was found
     */
    protected EntryFieldRenderer getEntryFieldRenderer ( Scope scope
                                               )
    {
        return EntryFieldTag.getEntryFieldRendererForCurrentEntryOrTokenRendererSet(getAttributeValue(ATTR_FIELD_NAME,scope,null),scope);
    }
}
