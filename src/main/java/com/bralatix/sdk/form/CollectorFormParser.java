/*
 * Applies one change, chosen by a request parameter, to the signed-in user's ID collections, which
 * are ordered lists of traction IDs, and then saves the collection set. executeAction works out
 * the target collection and reads its parameters from the current URL. It runs the chosen action
 * in a switch and writes any failure message as a property on a copy of that URL, and the copy
 * becomes the context's new URL. It returns cachedRS, which it clears first; in this code only the
 * VIEW action sets it, to a rapid selector expression listing the collection's IDs. executeAction
 * also stores the target collection, the raw selected-ID string and the selection-only flag in
 * fields, and getEntriesSelected, getEntriesDisplayed and getIDList read those fields afterwards.
 */
package com.bralatix.sdk.form;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IdCollection;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.TractionIdSort;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class CollectorFormParser extends CachedRapidSelectorExpressionFormParser {

	/**
	 * Action to be applied to a Traction Collection
	 */
	public enum Action {

		NEW(0, "new"),
		MOVE_UP(1, "moveup"),
		MOVE_DOWN(2, "movedown"),
		MAKE_CURRENT(3, "makecurrent"),
		DELETE(4, "delete"),
		SAVE_COPY(5, "savecopy"),
		SAVE(6, "save"),
		CLEAR(7, "clear"),
		VIEW(8, "view"),
		ADD_IDS(9, "addids"),
		REMOVE_IDS(10, "removeids"),
		JOURNAL_ACTION(11, "journalaction"),
		STANDARD_ACTION(12, "standardaction"),
		ADD_URL_ENTRIES(13, "addurlentries"),
		SORT(14, "sort"),
		;

		/**
		 * Numeric code held beside each constant; the shown codes run 0 to 14 in declaration
		 * order, but fromValue matches only on value or name, never on code.
		 */
		private final int code;
		private final String value;

		public static final Action fromValue( GetProperty getProp ) {
			// With no explicit default, an absent or unknown action becomes MAKE_CURRENT.
			return fromValue( getProp, Action.MAKE_CURRENT );
		}

		public static final Action fromValue( GetProperty getProp, Action defaultAction ) {
			// Reads the action from the collector_action property of the supplied properties.
			return fromValue( getProp.getProperty( FM_COLLECTOR_ACTION ), defaultAction );
		}

		public static final Action fromValue( String value ) {
			return fromValue( value, Action.MAKE_CURRENT );
		}

		/**
		 * Matches case-insensitively against either the short value or the constant name, so
		 * "MoveUp", "moveup" and "move_up" all give MOVE_UP; a value matching neither, such as
		 * "up", returns defaultAction.
		 */
		public static final Action fromValue( String value, Action defaultAction ) {
			for( Action theAction : Action.values() ) {
				if( Strings.CI.equalsAny( value, theAction.getValue(), theAction.name() ) ) {
					return theAction;
				}
			}
			return defaultAction;
		}

		private Action( int code, String value ) {
			this.code = code;
			this.value = value;
		}

		public final int getCode() {
			return code;
		}

		public final String getValue() {
			return value;
		}
	}

	/**
	 * Names of the request parameters read from, or written to, the URL by executeAction.
	 */
	public static final String FM_COLLECTOR_ACTION = "collector_action";
	public static final String FM_COLLECTOR_TITLE = "collection";
	public static final String FM_COLLECTOR_NEW_TITLE = "newtitle";
	public static final String FM_COLLECTOR_SELECTION_ONLY = "selectiononly";
	public static final String FM_COLLECTOR_OVERWRITE = "overwrite";
	public static final String FM_COLLECTOR_MOVE_DISTANCE = "distance";
	public static final String FM_COLLECTOR_JOURNAL_ACTION_ID = "journalactionid";
	public static final String FM_COLLECTOR_STANDARD_ACTION_NAME = "action";
	public static final String FM_COLLECTOR_ADD_IDS = "addids";
	public static final String FM_COLLECTOR_ENTRIES_URL = "entriesurl";
	public static final String FM_COLLECTOR_TARGET_CURRENT = "targetcurrent";
	/**
	 * The selected IDs arrive as one unparsed string under "entryid" and are parsed by the rapid
	 * selector only in the actions that need them.
	 */
	public static final String FM_COLLECTOR_SELECTED_IDS = "entryid";
	public static final String FM_COLLECTOR_MEMBER_IDS = "memberids";
	/**
	 * Parameter under which a failure message is written to the new URL.
	 */
	public static final String FM_COLLECTOR_ERROR = "collectionerror";

	public static final String FM_COLLECTOR_SORT_ORDER = "sortorder";
	public static final String FM_COLLECTOR_SORT_DIRECTION = "sortdirection";

	public static final String STANDARD_COLLECTOR_VIEW_TYPE = "collector";

	/**
	 * Returns without change when addIds is null or empty; otherwise adds, in the set's iteration
	 * order, only the IDs for which the security manager's checkReadQ returns true.
	 */
	public static final void addIDs( Set<? extends TractionId> addIds, IdCollection addTo, Context context ) {
		if( CollectionsUtil.isNullOrEmpty( addIds ) ) {
			return;
		}
		addIds.stream()
			.filter( context.getSecurityManager()::checkReadQ )
			.forEach( addTo::addTractionId );
	}

	/**
	 * Target collection for the current request, chosen in executeAction before the action runs.
	 */
	private CIdCollection current = null;
	/**
	 * Raw selected-ID string from the request; getEntriesSelected returns it unparsed when
	 * selectionOnly is true.
	 */
	private String idsStr = null;
	private boolean selectionOnly = false;

	public CollectorFormParser( Configuration config, TractionRequest req ) {
		super( config, req );
	}

	@Override
	public String executeAction() {
		Context context = getContext();

		// Cleared first so a result left from an earlier call is not returned when the action is
		// not VIEW.
		cachedRS = null; // force reset

		try {
			// A request not made by a named account has a login prompt sent before any collection
			// is touched.
			context.getSecurityManager().checkNamedAccountX();
		} catch( AuthenticationException e ) {
			TractionSecurityException.sendLoginPrompt( e, context );
		}

		CTractionUrl url = context.getUrl();

		IdCollectionSet set = context.getUser().getIdCollections( context );

		// targetcurrent defaults to true, so the collection parameter picks the target only when
		// targetcurrent is false; a title naming no collection falls back to the current
		// collection.
		boolean targetCurrent = SimpleProperties.loadBoolean( url, FM_COLLECTOR_TARGET_CURRENT, true );
		String title = SimpleProperties.loadString( url, FM_COLLECTOR_TITLE, null );

		if( !targetCurrent ) {
			this.current = set.getCollection( title );
		}
		if( this.current == null ) {
			this.current = set.getCurrent();
		}

		Action action = Action.fromValue( new RequestProperties( context ), Action.MAKE_CURRENT );

		StringBuilder errormessage = null;
		// Parameters keep being read from url, while the error message goes onto this copy, which
		// replaces the context URL at the end.
		TractionUrl newurl = url.copy();
		this.idsStr = SimpleProperties.loadString( url, FM_COLLECTOR_SELECTED_IDS, null );
		this.selectionOnly = SimpleProperties.loadBoolean( url, FM_COLLECTOR_SELECTION_ONLY, false );
		boolean overwrite = SimpleProperties.loadBoolean( url, FM_COLLECTOR_OVERWRITE, false );
		
		if( Debug.formparser.enabled() ) {
			Debug.formparser.println( "[CollectorFormParser] Action: \"", action, "\"; target collection title: ", ( this.current != null ? ("\"" + this.current.getTitle() + "\"") : "NONE" ), "." );
		}

		try {

			switch( action ) {
				case NEW:
					set.newCurrent();
					set.save();
					break;
				case MOVE_UP:
					// Distance defaults to 1; a distance below 1 or no selected-ID string leaves
					// the collection unchanged.
					int dist = SimpleProperties.loadInt( url, FM_COLLECTOR_MOVE_DISTANCE, 1 );
					if( dist >= 1 && this.idsStr != null ) {

						Set<? extends TractionId> moveIds = context.getRapidSelector().parseTractionIds( this.idsStr );
						if( moveIds.isEmpty() ) {
							break;
						} // no IDs really needed to be moved, ignore everything

						IdCollection reordered = this.current.getModifiableVersion();

						// Example with list [A,B,C,D], moving {C,D} by 2: C at 2 goes to 0, giving
						// [C,A,B,D], firstEmpty 1; D at 3 would go to 1, giving [C,D,A,B].
						TractionId[] ids = this.current.getTractionIds().toArray( TractionId[]::new );
						int len = ids.length;
						int firstEmpty = 0; // first slot not yet taken by an already moved ID
						for( int idx = 0 ; idx < len ; ++idx ) {
							TractionId cur = ids[idx];

							// A moved ID shifts the IDs before it one slot to the right and takes its new slot,
							// but never passes an ID that was moved before it, so moved IDs keep their relative order.
							if( moveIds.contains( cur ) ) {
								int newidx = idx - dist;
								// The clamp keeps a moved ID behind those moved before it: moving
								// {A,B} by 1 in [A,B] puts A at 0 (clamped from -1) and B at 1
								// (clamped from 0), so the order is unchanged.
								if( newidx < firstEmpty ) {
									newidx = firstEmpty;
								}
								for( int i = idx ; i > newidx ; --i ) {
									ids[i] = ids[i - 1];
								}
								ids[newidx] = cur;
								++firstEmpty;
							}
						}
						// The reordered array replaces the members of a modifiable copy, which is
						// saved, made current and persisted with the set.
						reordered.setTractionIds( Arrays.asList( ids ) );
						set.saveCollection( reordered );
						set.setCurrent( reordered );
						set.save();
					}
					break;
				case MOVE_DOWN:
					dist = SimpleProperties.loadInt( url, FM_COLLECTOR_MOVE_DISTANCE, 1 );
					if( dist >= 1 && this.idsStr != null ) {

						Set<? extends TractionId> moveIds = context.getRapidSelector().parseTractionIds( this.idsStr );
						if( moveIds.isEmpty() ) {
							break;
						} // no IDs really needed to be moved, ignore everything

						IdCollection reordered = this.current.getModifiableVersion();

						TractionId[] ids = this.current.getTractionIds().toArray( TractionId[]::new );
						int len = ids.length;
						// Example with [A,B,C,D], moving {A,B} by 1: B at 1 goes to 2, giving
						// [A,C,B,D], lastEmpty 2; A at 0 goes to 1, giving [C,A,B,D].
						int lastEmpty = len - 1; // last slot not yet taken by an already moved ID
						// Mirror of MOVE_UP: walk backwards so each moved ID stops before the one moved earlier
						// and moved IDs keep their relative order.
						for( int idx = len - 1 ; idx >= 0 ; --idx ) {
							TractionId cur = ids[idx];

							if( moveIds.contains( cur ) ) {
								int newidx = idx + dist;
								if( newidx > lastEmpty ) {
									newidx = lastEmpty;
								}
								for( int i = idx ; i < newidx ; ++i ) {
									ids[i] = ids[i + 1];
								}
								ids[newidx] = cur;
								--lastEmpty;
							}
						}

						reordered.setTractionIds( Arrays.asList( ids ) );
						set.saveCollection( reordered );
						set.setCurrent( reordered );
						set.save();
					}
					break;
				case MAKE_CURRENT:
					// Uses the collection parameter directly, whatever targetcurrent says; a
					// missing or unknown title only sets an error message.
					if( title != null ) {
						CIdCollection cur = set.getCollection( title );
						if( cur != null ) {
							set.setCurrent( cur.getModifiableVersion() );
							set.save();
						}
						else {
							errormessage = new StringBuilder( "\"" + title + "\" does not refer to a known collection." );
						}
					}
					else {
						errormessage = new StringBuilder( "No collection could be made current because no collection title was specified." );
					}
					break;
				case DELETE:
					// Removes the collection by the target's title, so it acts on the current
					// collection unless targetcurrent=false named another one.
					set.removeCollection( this.current.getTitle() );
					set.save();
					break;
				case SAVE_COPY:
					String newtitle = SimpleProperties.loadString( url, FM_COLLECTOR_NEW_TITLE, null );
					// The copy needs a new title that differs from the target's own; a title
					// already in use is refused unless overwrite is true.
					if( newtitle != null ) { // user must specify a new title when saving a copy
						String cTitle = this.current.getTitle();
						if( !cTitle.equals( newtitle ) ) { // is the new title the same one as we already have?
							CIdCollection existing = set.getCollection( newtitle );
							if( existing == null || overwrite ) {
								IdCollection save = this.current.getCopy();
								save.setTitle( newtitle );
								set.saveCollection( save );
								set.setCurrent( save );
								set.save();
							}
							else {
								errormessage = new StringBuilder( "There is already a collection entitled '" + newtitle + "'.  Please delete that collection before re-using its title, or choose a different title." );
							}
						}
						else {
							errormessage = new StringBuilder( "The title for the new copy, '" + newtitle + "', is the same as the title of the original." );
						}
					}
					else {
						errormessage = new StringBuilder( "No title was specified for the new copy of this collection." );
					}
					break;
				case SAVE:
					String cTitle = this.current.getTitle();
					// newtitle defaults to the target's title, so a save without a new title keeps
					// the name and always passes the first test.
					newtitle = SimpleProperties.loadString( url, FM_COLLECTOR_NEW_TITLE, cTitle );
					if( cTitle.equals( newtitle ) || set.getCollection( newtitle ) == null || overwrite ) {
						IdCollection saveState = this.current.getModifiableVersion();

						// apply the submitted member order
						String memberIdsSpec = SimpleProperties.loadString( url, FM_COLLECTOR_MEMBER_IDS, null );
						if( memberIdsSpec != null ) {
							saveState.setTractionIds( context.getRapidSelector().parseTractionIds( memberIdsSpec ).stream()
								.filter( context.getSecurityManager()::checkReadQ )
								.collect( Collectors.toCollection( LinkedHashSet::new ) )
							);
						}

						// replaceCollection receives the old target together with the new state,
						// and only then is the new title applied to saveState.
						set.replaceCollection( this.current, saveState );
						saveState.setTitle( newtitle );
						set.setCurrent( saveState );
						set.save();
					}
					else {
						errormessage = new StringBuilder( "There is already a collection entitled '" + newtitle + "'.  Please delete that collection before re-using its title, or choose a different title." );
					}
					break;
				case CLEAR:
					IdCollection save = this.current.getModifiableVersion();
					// Empties the membership but keeps the collection and its title.
					save.setTractionIds( ImmutableList.of() );
					set.saveCollection( save );
					set.setCurrent( save );
					set.save();
					break;
				case VIEW:
					String idlist = getIDList( " " );
					if( StringUtils.isNotBlank( idlist ) ) {
						// The IDs are joined by spaces behind a leading slash and returned as the
						// rapid selector expression; an empty or blank list gives an error
						// instead.
						this.cachedRS = "/" + idlist;
					}
					else {
						errormessage = new StringBuilder( "The collection \"" + this.current.getTitle() + "\" has no entries in it to be viewed." );
					}
					break;
				case ADD_IDS:
					Set<? extends TractionId> addids;
					// Source order: the addids parameter, else the URL's current item, else its
					// current entry, else the selected-ID parameter.
					String addspec = SimpleProperties.loadString( url, FM_COLLECTOR_ADD_IDS, null );
					if( addspec != null ) {
						addids = context.getRapidSelector().parseTractionIds( addspec );
					}
					else {
						TractionId add = url.getCurrentItem();
						if( add == null ) {
							add = url.getCurrentEntry();
						}
						if( add != null ) {
							addids = ImmutableSet.of( add );
						}
						else {
							addids = context.getRapidSelector().parseTractionIds( SimpleProperties.loadString( url, FM_COLLECTOR_SELECTED_IDS ) );
						}
					}
					IdCollection addTo = this.current.getModifiableVersion();
					CollectorFormParser.addIDs( addids, addTo, context );
					set.saveCollection( addTo );
					set.setCurrent( addTo );
					set.save();
					break;
				case REMOVE_IDS:
					IdCollection removeFrom = this.current.getModifiableVersion();
					// Removes whatever the selected-ID string parses to.
					removeFrom.removeTractionIds( context.getRapidSelector().parseTractionIds( this.idsStr ) );
					set.saveCollection( removeFrom );
					set.setCurrent( removeFrom );
					set.save();
					break;
				case JOURNAL_ACTION:
					String journalActionID = SimpleProperties.loadString( url, FM_COLLECTOR_JOURNAL_ACTION_ID, null );
					if( journalActionID != null ) {
						Journal journal = context.getJournal();
						CustomLabelAction journalAction = journal.getJournalProperties().getCustomLabelActionSet( context ).findCustomLabelAction( journalActionID );
						CJournalRequest jreq = context.getDefaultJournalRequest();

						if( journalAction != null ) {

							Set<? extends TractionId> ids = null;
							// Runs the action on the parsed selected IDs when selectiononly is
							// true, otherwise on every member of the target collection.
							if( this.selectionOnly ) {
								ids = context.getRapidSelector().parseTractionIds( this.idsStr );
							}
							else {
								ids = this.current.getTractionIds();
							}

							if( !ids.isEmpty() ) {
								for( TractionId id : ids ) {
									// Each ID is handled alone; a failure adds "id:  message" to
									// the error, separated from earlier ones by <br>, and the loop
									// goes on with the next ID.
									try {
										Entry e = journal.getEntry( id, jreq );
										Item i = e.getItem( id );
										journalAction.execute( e, i );
									} catch( Exception e ) {
										String curError = id.toString() + ":  " + e.getMessage();
										if( errormessage == null ) {
											errormessage = new StringBuilder( curError );
										}
										else {
											errormessage.append( "<br>" ).append( curError );
										}
									}
								}
							}
						}
						else {
							errormessage = new StringBuilder( "No action could be found with the Unique ID '" + journalActionID + "'." );
						}
					}
					else {
						errormessage = new StringBuilder( "No journal action ID was specified." );
					}
					break;
				case STANDARD_ACTION:
					String standardActionName = SimpleProperties.loadString( url, FM_COLLECTOR_STANDARD_ACTION_NAME, null );
					Debug.formparser.println( "[CollectorFormParser] Requested standard action ", standardActionName );
					if( standardActionName != null ) {
						// The handler is looked up by the action name from the server's view
						// factory and executed straight away; a ViewCompleteException it throws
						// passes through the outer catch.
						ViewActionHandler actionHandler = ServerConfiguration.getInstance().getViewFactory().getViewActionHandler( context, standardActionName );
						Debug.formparser.println( "[CollectorFormParser] Executing action ", actionHandler.getActionName() );
						actionHandler.execute();
					}
					else {
						errormessage = new StringBuilder( "There was no action specified." );
					}
					break;
				case ADD_URL_ENTRIES:
					String entriesurl = SimpleProperties.loadString( url, FM_COLLECTOR_ENTRIES_URL, null );
					if( entriesurl != null ) {

						// The given URL is turned into a TractionUrl so that its IDs can be taken
						// from its rapid selector expression, or from the expression found in the
						// URL string, or, if neither yields IDs, from its entries.
						TractionUrl dropped = context.getSdkFactory().createUrl( entriesurl );
						addids = null;

						String rsexp = dropped.getFormParser().getRapidSelectorExpr();
						if( rsexp == null ) {
							rsexp = UrlUtil.getRsFromUrl( entriesurl );
						}

						if( rsexp != null ) {
							RapidSelector rs = context.getRapidSelector();
							addids = rs.extractTractionIds( rsexp, dropped );
						}

						if( CollectionsUtil.isNullOrEmpty( addids ) ) {
							addids = dropped.getEntries();
						}

						addTo = this.current.getModifiableVersion();
						CollectorFormParser.addIDs( addids, addTo, context );
						set.saveCollection( addTo );
						set.setCurrent( addTo );
						set.save();
					}
					else {
						errormessage = new StringBuilder( "There was no URL specified." );
					}
					break;
				case SORT:
					// Sort collection
					String order = SimpleProperties.loadString( url, FM_COLLECTOR_SORT_ORDER );
					String direction = SimpleProperties.loadString( url, FM_COLLECTOR_SORT_DIRECTION );
					Comparator<TractionId> sorter;
					if ( "title".equals( order ) ) {
						sorter = TractionIdSort.createEntryTitleComparator( context, "descending".equals( direction ) );
					} else {
						sorter = TractionIdSort.createEntryCreationDateComparator( context, !"ascending".equals( direction ) );
					}
					IdCollection sortTarget = this.current.getModifiableVersion();
					sortTarget.sort( sorter );
					set.saveCollection( sortTarget );
					set.setCurrent( sortTarget );
					set.save();
					break;
				default:
					Debug.formparser.println( "[CollectorFormParser] Nothing to do for this action." );
					errormessage = new StringBuilder( "\"" + action + "\" does not refer to a valid collector action." );
					break;
			}
		} catch( ViewCompleteException vce ) {
			// Rethrown so that finishing the view is not turned into an error message.
			throw vce;
		} catch( TractionRuntimeException tre ) {
			// The message is used when present, otherwise the exception's toString.
			errormessage = new StringBuilder( tre.getMessage() != null ? tre.getMessage() : tre.toString() );
		} catch( Exception e ) {
			e.printStackTrace( Debug.formparser );
			errormessage = new StringBuilder( e.getMessage() != null ? e.getMessage() : e.toString() );
		}
		if( errormessage != null ) {
			// Only a failing action writes collectionerror, so a successful action leaves the new
			// URL without it.
			SimpleProperties.saveString( newurl, FM_COLLECTOR_ERROR, errormessage.toString() );
		}

		Debug.formparser.println( "[CollectorFormParser] Error: ", errormessage );
		Debug.formparser.println( "[CollectorFormParser] New URL: ", newurl );
		Debug.formparser.println( "[CollectorFormParser] RS: ", this.cachedRS );

		// The new URL, carrying any error, is installed whether or not the action succeeded.
		context.setUrl( newurl );

		return this.cachedRS;
	}


	@Override
	public String getEntriesSelected() {
		// Returns the raw selected-ID string when selectiononly was true, otherwise the target's
		// IDs joined by commas.
		return this.selectionOnly ? this.idsStr : getIDList( "," );
	}

	@Override
	public String getEntriesDisplayed() {
		return getEntriesSelected();
	}

	@Override
	public String getViewAction() {
		// Defers to the parent only when the request has a "go.x" property; otherwise there is no
		// view action.
		return getRequestData().hasProperty( "go.x" ) ? super.getViewAction() : null;
	}

	public String getIDList( String divider ) {
		// Gives an empty string when no target collection has been set, as before executeAction
		// runs.
		return this.current == null ? "" : StringUtil.join( this.current.getTractionIds(), divider );
	}

}
