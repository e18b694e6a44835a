/*
 * Serves the MovableType category calls of an XML-RPC blogging interface, alongside the metaWeblog
 * handlers it inherits. Each method opens a Context from the request environment and a
 * "username:password" credential in a try-with-resources block, so the context is closed on both
 * return and failure. Category ids are label names in rapid-selector format: getCategoryList and
 * getPostCategories emit them, and setPostCategories parses them back against the post's project.
 * Any exception, including an XmlRpcException raised inside the block, is rethrown as an
 * XmlRpcException with code 4 and the original message.
 */
package com.bralatix.xmlrpc;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.util.log.Debug;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;

public class mt extends	metaWeblog
{
    /**
     * Lists every active label of the project named by blogid as one category map, skipping the
     * label group named "response". The result is a flat vector, so labels from different groups
     * are not told apart.
     */
    public Vector getCategoryList(
		HashMap environment, String blogid, String username, String password )
		throws XmlRpcException
	{
		Debug.xmlrpc.println( "mt.getCategoryList:" );
		try ( Context context =
			xmlRpcConnector().createContext( environment, username + ":" + password ) )
		{
			SdkFactory sdkFactory = context.getSdkFactory();
			Project blog = sdkFactory.createProject( context, blogid );
			if ( !blog.isValid() )
			{
				throw new XmlRpcException( 4, blogid + " is not a valid project name." );
			}
			Vector<Hashtable<String, String>> response = new Vector<>();
			LabelGroup[] labelGroupArray = blog.getLabelGroups( context );
			for	( int i = 0; i < labelGroupArray.length; i++ )
			{
				if ( "response".equals( labelGroupArray[i].getName() ) ) { continue; }
				LabelNameIterator lniter = labelGroupArray[i].getLabels().getActive();
				while ( lniter.hasNext() )
				{
					LabelName cur = lniter.nextLabelName();
					Hashtable<String, String> hash = new Hashtable<>();
					hash.put( "categoryId", cur.getRapidSelectorFormat() );
					hash.put( "categoryName", cur.getLocalName() );
					response.add( hash );
				}
			}
			return response;
		}
		catch ( Exception e )
		{
			if ( Debug.xmlrpc.enabled() ) { e.printStackTrace( Debug.xmlrpc ); }
			// The exception thrown above for an invalid project also lands here, so the client
			// sees code 4 with the same message either way.
			throw new XmlRpcException( 4, e.getMessage() );
		}
	}

	/**
	 * Returns the normal labels on a post's title item as category maps, in the iterator's order.
	 */
	public Vector getPostCategories(HashMap environment, String postid, String username, String password )
		throws XmlRpcException
	{
		Debug.xmlrpc.println( "mt.getPostCategories :" );
		try ( Context context =
			xmlRpcConnector().createContext( environment, username + ":" + password ) )
		{
			Journal journal = context.getJournal();
			TractionId id = parseid( context, postid, true );

			Entry entry = journal.getEntry( id, context.getDefaultJournalRequest() );
			// If the post has been updated, the newest version's labels are read instead; this is
			// one extra lookup, not a walk along a chain of updates.
			if ( entry.hasUpdates() && !id.equals( entry.getEntryUpdated() ) )
			{
				entry = journal.getEntry( entry.getEntryUpdated(), context.getDefaultJournalRequest() );
			}

			Vector<Hashtable<String, String>> response = new Vector<>();
			LabelIterator iter = entry.getTitleItem().getLabels().getNormal();
			// The first label is reported as the primary category.
			boolean isPrimarySet = false;
			while( iter.hasNext() )
			{
				Hashtable<String, String> hash = new Hashtable<>();
				LabelName cur = iter.nextLabel().getLabelName();
				hash.put( "categoryId", cur.getRapidSelectorFormat() );
				hash.put( "categoryName", cur.getLocalName() );
				// Only the first map gets "true": for labels A, B, C the flags are true, false,
				// false. A post with no labels yields an empty vector.
				hash.put( "isPrimary", isPrimarySet ? "false" : "true" );
				Debug.xmlrpc.println( "mt.getPostCategories (categoryId):   ", cur.getRapidSelectorFormat() );
				Debug.xmlrpc.println( "mt.getPostCategories (categoryName): ", cur.getLocalName() );
				Debug.xmlrpc.println( "mt.getPostCategories (isPrimary):    ", isPrimarySet ? "false" : "true" );
				isPrimarySet = true;
				response.add( hash );
			}
			return response;
		}
		catch ( Exception e )
		{
			if ( Debug.xmlrpc.enabled() ) { e.printStackTrace( Debug.xmlrpc ); }
			throw new XmlRpcException( 4, e.getMessage() );
		}
	}

	/**
	 * Queues every non-null categoryId in categories onto the post's title item as one
	 * reclassification, and returns true once it has been submitted.
	 */
	public boolean setPostCategories(
		HashMap environment, String postid, String username, String password, Vector categories )
		throws XmlRpcException
	{
		Debug.xmlrpc.println( "mt.setPostCategories:" );

		try ( Context context =
			xmlRpcConnector().createContext( environment, username + ":" + password ) )
		{
			Debug.xmlrpc.println( "mt.setPostCategories: checkpoint 1" );
			Journal journal = context.getJournal();
			SdkFactory sdkFactory = context.getSdkFactory();

			Debug.xmlrpc.println( "mt.setPostCategories: checkpoint 2" );
			TractionId id = parseid( context, postid, true );
			Entry entry = journal.getEntry( id, context.getDefaultJournalRequest() );
			if ( entry.hasUpdates() && !id.equals( entry.getEntryUpdated() ) )
			{
				entry = journal.getEntry( entry.getEntryUpdated(), context.getDefaultJournalRequest() );
			}
			// The project used to resolve label ids comes from the parsed id, not from the
			// possibly newer entry.
			Project proj = id.getProject();

			Debug.xmlrpc.println( "mt.setPostCategories: checkpoint 3" );

			// The reclassification targets entry's own id, so when the post has been updated the
			// change applies to the latest version.
			NewSingleReclassify reclassification =
				sdkFactory.createNewSingleReclassify( entry.getTractionId(), context );
			Debug.xmlrpc.println( "mt.setPostCategories: checkpoint 4" );
			for ( int i = 0; i < categories.size(); i++ )
			{
				// An element that is not a Hashtable throws ClassCastException, which is reported
				// as code 4; null elements are skipped.
				Hashtable h = (Hashtable)categories.elementAt( i );
				Debug.xmlrpc.println( "mt.setPostCategories: checkpoint 4a" );
				if ( h != null )
				{
					Debug.xmlrpc.println( "mt.setPostCategories: checkpoint 4b" );
					String labelId = (String)h.get( "categoryId" );
					Debug.xmlrpc.println( "mt.setPostCategories: checkpoint 4c" );
					Debug.xmlrpc.println( "mt.setPostCategories: Adding category ", labelId, " in project ", proj );
					LabelName ln = context.getRapidSelector().parseLabelName( labelId, proj );
					Debug.xmlrpc.println( "mt.setPostCategories: checkpoint 4d" );
					Debug.xmlrpc.println( "mt.setPostCategories: Created LabelName ", ln );
					// 0 is the item id (the title item), not a position, so labels are added in the
					// client's order.
					reclassification.add( 0, ln );
					Debug.xmlrpc.println( "mt.setPostCategories: checkpoint 4e" );
				}
			}
			Debug.xmlrpc.println( "mt.setPostCategories: checkpoint 5" );
			// An exception in any earlier step skips this call, so this method then submits no
			// part of the category list.
			TractionId resid = reclassification.submit();

			Debug.log.println ( "Successfully posted reclassification " + resid +
					" received via MovableType interface as " + context.getUser().getName() +  "." );
			Debug.xmlrpc.println( "mt.setPostCategories: checkpoint 6" );
			return ( true );
		}
		catch ( Exception e )
		{
			if ( Debug.xmlrpc.enabled() ) { e.printStackTrace( Debug.xmlrpc ); }
			throw new XmlRpcException( 4, e.getMessage() );
		}
	}
}
