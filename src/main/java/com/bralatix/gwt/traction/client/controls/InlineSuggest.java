/*
 * Shows a suggestion popup while the user types in an editor and writes the chosen suggestion back
 * into the text. Key events arrive through the editor's key handler: key-up re-reads the text,
 * asks the matcher for the fragment being edited and sends it to the mention oracle, whose answer
 * fills the popup, while key-down lets the arrow keys, Enter, Tab and Escape drive the popup.
 * currentText and currentFragment remember the last lookup, so unchanged input sends no new
 * request. unload detaches the key handler from the editor.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.HasKeyDownHandlers;
import com.google.gwt.event.dom.client.HasKeyUpHandlers;
import com.google.gwt.event.dom.client.KeyCodeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.SuggestBox.SuggestionCallback;
import com.google.gwt.user.client.ui.SuggestOracle.Callback;
import com.google.gwt.user.client.ui.SuggestOracle.Request;
import com.google.gwt.user.client.ui.SuggestOracle.Response;
import com.google.gwt.user.client.ui.SuggestOracle.Suggestion;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.ValueBoxBase;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.controls.HasTextEditing.KeyEvent;
import com.bralatix.gwt.traction.client.controls.HasTextEditing.KeyHandler;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBox.ActivityHandler;
import com.bralatix.gwt.traction.client.controls.TractionSuggestBox.TractionSuggestionDisplay;
import com.bralatix.gwt.traction.client.controls.TractionSuggestOracle.OracleOptions;

import java.util.Collection;

/**
 * Provides inline suggestions for keyboard input into a supported editor
 */
public class InlineSuggest
{
	public static interface InlineTextMatcher
	{

		/**
		 * Gets the text fragment to be completed that should be passed to the oracle.
		 *
		 * @return The fragment to match, or null to not suggest.
		 */
		String getMatchingFragment(HasTextEditing editor);

		/**
		 * Called with the accepted suggestion's replacement string; after it returns, the popup is
		 * hidden and the cached fragment is cleared.
		 */
		void replaceFragment(HasTextEditing editor, String replace);
	}

	private final HasTextEditing editor;
	private final InlineTextMatcher matcher;
	private final InlineSuggestionDisplay display;
	/**
	 * Only handed to display.showSuggestions, which requires a SuggestBox argument; it is never
	 * placed in a panel here.
	 */
	private final SuggestBox dummy = new SuggestBox();
	private final InlineMentionOracle oracle;

	/** Optimization to cull redundant refreshes */
	private String currentText = null;
	/**
	 * Last fragment sent to the oracle; set back to null after a suggestion is accepted, so the
	 * same fragment can be looked up again.
	 */
	private String currentFragment = null;

	public InlineSuggest(TextArea textarea, InlineTextMatcher matcher)
	{
		// The TextArea is wrapped in StdEditingAdapter, which also turns off browser autocomplete
		// on it.
		this(new StdEditingAdapter<TextArea>(textarea), matcher);
	}

	public InlineSuggest(HasTextEditing editor, InlineTextMatcher matcher)
	{
		this.editor = editor;
		this.matcher = matcher;
		this.display = InlineSuggestionDisplay.createInstance(editor);
		this.oracle = new InlineMentionOracle();

		// The oracle reaches the header and footer panels and hide requests through
		// InlineSuggestControl, so setup has to run after the display is created.
		this.oracle.setup(new InlineSuggestControl(), new OracleOptions());

		// keyHandler is set by a field initializer, so it is already non-null when the constructor
		// body runs.
		editor.setKeyHandler(keyHandler);
	}

	public void unload()
	{
		editor.setKeyHandler(null);
	}

	protected void refreshSuggestions()
	{
		String text = editor.getText();

		// Key-ups that leave the text unchanged, such as arrow keys, stop here.
		if (text.equals(currentText))
		{
			return;
		}

		// Stored before the fragment check, so the next key-up with the same text returns early
		// even if this call sends no request.
		this.currentText = text;

		String fragment = matcher.getMatchingFragment(editor);

		// A repeated non-null fragment sends nothing, while a null fragment always falls through
		// and hides the popup.
		if (fragment != null && (fragment.equals(currentFragment)))
		{
			return;
		}

		currentFragment = fragment;

		if (fragment == null)
		{
			display.hideSuggestions();
			return;
		}

		// The result limit comes from the oracle's options; the answer arrives in
		// refreshSuggestionsCallback, which shows it.
		oracle.requestSuggestions(
				new Request(fragment, oracle.options.getResultLimit()),
				refreshSuggestionsCallback
		);
	}

	protected void acceptSuggestion(Suggestion suggestion)
	{
		matcher.replaceFragment(editor, suggestion.getReplacementString());
		// Clearing the fragment lets the next key-up query again, even if the fragment after the
		// replacement equals the old one.
		currentFragment = null;
		display.hideSuggestions();
	}

	protected void showSuggestions(Collection<? extends Suggestion> suggestions)
	{
		// Display strings are rendered as HTML, and auto-select is off to match the settings in
		// createInstance, so no entry is highlighted at first.
		boolean isDisplayStringHTML = true;
		boolean isAutoSelectEnabled = false;

		display.showSuggestions(
				dummy,
				suggestions,
				isDisplayStringHTML,
				isAutoSelectEnabled,
				selectSuggestionCallback
		);
	}

	private final Callback refreshSuggestionsCallback = new Callback()
	{
		@Override
		public void onSuggestionsReady(Request request, Response response)
		{
			showSuggestions(response.getSuggestions());
		}
	};

	private final SuggestionCallback selectSuggestionCallback = new SuggestionCallback()
	{
		@Override
		public final void onSuggestionSelected(Suggestion suggestion)
		{
			acceptSuggestion(suggestion);
		}
	};

	private final KeyHandler keyHandler = new KeyHandler()
	{
		@Override
		public final void onKeyDown(KeyEvent event)
		{
			InlineSuggest.this.handleKeyDown(event);
		}

		@Override
		public final void onKeyUp(KeyEvent event)
		{
			InlineSuggest.this.handleKeyUp(event);
		}
	};

	private final void handleKeyDown(KeyEvent event)
	{
		switch (event.getKeyCode())
		{
		// Enter and Tab accept the highlighted entry and stop the event, so no newline is typed
		// and focus does not move; with nothing highlighted, the popup closes and the key goes
		// through.
		case KeyCodes.KEY_ENTER:
		case KeyCodes.KEY_TAB:
			Suggestion suggestion = display.getCurrentSelection();
			if (suggestion == null)
			{
				display.hideSuggestions();
				break;
			}
			acceptSuggestion(suggestion);
			event.stop();
			break;
		case KeyCodes.KEY_ESCAPE:
			display.hideSuggestions();
			break;
        // The arrow keys move the highlight, and are stopped, only while the list is visible;
        // otherwise they move the caret as usual.
        case KeyCodes.KEY_DOWN:
        	if (display.isSuggestionListShowing())
        	{
                display.moveSelectionDown();
                event.stop();
        	}
          break;
        case KeyCodes.KEY_UP:
        	if (display.isSuggestionListShowing())
        	{
        		display.moveSelectionUp();
        		event.stop();
        	}
          break;
		}
	}

	private final void handleKeyUp(KeyEvent event)
	{
		// Shortcuts held with Meta, Alt or Control trigger no lookup; Shift alone still refreshes.
		if (event.hasMetaModifier() || event.hasAltModifier() || event.hasControlModifier())
		{
			return;
		}

		refreshSuggestions();
	}

	/**
	 * Gives the oracle access to this popup: header and footer panels come from the display, hide
	 * requests close it, and the error and on/off callbacks do nothing. It serves as its own
	 * ActivityHandler.
	 */
	private final class InlineSuggestControl implements TractionSuggestControl<User>, ActivityHandler
	{
		@Override
		public FlowPanel getDisplayHeader()
		{
			return display.header;
		}

		@Override
		public FlowPanel getDisplayFooter()
		{
			return display.footer;
		}

		@Override
		public void hideSuggestionList()
		{
			display.hideSuggestions();
		}

		@Override
		public void onSuggestError()
		{
		}

		@Override
		public void onSuggestOff()
		{
		}

		@Override
		public void onSuggestOn()
		{
		}

		@Override
		public ActivityHandler getActivityHandler()
		{
			return this;
		}
	}

	private static class InlineSuggestionDisplay extends TractionSuggestionDisplay
	{
		public static final InlineSuggestionDisplay createInstance(HasTextEditing editor)
		{
			// Anchored to the widget the editor names, with no automatic first-result selection
			// for either normal or empty queries, so nothing is highlighted until the user moves
			// into the list.
			InlineSuggestionDisplay display = new InlineSuggestionDisplay();
			display.setPositionRelativeTo(editor.getShowRelativeTo());
			display.setAutoSelectFirstResult(false);
			display.setAutoSelectFirstResultForEmptyQuery(false);
			display.setPopupStyleName("gwt-SuggestBoxPopup search-popup-users search-popup-inline-mentions");
			return display;
		}
	}

	/**
	 * Adapts a text widget with key handlers to HasTextEditing
	 */
	public static abstract class EditingAdapter<T extends HasText & HasKeyDownHandlers & HasKeyUpHandlers> implements HasTextEditing
	{
		protected T base;

		/**
		 * Registrations from the last setKeyHandler call; they are removed before new handlers are
		 * added, so repeated calls replace listeners rather than stacking them.
		 */
		protected HandlerRegistration keyDownRegistration;
		protected HandlerRegistration keyUpRegistration;

		public EditingAdapter(T base)
		{
			this.base = base;
		}

		@Override
		public String getText()
		{
			return base.getText();
		}

		@Override
		public void setText(String text)
		{
			base.setText(text);
		}

		@Override
		public void setKeyHandler(final KeyHandler handler)
		{
			if (keyDownRegistration != null)
			{
				keyDownRegistration.removeHandler();
			}

			if (keyUpRegistration != null)
			{
				keyUpRegistration.removeHandler();
			}

			// Passing null only removes the old listeners, which is how unload detaches.
			if (handler != null)
			{
				keyDownRegistration = base.addKeyDownHandler(new KeyDownHandler()
				{
					@Override
					public void onKeyDown(KeyDownEvent event)
					{
						handler.onKeyDown(wrap(event));
					}
				});

				keyUpRegistration = base.addKeyUpHandler(new KeyUpHandler()
				{
					@Override
					public void onKeyUp(KeyUpEvent event)
					{
						handler.onKeyUp(wrap(event));
					}
				});
			}
		}

		/**
		 * stop both cancels the browser default, such as the newline for Enter, and keeps the
		 * event from bubbling further.
		 */
		private KeyEvent wrap(final KeyCodeEvent<?> event)
		{
			return new KeyEvent()
			{
				@Override
				public int getKeyCode()
				{
					// The native browser key code, compared against the KeyCodes constants in
					// handleKeyDown.
					return event.getNativeKeyCode();
				}

				@Override
				public void stop()
				{
					event.preventDefault();
					event.stopPropagation();
				}

				@Override
				public boolean hasMetaModifier()
				{
					return event.isMetaKeyDown();
				}

				@Override
				public boolean hasShiftModifier()
				{
					return event.isShiftKeyDown();
				}

				@Override
				public boolean hasAltModifier()
				{
					return event.isAltKeyDown();
				}

				@Override
				public boolean hasControlModifier()
				{
					return event.isControlKeyDown();
				}
			};
		}
	}

	/**
	 * Adapter for standard GWT value boxes (textarea / input).
	 */
	public static class StdEditingAdapter<T extends ValueBoxBase<String>>
			extends EditingAdapter<T>
	{
		public StdEditingAdapter(T base)
		{
			super(base);

			// Browser autocomplete and autocorrect are turned off on the element so they do not
			// compete with the inline popup.
			Element input = base.getElement();

			// <input type=text autocomplete="off" autocorrect="off">
			input.setAttribute("autocomplete", "off");
			input.setAttribute("autocorrect", "off");
		}

		@Override
		public int getCursorPos()
		{
			return base.getCursorPos();
		}


		@Override
		public void setCursorPos(int pos)
		{
			base.setCursorPos(pos);
		}

		@Override
		public UIObject getShowRelativeTo()
		{
			// The popup is positioned relative to the wrapped widget itself.
			return base;
		}
	}
}
