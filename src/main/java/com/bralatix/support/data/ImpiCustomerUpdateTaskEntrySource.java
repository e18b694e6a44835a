package com.bralatix.support.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.support.SupportUtil;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntrySource;

/**
 * Entry source for the customer update task that builds the default title, content and assignee
 * from the instance fields the setup form passed along.
 */
public final class ImpiCustomerUpdateTaskEntrySource extends EntrySource
{
	
	public static final String FORM_PROPERTY_NAMESPACE_INSTANCE = "instance";
	private static final String SDL_TEMPLATE_SPEC_CONTENT = "com.bralatix.support.sdl.impi.customer-update#template-content";


	/**
	 * Instance fields shared between the setup form, the task form and the content template.
	 */
	public static final class TargetCustomerInstance implements ComplexProperty
	{

		private String name;
		private String volume;
		private String journalDirectoryName;
		private String host;
		private String impiProjects;
		private boolean updateServer;

		public TargetCustomerInstance() {
			// nothing to do here
		}


		public TargetCustomerInstance(String name, String volume, String journalDirectoryName, String host, String impiProjects, boolean updateServer) {
			this.name = name;
			this.volume = volume;
			// A blank journal directory falls back to the instance name, the same rule
			// loadInstance applies.
			this.journalDirectoryName = StringUtils.defaultIfBlank(journalDirectoryName, name); 
			this.host = host;
			this.impiProjects = impiProjects;
			this.updateServer = updateServer;
		}


		public final String getName() {
			return name;
		}


		public final String getVolume() {
			return volume;
		}


		public final String getJournalDirectoryName() {
			return journalDirectoryName;
		}


		public final String getHost() {
			return host;
		}


		public final String getImpiProjects() {
			return impiProjects;
		}


		public final void modifyScope(Scope scope) {
			// These variable names are what the content template sees, and some differ from the
			// property keys, such as "instance" for name and "journalDirectory" for journal.
			scope.setVariable("instance", this.name);
			scope.setVariable("volume", this.volume);
			scope.setVariable("journalDirectory", this.journalDirectoryName);
			scope.setVariable("host", this.host);
			scope.setVariable("impiProjects", this.impiProjects);
			scope.putBooleanProperty("updateServer", this.updateServer);
		}

		/**
		 * Returns false and loads only name and volume when either one is blank; journal, host,
		 * projects and server are read only when both are present.
		 */
		public final boolean loadInstance(GetProperty instanceProps) throws IllegalStateException {
			name = instanceProps.getProperty("name");
			volume = instanceProps.getProperty("volume");
			
			// handle the case where there is no instance name (user submitted the default source form)
			if (!StringUtils.isBlank(name) && !StringUtils.isBlank(volume)) {
			
				// handle the journal directory, which defaults to the instance name
				journalDirectoryName = StringUtils.defaultIfBlank(instanceProps.getProperty("journal"), name); 
				
				// the host name
				host = instanceProps.getProperty("host");
	
				// and lastly, the list of impi projects
				impiProjects = instanceProps.getProperty("projects");
				
				// ... and if we should update the server, or not
				updateServer = instanceProps.getBooleanProperty("server", false);
				
				return true;
			}
			return false;
		}
		
		
		/**
		 * Keys must match the ones loadInstance reads, so that a saved instance round-trips.
		 */
		public final void saveInstance(GetPutProperty nextInstanceProperties) {
			// copy all the properties from this form to the next form
			nextInstanceProperties.putProperty("name", name);
			nextInstanceProperties.putProperty("volume", volume);
			nextInstanceProperties.putProperty("journal", journalDirectoryName);
			nextInstanceProperties.putProperty("host", host);
			nextInstanceProperties.putProperty("projects", impiProjects);
			nextInstanceProperties.putBooleanProperty("server", updateServer);
		}

	}


	public final static String getTemplatedContent(Context context, TargetCustomerInstance instance) {

		// create the evaluator for the content template
		final SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context, SDL_TEMPLATE_SPEC_CONTENT);
		
		// add our variables to the scope
		instance.modifyScope(sdl.getScope());
		
		// and run the whole thing
		return sdl.eval();
	}


	public final static String getTemplatedTitle(TargetCustomerInstance instance) {
		// A null field is formatted as the text "null", for example "Update null with latest
		// null".
		return MessageFormat.format("Update {0} with latest {1}", instance.getName(), instance.getImpiProjects());
	}


	private TargetCustomerInstance instance;


	public ImpiCustomerUpdateTaskEntrySource(Context context, Configuration sourceFactoryConfig, FormDefinition formDefinition, GetProperty formSourceConfig, AbstractEntrySource.Parameters parameters) {
		super(context, sourceFactoryConfig, formDefinition, formSourceConfig, parameters);
	}
	
	
	/**
	 * Loaded once and cached, so the content and the title share one parse of the instance
	 * properties.
	 */
	private final TargetCustomerInstance getTargetCustomerInstance() {
		if (this.instance == null) {
			this.instance = new TargetCustomerInstance();
			
			// pull out our form properties into their own namespace so we don't have to always deal with the parent offsets
			final GetProperty instanceProps = formProperties().toReadOnly().getNamespace(ImpiCustomerUpdateTaskEntrySource.FORM_PROPERTY_NAMESPACE_INSTANCE);
			instance.loadInstance(instanceProps);
		}
		return this.instance;
	}
	


	@Override
	protected final NewContentEntry getNewEntryForGetValues(GetProperty unencodedParams) throws NamingCollisionException, AuthenticationException, JournalException
	{

		// get the entry from the base data source
		final NewContentEntry newEntry = super.getNewEntryForGetValues(unencodedParams);

		// don't set the default values if this is for an edit or a copy
		if (operation.getType().isEdit() || operation.getType().isCopy()) {
			// Edits and copies keep the stored values, so no template defaults overwrite them.
			return newEntry;
		}

		// check if the user set the content
		if (!unencodedParams.hasProperty("content")) {
			
			// set the content to the templated values from the instance
			newEntry.setContent(ImpiCustomerUpdateTaskEntrySource.getTemplatedContent(ctx, getTargetCustomerInstance()));
		}

		// set the default templated title
		if (!unencodedParams.hasProperty("title")) {
			// Any content or title the caller supplied takes priority over the templated one.
			newEntry.setTitle(ImpiCustomerUpdateTaskEntrySource.getTemplatedTitle(getTargetCustomerInstance()));
		}

		// append assigned to if not set
		if (!unencodedParams.getNamespace("property").hasProperty("assigned")) {
			
			// set the assigned field, if we can find a default assignee
			final User defaultAssignee = SupportUtil.getDefaultImplCustomerUpdateAssignee(ctx);
			// When there is no default assignee, the field is left unset.
			if (defaultAssignee != null) {
				newEntry.getProperties().putIntProperty("assigned", defaultAssignee.getId());
			}
		}

		// return the updated entry with all our extra values set
		return newEntry;
	}


}
