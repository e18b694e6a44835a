/*
 * Collects the per-target outcome of a status change request: targets that succeeded, were skipped
 * or failed, a message for each failure, and an optional fatal error for the request as a whole.
 * Outcomes are recorded through the add methods and read back through getters that return copies,
 * so later additions don't appear in lists already handed out.
 */
package com.bralatix.gwt.traction.client;

import java.util.ArrayList;

public class StatusChangeResult implements ViewContent 
{
	private ArrayList<TractionId> succeeded;
	private ArrayList<TractionId> skipped;
	private ArrayList<TractionId> failed;
	private ArrayList<String> failureMessages;
	
	private String fatalError;
	
	/**
	 * Constructor required for serialization.
	 */
	public StatusChangeResult()
	{
		fatalError = null;
	}
	
	/**
	 * Only this constructor creates the four lists that the add and get methods use; the
	 * no-argument one leaves them unset.
	 */
	public StatusChangeResult(ArrayList<TractionId> requestedTargets, String requestedActionName)
	{
		succeeded = new ArrayList<TractionId>();
		skipped = new ArrayList<TractionId>();
		failed = new ArrayList<TractionId>();
		failureMessages = new ArrayList<String>();
		
		fatalError = null;
	}
	
	public static final StatusChangeResult noTargetsErrorResult(String requestedActionName)
	{
		StatusChangeResult noTargetsResult = new StatusChangeResult(new ArrayList<TractionId>(0), requestedActionName);
		noTargetsResult.setFatalError(i18n.core.gwtctrl_status_change_error_message_no_targets());
		return noTargetsResult;
	}
	
	public void addSuccess(TractionId target)
	{
		succeeded.add(target);
	}
	
	public void addSkipped(TractionId target)
	{
		skipped.add(target);
	}
	
	/**
	 * The target and its message are appended together, so index i of getFailureMessages pairs
	 * with index i of getFailed.
	 */
	public void addFailure(TractionId target, String errorMessage)
	{
		failed.add(target);
		failureMessages.add(errorMessage);
	}
	
	public ArrayList<TractionId> getSuccessfullyChanged()
	{
		return new ArrayList<TractionId>(succeeded);
	}
	
	public boolean hadSuccessfulChanges()
	{
		return (false == succeeded.isEmpty());
	}
	
	public ArrayList<TractionId> getSkipped()
	{
		return new ArrayList<TractionId>(skipped);
	}
	
	public boolean hadSkipped()
	{
		return (false == skipped.isEmpty());
	}
	
	public ArrayList<TractionId> getFailed()
	{
		return new ArrayList<TractionId>(failed);
	}
	
	public ArrayList<String> getFailureMessages()
	{
		return new ArrayList<String>(failureMessages);
	}
	
	public boolean hadFailures()
	{
		return (false == failed.isEmpty());
	}
	
	/**
	 * A fatal error counts once it is non-null, so setFatalError(null) clears it.
	 */
	public boolean hadFatalError()
	{
		return (null != fatalError);
	}
	
	public String getFatalError()
	{
		return fatalError;
	}
	
	public void setFatalError(String fatalError)
	{
		this.fatalError = fatalError;
	}
}
