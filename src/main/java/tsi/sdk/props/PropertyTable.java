package tsi.sdk.props;

import com.bralatix.sdk.props.AbstractEditingInterface;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropEditingErrors;
import com.bralatix.sdk.props.PropEditingInterface;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A box of multiple widgets rendered together as one table.
 *
 */
public class PropertyTable
implements PropEditingInterface
{
    /**
     * names and edits are parallel lists. Index i of one always matches index i of the other, and
     * every add and insert keeps them in step.
     */
    private final List<String> names;
    private final List<PropEditingInterface> edits;
    private final boolean printTableTags_;

    public PropertyTable(boolean printTableTags)
    {
        this.names = new ArrayList<String>();
        this.edits = new ArrayList<PropEditingInterface>();
        printTableTags_ = printTableTags;
    }
    
    public PropertyTable()
    {
        this(true);
    }

    /**
     * Adds an edit box to the property table.
     *
     * @param name The property namespace for the widget.
     * @param edit The widget itself.
     */
    public PropertyTable add(String name, PropEditingInterface edit)
    {
        if (edit == null)
            throw (new NullPointerException());

        // Duplicate names are allowed here, unlike in merge.
        this.names.add(name);
        this.edits.add(edit);
        return (this);
    }

    /**
     * Only when defaults is given is the widget's default loaded from it under this name, falling
     * back to defaultValue.
     */
    public PropertyTable add(String name, AbstractEditingInterface edit, GetProperty defaults, String defaultValue)
    {
        if (edit == null)
            throw (new NullPointerException());

        if (defaults != null)
            edit.setDefault(SimpleProperties.loadString(defaults, name, defaultValue));
        this.names.add(name);
        this.edits.add(edit);
        return (this);
    }

    public PropertyTable add(PropertyTableRow row)
    {
        // A null row is ignored, but a row with a null widget still throws from add.
        if (row != null)
            this.add(row.getName(), row.getInteface());

        return (this);
    }

    /**
     * Appends only entries whose name isn't already present, keeping this table's widget on a
     * clash. Widgets are shared with the other table, not copied.
     */
    public PropertyTable merge(PropertyTable table)
    {
        if (table != null) {
            final int sz;
            String name;

            sz = table.size();
            for (int i = 0; i < sz; i++) {
                name = table.names.get(i);
                if (!this.names.contains(name)) {
                    this.names.add(name);
                    this.edits.add(table.edits.get(i));
                }
            }
        }
        return (this);
    }
    
    /**
     * Throws IndexOutOfBoundsException when index is outside 0..size(), leaving both lists
     * unchanged.
     */
    public PropertyTable insert(int index, String name, PropEditingInterface edit)
    {
        if (edit == null) {
            throw (new NullPointerException());
        }

        names.add(index, name);
        edits.add(index, edit);
        return (this);
    }

    public int size() {
        return names.size();
    }
    
    
    /**
     * Reads in the entered parameters from a form.
     *
     * @param formParameters For form parameter calculations.
     * @param store For retrieving stored property information.
     * @param errors To return any problems encountered in parsing.
     */
    public void parseFormComponent(GetProperty formParameters, GetPutProperty store, PropEditingErrors errors)
    {
        PropEditingInterface cur;
        int sz;
        String curname;

        sz = this.names.size();
        for (int i = 0; i < sz; i++) {
            cur = this.edits.get(i);
            curname = this.names.get(i);
            // Each widget sees form values and store values only under its own name's namespace.
            cur.parseFormComponent(formParameters.getNamespace(curname),
                                   store.getNamespace(curname), errors);
        }
    }

    /**
     * Prints out this multiple widget box to write HTML for display
     * on a form.
     *
     * @param scope The scope passed on to each widget.
     * @param out The writer to send output text to.
     * @param store Used for retrieving stored property information.
     */
    public void renderFormComponent(Scope scope, PrintWriter out, GetProperty store) throws IOException
    {
        int sz;
        PropEditingInterface cur;
        String curname;

        // With table tags off, the caller must supply the surrounding table markup.
        if( printTableTags_ ) {
            out.println("<table border=\"0\" width=\"100%\" class=\"autoprops\">");
        }

        sz = this.names.size();
        for (int i = 0; i < sz; i++) {
            cur = this.edits.get(i);
            curname = this.names.get(i);

            cur.renderFormComponent(scope, out, store.getNamespace(curname));
        }
        if( printTableTags_ ) {
            out.println("</table>");        
        }
        
    }
}
