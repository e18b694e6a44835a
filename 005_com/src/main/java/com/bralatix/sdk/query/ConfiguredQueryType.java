/*
 * Query type defined by configuration, not by code. Its group comes from the group property, with
 * "general" as default, and its result document type from the result_type property. Group lookups
 * use the bootstrap configuration's query types when an instance is available, otherwise the
 * server configuration's, so the same code works in both stages.
 */
package com.bralatix.sdk.query;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.QueryTypeFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.DocumentType;

import java.io.PrintWriter;

public class ConfiguredQueryType
    extends ConfiguredElement
    implements QueryType
{

    public static final String PROP_NAME_GROUP =
        "group";

    public static final String PROP_NAME_RESULT_TYPE =
        "result_type";

    /**
     * A null bootstrap instance sends the lookup to the server configuration instead.
     */
    protected static final QueryTypeFactory queryTypes()
    {
        BootstrapConfiguration bootstrap =
            BootstrapConfiguration.getInstanceIfReady();
        if ( bootstrap == null )
            return ServerConfiguration.getInstance().getQueryTypes();
        return bootstrap.getQueryTypes();
    }

    protected static final String getQueryTypeGroupName(
        Configuration configuration)
    {
        return SimpleProperties
            .loadString(
                configuration, PROP_NAME_GROUP, "general" );
    }

    /**
     * Returns true when an error was written: the group named by the configuration, e.g. the
     * default "general", must be known to the current query type factory.
     */
    @Override
    public boolean validateConfiguration(
        Configuration configuration,
        PrintWriter errors)
    {
        String mainGroupName = getQueryTypeGroupName( configuration );
        if ( queryTypes().getQueryTypeGroup( mainGroupName )
            != null )
            return false;
        errors.println( "No query type group could be found for the name '"
            + mainGroupName
            + "'." );
        return true;
    }

    @Override
    public ConfiguredElement getGroup()
    {
        return queryTypes().getQueryTypeGroup(
            getQueryTypeGroupName(
                this.getConfiguration() ) );
    }

    /**
     * Matches the trimmed result_type value against fixed aliases; "document" or "d" gives null,
     * while an empty or unmatched value, e.g. "entries", gives the entry type.
     */
    @Override
    public final DocumentType getResultType()
    {
        DocumentType type;
        switch ( SimpleProperties
            .loadTrimmedOrEmpty( this.getConfiguration(), PROP_NAME_RESULT_TYPE ) )
        {
            case "document":
            case "d":
                type = null;
                break;
            case "a":
            case "attachment":
                type = DocumentType.attachmentType();
                break;
            case "f":
            case "file":
            case "p":
            case "projectshare":
            case "share":
                type = DocumentType.fileType();
                break;
            case "n":
            case "name":
            case "pagename":
                type = DocumentType.pageNameType();
                break;
            case "o":
            case "nameoperation":
            case "pagenameoperation":
                type = DocumentType.pageNameOperationType();
                break;
            default:
                type = DocumentType.entryType();
        }
        return type;
    }

}
