/*
 * Creates a new task entry source on every call, which then builds the customer update task's
 * default title, content and assignee from the instance fields passed on by the setup form.
 */
package com.bralatix.support.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

public final class ImpiCustomerUpdateTaskEntrySourceFactory extends EntrySourceFactory
{

	public ImpiCustomerUpdateTaskEntrySourceFactory(Configuration config) {
		super(config);
	}

	
	/**
	 * Because each call makes a fresh source, the instance that source loads and caches is not
	 * shared with sources from earlier calls.
	 */
	@Override
	public final ImpiCustomerUpdateTaskEntrySource createSource(Context context, GetProperty formSourceConfig, FormDefinition formDefinition)
			throws AuthenticationException
	{
		// The default parameters are built from the same form configuration and definition given
		// to the source.
		return new ImpiCustomerUpdateTaskEntrySource(context, getConfiguration(), formDefinition, formSourceConfig, createDefaultParameters(context, formSourceConfig, formDefinition));
	}
	
}
