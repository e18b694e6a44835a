package core.traction.sdk.search;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.search.DocumentTrackerOperations;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchConfig;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;

import core.traction.Engine;
import core.traction.sdk.AbstractJournal;
import core.traction.sdk.search.unified.admin.SearchEngineSetupPage;
import core.traction.sdk.search.unified.admin.SettingTypeSearchSource;
import core.traction.sdk.search.unified.admin.ViewAdminObjects;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

import tsi.config.AdminViewPage;
import tsi.sdk.settings.AdminPageTracker;

public abstract class SearchEngine_<X extends SearchConnector, Y extends SearchConfig> extends SearchEngine<X,Y>
{
	public static final String PROP_NAME_DAEMON_NAME = "daemon_name";		
	public static final String PROP_NAME_LISTENER_NAME = "listener_name";		
		
	private volatile AdminPageTracker<AdminViewPage> adminPageTracker;
	
	
	protected SearchEngine_() {
	}
	
	
	@Override
	public boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) 
	{
		// All four properties are checked with a non-short-circuit and, so every missing one is
		// reported to errorStream before false is returned.
		boolean ret = requireProperty( "view_type", config, errorStream );
		ret &= requireProperty( "view_display_name", config, errorStream );	
		ret &= requireProperty( "errors", config, errorStream );	
		ret &= requireProperty( "tracker", config, errorStream );	
		return ret;
	}

	
	@Override
	protected final void registerForSettingSearch() 
	{
		SearchEngineSetupPage searchEngineSetupPage = SearchEngineSetupPage.fromSearchEngineConfig(this);
		
		// With no setup page the tracker stays null, and views created later by
		// getViewAdminObjects return null from getAdminPageTracker.
		if (searchEngineSetupPage == null) return;
		
		// The field is volatile, so other threads calling getAdminPageTracker see the tracker once
		// it is assigned.
		this.adminPageTracker = AdminPageTracker.createInstance();
		
		this.adminPageTracker.addPage(searchEngineSetupPage, searchEngineSetupPage);
	}
	
	
	public final ViewAdminObjects getViewAdminObjects(final SettingTypeSearchSource source) 
	{
		// Returns null when checkInitQ fails, so callers must handle null.
		if( !checkInitQ() ) return null;
		
		return new ViewAdminObjects(source)
		{
			@Override
			protected final AdminPageTracker<AdminViewPage> getAdminPageTracker() {
				// The tracker is read on each call rather than captured, so a view built before
				// registration sees the tracker once it exists.
				return SearchEngine_.this.adminPageTracker;
			}
		};
	}


	
	@Override
	public LicenseReporterResult sendLicenseReportIfTime(final Context context) {
		// License reporting is always skipped for engines built on this class.
		return licenseReporterResultForSkipped();
	}

	@Override
	public LicenseReporterResult sendLicenseReport(final Context context, final String recipients) {
		return licenseReporterResultForSkipped();
	}

	@Override
	public final DocumentTrackerOperations getTrackerOperations() {
		return DocumentTrackerOperations_.getInstance(this);
	}
	
	
	protected final void applySingleProjectToSingleDocumentBaseQuery( final SearchQuery<?, ?> query, String documentId )
	{
		// Blank or null ids leave the query unchanged.
		if( StringUtils.isBlank( documentId ) ) return;
		
		
		// The collection part is removed before the document type is looked up.
		documentId = getSearchConnector().removeCollectionFromId( documentId );
		
		DocumentType type = AbstractJournal.getDocumentType( documentId );
        
        if( type != null ) 
        {
            Project proj = Engine.atoms.getProject( type.getProjectId( documentId ) );
            
            // The project filter is added only when the id resolves to a valid project; otherwise
            // the query is left unrestricted.
            if( proj.isValid() ) {
            	query.setProjects( proj.getName() );
            }
        }
	}
}
