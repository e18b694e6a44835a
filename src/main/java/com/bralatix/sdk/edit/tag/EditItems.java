package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import java.util.Map;

/**
 * Tag that represents a list of items on an entry being edited.
 * Each iteration creates the following scoped properties:
 * - The item id
 * - The item content
 * 
 */
public final class EditItems extends SimpleIteratorLoopTag<Map.Entry<Integer,String>>
{
	public static final String VAR_ITEM_ID = "edit.item.id";
	public static final String VAR_ITEM_CONTENT = "edit.item.content";
	public static final String VAR_ITEM_OFFSET = "edit.item.offset";

	public EditItems(Configuration config)
	{
		super(config);
	}

	@Override
	protected Iterable<? extends Map.Entry<Integer, String>> getValues(Scope scope, Scope localScope)
	{
		NewEdit edit = scope.getCurrent(NewEdit.class);
		if(edit == null)
		{
			this.logMissingObjectWarning(scope, NewEdit.class);
			return null;
		}

		// No items are listed once the content has been altered by hand
		if(edit.hasAlteredContent())
			return null;

		return edit.getItems().entrySet();
	}

	@Override
	protected void modifyScope(Scope scope, Iterable<? extends Map.Entry<Integer, String>> values,
		Map.Entry<Integer, String> current, int loopCounter)
	{
		// VAR_ITEM_OFFSET is never set here; only the id and content are placed in scope.
		scope.putIntProperty(VAR_ITEM_ID, current.getKey().intValue());
		scope.setVariable(VAR_ITEM_CONTENT, current.getValue());
	}
}
