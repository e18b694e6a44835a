/*
 * Pairs a property namespace name with the widget that edits it; PropertyTable.add takes both from
 * a row and skips a null row.
 */
package tsi.sdk.props;

import com.bralatix.sdk.props.PropEditingInterface;

public class PropertyTableRow
{
    private final String name;
    private final PropEditingInterface iface;

    public PropertyTableRow(String name, PropEditingInterface iface)
    {
        this.name = name;
        this.iface = iface;
    }

    public String getName()
    { return this.name; }

    public PropEditingInterface getInteface()
    { return this.iface; }
}
