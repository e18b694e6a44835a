package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.AdminServiceUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Generates a HTML SELECT for a list of groups. Tag attributes:
 * <ul>
 * <li><tt>name</tt> - defaults to <tt>group</tt> - name for the SELECT element.</li>
 * <li><tt>attributes</tt> - desired attribute for the SELECT element</li>
 * <li><tt>selected</tt> - zero or one value that, if matched from the generated option values, will render
 * <tt>selected='selected'</tt> in the applicable OPTION tag</li>
 * <li><tt>showblank</tt> - defaults to <tt>true</tt> - indicates that the generated select will include a default
 * "blank" option</li>
 * <li><tt>blankvalue</tt> - defaults to empty string - the value to use for the blank option</li>
 * <li><tt>blanktext</tt> - defaults to empty string - the text to display for the blank option</li>
 * <li><tt>server</tt> - use to include console server as an option</li>
 * <li><tt>projects</tt> - filter the list of groups shown based on project</li>
 * <li><tt>inactiveProjects</tt> - defaults to <tt>true</tt> - indicates that inactive projects should be included in the
 * list of projects queried for group lookup.</li>
 * </ul>
 * 
 * <p>
 * Configuration options: Intended for these values to be in the properties file, and then able to be overridden at the
 * sdl level through using attributes.
 * </p>
 * <ul>
 * <li><tt>server</tt> - use to include console server as an option</li>
 * <li><tt>projects</tt> - filter the list of groups shown based on project</li>
 * </ul>
 */
public class SelectGroup extends Tag {

  public SelectGroup(Configuration config) {
    super(config);
  }

    /** Name of the select */
    public static final String ATTR_NAME = "name";

    /** Pre-select an option, optional */
    public static final String ATTR_SELECTED = "selected";

    /** Additional attributes for the select */
    public static final String ATTR_ATTRIBUTES = "attributes";

    /** Add a blank option, optional */
    public static final String ATTR_SHOW_BLANK = "showblank";

    /** The value to use for the blank option */
    public static final String ATTR_BLANK_VALUE = "blankvalue";

    /** The text to display for the blank option */
    public static final String ATTR_BLANK_TEXT = "blanktext";

    /** Use to include console server group as an option */
    public static final String ATTR_SERVER = "server";

    /** List of projects to include */
    public static final String ATTR_PROJECTS = "projects";

    /** Whether or not to include inactive projects */
    public static final String ATTR_INACTIVE = "inactiveProjects";

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {

        List<Principal> groupOptions = getGroups(scope);
        String name = getAttributeValue(ATTR_NAME, scope, "group");
        String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");

        // this is the value that is required to be pre-selected
        String selected = getAttributeValue(ATTR_SELECTED, scope, "");

        // decide whether we want a blank first option
        boolean showBlank = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SHOW_BLANK, scope, null), true);

        // the "value" and text for this option (defaults to empty strings)
        String blankValue = getAttributeValue(ATTR_BLANK_VALUE, scope, "");
        String blankText = getAttributeValue(ATTR_BLANK_TEXT, scope, "");

        HtmlUtil.writeBeginSelect(out, name, attributes);

        if (showBlank) {
            // Comparing with equals means the blank option is preselected when no selected value
            // is given and blankValue is also empty; a group whose ID matches selected can then be
            // marked selected as well.
            HtmlUtil.writeOption(out, blankText, blankValue, selected.equals(blankValue));
        }

        for (Principal g : groupOptions) {

            // calculate the value (use ID), and then respect any 'preselection' the page may indicate
            String val = g.getId();
            // The option value is the principal ID rather than its name, so a selected value must
            // be given as the ID.
            HtmlUtil.writeOption(out, g.getName(), val, selected.equals(val));

        }

        HtmlUtil.writeEndSelect(out);
    }

    protected List<Principal> getGroups(Scope scope) {
        // A tag attribute overrides the configured value; with neither present, the server group
        // is excluded.
        boolean includeServer = NativeTypeConversion
                .stringToBoolean(getAttributeValue(ATTR_SERVER, scope, SimpleProperties.loadString(getConfiguration(),
                        ATTR_SERVER, null)), false);
        // With no attribute and no configured value, the projects spec is an empty string rather
        // than null.
        String projectNamesSpec = getAttributeValue(ATTR_PROJECTS, scope, SimpleProperties.loadString(getConfiguration(),
                ATTR_PROJECTS, ""));
        // This setting is read only from the attribute, not from the configuration, and defaults
        // to including inactive projects.
        boolean includeInactive = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INACTIVE, scope, null), true);
        return AdminServiceUtil.getSecurityPrincipalGroups(scope.getContext(), includeServer, projectNamesSpec,
                includeInactive);
    }
}
