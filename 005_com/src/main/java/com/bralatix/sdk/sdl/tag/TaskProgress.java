/*
 * Renders a looping SDL tag that splits a "segments" attribute into labelled groups, each
 * optionally searched and coloured, counts the search-hit items in each group's entries, and
 * exposes each group to the tag body as a map. eval copies the current journal request, applies
 * the sticky attributes, parses segments through parseSegments, then runs one query per segment on
 * a copy of that request, so counts and URLs for all segments are gathered before any output. A
 * second pass computes each segment's share of the total and evaluates the children once per
 * segment within the skip and max limits. evalNones then runs with the number of iterations made,
 * and Segment objects carry state between the two passes.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements an SDL tag for providing content about task progress.
 *
 * Scoped variables:
 *  - &lt;segment&gt; &mdash; valid when the segment loop is running, a Map
 *                          of values describing the current segment
 *
 */
public final class TaskProgress extends LoopTag
{
	public TaskProgress(Configuration config)
	{
		super(config);
	}

	//Attribute names/values
	public static final String ATTR_SEGMENTS = "segments";
	
	/**
	 * A segment is the shortest run of characters up to the next "/" or the end of input, so "a
	 * #0a0/b" yields "a #0a0" and "b"; a "/" inside a parenthesized search also ends the segment.
	 */
	public static final Pattern SEGMENTS = Pattern.compile( "(.+?)(/|\\z)" );
	/**
	 * Greedy, so the search runs from the first "(" to the last ")" and keeps both parentheses.
	 */
	public static final Pattern SEARCH = Pattern.compile( "\\(.+\\)" );
	public static final Pattern COLOR = Pattern.compile( "#[0-9a-fA-F]+" );
	
	public static final class Segment
	{
		public String labels = null;
		public String search = null;
		public String bgcolor = null;
		/**
		 * Kept unless the segment names a second colour.
		 */
		public String fgcolor = "#ddd";
		public String url = null;
		/**
		 * Number of search-hit items in the segment's entries, or -1 when the segment's search or
		 * label query fails.
		 */
		public int count = 0;
		public int percent = 0;
		public ArrayList<Entry> entries = new ArrayList<Entry>();
		/**
		 * Sort order reported by the label query; stays 0 for segments without one.
		 */
		public int sortOrder;
		
		/**
		 * Count and percent are stored as strings, and the entries are wrapped in a fresh iterator
		 * on each call, in sortOrder.
		 */
		public Map<String,Object> toMap()
		{
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.put( "labels", labels );
			map.put( "search", search );
			map.put( "fgcolor", fgcolor );
			map.put( "bgcolor", bgcolor );
			map.put( "url", url );
			map.put( "count", String.valueOf( count ) );
			map.put( "percent", String.valueOf( percent ) );
			map.put( "entries", new CollectionEntryIterator( entries, sortOrder ) );
			return map;
		}
		
		@Override
		public String toString()
		{
			return toMap().toString();
		}
	}

    @Override
    public final void eval( Scope scope, PrintWriter out ) throws IOException
    {
    	try
    	{
            final Context context = scope.getContext();
            final Journal journal = context.getJournal();
            final RapidSelector rs = context.getRapidSelector();
    		final JournalRequest jreq = scope.getCurrentJournalRequest().copy();
    		final SdkFactory sdk = context.getSdkFactory();

			Scope s = scope.create( this );
			int loopcounter = 0;
			
			if ( Entries.applyStickyAttributesToJournalRequest( this, jreq, scope, null ) )
			{
				Project curproj = jreq.getProject();

				String type = getAttributeValue( "type", scope, "addcatpresent" );		
				// Maps the type attribute to the status code passed to the label query; the
				// default "addcatpresent" gives 101, and unknown types give -1.
				int labelstatus = ( "cat".equals( type ) ) ? 0 : 
					( "addcat".equals( type ) ) ? 1 :
						( "addcatpresent".equals( type ) ) ? 101 :
							( "remcat".equals( type ) ) ? 11 :
								( "remcatgone".equals( type ) ) ? 1001 :
									-1;
		
				// read/create our segments
				Segment[] segments = parseSegments( getAttributeValue( ATTR_SEGMENTS, scope, null ) );
		
				// configure a TractionUrl for building link URLs
				TractionUrl workurl = scope.getCurrentUrlGenerator().getUrl( context ).copy();
				String slice = getAttributeValue( "slice", scope, null );
				if ( slice != null )
				{
					// The slice value replaces the URL's edate for every segment link.
					workurl.setEdate( slice );
				}
				
				// process the segment data
				int total = 0;
				String sharedfind = null;
                SearchExpression shared = null;
                if ( jreq.getSearchActive() )
                {
                	shared = jreq.getSearch();
                	if ( shared != null )
                	{
                		sharedfind = shared.getInfixExpression();
                	}
                }
                // Set on the shared request before the loop, so every per-segment copy inherits
                // them.
                jreq.setVolume( 'y' );
                workurl.setBrief( "y" );
                jreq.setMinResults( 0 );
                jreq.setMaxResults( -1 );
				for ( int i = 0; i < segments.length; i++ )
				{
					Segment cur = segments[i];
					// Each segment starts from the shared request, so no segment keeps another's search.
					final JournalRequest segreq = jreq.copy();
					String label = cur.labels;
					String find = cur.search;
					if ( find != null && find.length() > 0 )
					{
						if ( sharedfind != null )
						{
							// Example: segment search "(a)" with shared search "b" becomes "i((a)
							// && b)".
							find = "i(" + find + " && " + sharedfind + ")";
						}
						try
						{
							segreq.setSearch( sdk.createInfixExpression( find, 2, segreq.getProject(), context ) );
						}
						catch ( InvalidSearchException e )
						{
							// An invalid segment search is logged and the segment is marked with -1.
							Debug.logWarning( Debug.sdl, e, "Failed to parse segment search '" + find + "'" );
							cur.count = -1;
							continue;
						}
					}
					else if ( shared != null )
					{
						segreq.setSearch( shared );
					}
					// Find is set or removed on every pass, so a link never keeps the previous
					// segment's search.
					if ( segreq.getSearchActive() )
					{
						workurl.setFind( segreq.getSearch().getPrefixExpression() );
					}
					else
					{
						workurl.removeFind();
					}
					TractionUrlGenerator urlgen = workurl.getUrlGenerator();
					EntryIterator entries = null;
					if ( label != null )
					{
						try
						{
							LabelName[] labels = rs.parseLabelNames( label, curproj );
							entries = journal.getLabelChangedEntries( labels, labelstatus, segreq );
							cur.sortOrder = entries.getSortOrder();
							cur.url = urlgen.labelsChanged( null, labels, labelstatus );
						}
						catch ( UnrecognizedLabelException e )
						{
							// ignore but allow the segment to be included
						}
					}
					else
					{
						entries = journal.getEntries( segreq );
						cur.url = urlgen.view( "rchron" );
					}
					if ( entries != null )
					{
						// Every entry is kept, but only items marked as search hits add to count.
						while ( entries.hasNext() )
						{
							Entry e = entries.nextEntry();
							ItemIterator items = e.getItems();
							while ( items.hasNext() )
							{
								if ( items.nextItem().isSearchHit() )
								{
									cur.count++;
								}
							}
							cur.entries.add( e );
						}
						// Segments with no entry list don't add to total.
						total += cur.count;
					}
					else
					{
						cur.count = -1;
					}
				}
				
				// Iterate over the segments and output the content
				int max = getMaxAttribute( scope );
				int skip = getSkipAttribute( scope );
				for ( int i = skip; i < segments.length; i++ )
				{
					if ( this.shouldContinueLoop( loopcounter++, ( i + 1 < segments.length ), s, max ) )
					{
						Segment cur = segments[i];
						// Integer division truncates: counts 3 and 1 give a total of 4, so 75 and
						// 25; a zero total gives 0 instead of dividing by zero.
						cur.percent = total > 0 ? 100 * cur.count / total : 0;
						s.setVariable( "segment", cur.toMap() );
						this.evalChildren( s, out );
					}
				}
			}
			
			// Runs also when the sticky attributes fail, with loopcounter 0; an exception above
			// skips it.
			this.evalNones( loopcounter, s, out );
    	}
    	catch( Exception e )
    	{
    		Debug.sdltag.printStackTrace( e );
    	}
    }
    
    public static final void main( String[] args )
    {
    	// Prints the segments parsed from the first argument to standard error, for trying out
    	// attribute strings.
    	System.err.println( parseSegments_( args[0] ) );
    }
    
    private static final Segment[] parseSegments( String attribute )
    {
    	ArrayList<Segment> ret = parseSegments_( attribute );
    	return ret.toArray( new Segment[ret.size()] );
    }
    
    private static final ArrayList<Segment> parseSegments_( String attribute )
    {
    	ArrayList<Segment> ret = new ArrayList<Segment>();
    	if ( attribute != null )
    	{
    		Matcher segments = SEGMENTS.matcher( attribute );
    		while ( segments.find() )
    		{
    			String segment = segments.group( 1 );
    			Segment s = new Segment();

    			Matcher search = SEARCH.matcher( segment );
    			if ( search.find() )
    			{
    				s.search = search.group();
    				// Removing the search first keeps "#" text inside it from being taken as a
    				// colour.
    				segment = search.replaceAll( "" );
    			}
    			Matcher color = COLOR.matcher( segment );
    			if ( color.find() )
    			{
    				s.bgcolor = color.group();
    				segment = color.replaceFirst( "" );
    			}
    			// The second find continues on the same matcher after the first match, so the
    			// second colour becomes fgcolor; replaceAll then works on the matcher's original
    			// input and strips both colours, so "done #0a0 #fff" gives bgcolor "#0a0", fgcolor
    			// "#fff" and labels "done".
    			if ( color.find() )
    			{
    				s.fgcolor = color.group();
    				segment = color.replaceAll( "" );
    			}
    			// Whatever text remains after the removals, trimmed, becomes the label list.
    			s.labels = segment.trim();
    			
    			ret.add( s );
    		}
    	}
    	// A null attribute gives an empty list, so eval renders no segments and only the evalNones
    	// output.
    	return ret;
    }
}
