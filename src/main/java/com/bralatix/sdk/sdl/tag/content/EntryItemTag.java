/*
 * Puts an item of the current entry into scope for AbstractItemTag, chosen by an id or number
 * attribute. A strategy field holds the lookup: until an id or number attribute is added while the
 * tag is built, it is NoItemRetriever, which only logs the missing attributes. Adding either
 * attribute switches it to NormalItemRetriever, which evaluates those attributes against the scope
 * on each call and returns the first item found.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;

import java.util.function.BiFunction;

/**
 * Description: <pre> Set item into scope, selected by id or number from the current entry.
 * Parent Tags:
 * 	
 * 	Entry
 * 	EntryRequest	
 * 
 * Child Tags:
 * 	None
 * 	
 * Example(s):
 *          <@ entry @>
 *              <@ entryItemTag number="2" @> list prop #2 <@ itemListProp name="displayValue" index="1" /@> </br>
 *              <@ entryItemTag number="5" @> list prop #5 <@ itemListProp name="displayValue" index="1" /@> </br>
 *              <@ entryItemTag id="1098031" @> list prop #5 <@ itemListProp name="displayValue" index="1" /@> </br>
 *          <@ /entry @>
 * 
 * </pre>
 * 
 */
public final class EntryItemTag
                extends AbstractItemTag
{

    public static final String ATTR_ID = "id";
    public static final String ATTR_NUMBER = "number";

    /**
     * Used while neither attribute is present; it logs both names as missing and yields no item.
     */
    private final class NoItemRetriever
        implements BiFunction<Scope, Entry, Item>
    {

        @Override
        public final Item apply(Scope scope, Entry entry)
        {
            logMissingAttributesWarning(scope, new String[]{ATTR_NUMBER, ATTR_ID});
            return null;
        }

    }

    private final class NormalItemRetriever
        implements BiFunction<Scope, Entry, Item>
    {

        @Override
        public final Item apply(Scope scope, Entry entry)
        {
            Item item;

            // Integer.MIN_VALUE serves as the fallback when the attribute text cannot be turned
            // into an int, so such values are skipped.
            int id = Integer.MIN_VALUE;

            // Attributes are tried in the order getAttributes returns them. Example: with
            // id="1098031" and number="2", if no item has id 1098031 the item numbered 2 is tried
            // next.
            for (Attribute attribute : getAttributes())
            {
                if (ATTR_ID.equals(attribute.getName()))
                {
                    // The attribute is evaluated against the current scope, so the id may differ
                    // between evaluations.
                    id = NativeTypeConversion.stringToInt(attribute.eval(scope), Integer.MIN_VALUE);

                    if (id != Integer.MIN_VALUE)
                    {
                        item = entry.getItemById(id);

                        if (item != null)
                        {
                            return item;
                        }
                    }
                }
                else if (ATTR_NUMBER.equals(attribute.getName()))
                {
                    int index = NativeTypeConversion.stringToInt(attribute.eval(scope), Integer.MIN_VALUE);

                    if (index != Integer.MIN_VALUE)
                    {
                        item = entry.getItemByNumber(index);

                        if (item != null)
                        {
                            return item;
                        }
                    }

                }
            }

            // No attribute matched an item; unlike NoItemRetriever, nothing is logged.
            return null;
        }

    }

    /**
     * Volatile so the retriever swapped in by addAttribute is seen by threads that evaluate the
     * tag later.
     */
    private volatile BiFunction<Scope, Entry, Item> getItem = new NoItemRetriever();

    public EntryItemTag(Configuration config)
    {
        super(config);
    }

    public final void addAttribute(Attribute attribute)
    {
        super.addAttribute(attribute);
        // Only the id and number attributes change the strategy; any other attribute keeps the
        // current retriever.
        if (ATTR_ID.equals(attribute.getName()) || ATTR_NUMBER.equals(attribute.getName()))
        {
            this.updateGetItem();
        }
    }

    private final void updateGetItem()
    {
        // Keeps one NormalItemRetriever when both id and number are added.
        if (!(this.getItem instanceof NormalItemRetriever))
        {
            this.getItem = new NormalItemRetriever();
        }
    }

    @Override
    protected final Item getItem(final Scope scope)
        throws AuthenticationException, JournalException
    {
        final Entry entry = scope.getCurrentEntry();

        // Without a current entry the retriever is never called and a missing-entry warning is
        // logged.
        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }

        return this.getItem.apply(scope, entry);
    }






}
