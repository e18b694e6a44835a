/*
 * Holds one titled subsection, a title plus a search encoding, which can be loaded from and saved
 * to property maps, read by index, or decoded in bulk. getList turns an encoded string into a map
 * and wraps it in a read-only store. It then lets ComplexPropertyList fill a list of instances
 * through loadInstance, which trims both values.
 */
package tsi.sdk.props;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPropertyAt;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutPropertyTransformed;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.view.SubSection;

import java.util.ArrayList;
import java.util.HashMap;

public class SubSection_ implements SubSection,
                                    ComplexProperty,
                                    Cloneable,
                                    GetPropertyAt
{
    /**
     * Decodes an encoded list of subsections; returns an empty array for null.
     */
    public static final SubSection_[] getList(String encoding)
    {
        // Starts as an empty array, so a null encoding yields zero subsections rather than null.
        SubSection_[] list = new SubSection_[0];
        if(encoding!=null)
        {
            HashMap<String,String> str = new HashMap<String,String>();
            NativeTypeConversion.string2map(encoding,str);
            list = SubSection_.getList(new ReadOnlyPropStore(new MapPropertyStore("Subsections",str)));
        }
        return list;
    }
    
    private static final SubSection_[] getList(ReadOnlyPropStore props)
    {
        ArrayList<SubSection_> l = new ArrayList<SubSection_>();
        // ComplexPropertyList is given the class and the backing list l, and loadInstance fills l
        // from the store; the result is copied into an array.
        ComplexPropertyList<SubSection_> cl = new ComplexPropertyList<SubSection_>(null,l,SubSection_.class);
        cl.loadInstance(props);
        return l.toArray(new SubSection_[l.size()]);
    }
    
    /**
     * Constructor for the subsection given a title and a search string.
     */
    public SubSection_(String title, String search)
    {
        this.title = title;
        this.search = search;
    }
    public SubSection_()
    {
        this("", "");
    }
    private String title = null;
    private String search = null;

    /**
     * Returns the title of the subsection
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Returns the SearchList search encoding
     */
    public String getSearch()
    {
        return search;
    }

    /**
     * GetPropertyAt interface
     */
    public Object getPropertyAt(int index)
    {
        // Index 0 is the title and 1 the search encoding; any other index returns null, which
        // matches getPropertyNumbers.
        switch(index)
        {
            case 0:
                return title;                
            case 1:
                return search;
        }
        return null;
    }

    /** Index 0 (title) and 1 (search). */
    @Override
    public java.util.Set<Integer> getPropertyNumbers()
    {
        return java.util.Set.of(0, 1);
    }
    
    /**
     * read/write states
     */
    public boolean loadInstance(GetProperty map)
    {
        title = trim(SimpleProperties.loadString ( map, TITLE ));
        search = trim(SimpleProperties.loadString ( map, SEARCH ));
        // Both fields are overwritten even on failure. The result is false when either key is
        // missing, which leaves that field null.
        return (title!=null && search !=null);
    }


    public void saveInstance(GetPutProperty map)
    {
        // Both values are written through a wrapper that applies Transformer.inputTextOnlySetting
        // before storing them in map.
        PutPropertyTransformed safe = new PutPropertyTransformed ( map, Transformer.inputTextOnlySetting() );
        SimpleProperties.saveString ( safe, TITLE, title );
        SimpleProperties.saveString ( safe, SEARCH, search );
    }

    /**
     * small helper to trim null strings
     */
    private final static String trim(String s)
    {
        // A null value passes through unchanged, so a missing key remains detectable in
        // loadInstance.
        return (s!=null)?s.trim():s;
    }

    /**
     * These short keys name the title and search entries in every stored map.
     */
    public static final String TITLE  = "t";
    public static final String SEARCH = "s";

}
