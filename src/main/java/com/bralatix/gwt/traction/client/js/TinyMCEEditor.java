package com.bralatix.gwt.traction.client.js;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.DOM;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.controls.HasTextEditing;
import com.bralatix.gwt.traction.client.controls.InlineMentionMatcher;
import com.bralatix.gwt.traction.client.util.Geometry;

/**
 * TinyMCEEditor wraps access to one of the TinyMCE instances.
 */
public class TinyMCEEditor extends JavaScriptObject {
  
  /**
   * Receives post-render callbacks for every editor; only one handler is kept at a time.
   */
  private static Handler handler_;
  
  /**
   * Handlers for certain events from the editors.
   */
  public interface Handler {
    /**
     * Called once an editor has finished rendering, after the inline mention matcher is attached.
     */
    public void onPostRender(String editorId);
  }
  
  /**
   * Constructs the JavaScript that works with the TinyMCE editor
   */
  private static boolean setup_ = false;
  /**
   * Runs the global TinyMCE init at most once per page, so repeated editor creation does not
   * register the key listeners and menu button twice.
   */
  public static final void setupJavascript() {
    if (!setup_) {
      setupJavascript_();
      setup_ = true;
    }
  }
  /**
   * Initializes every textarea on the page and routes key events and post-render back into Java
   * through the static handlers below.
   */
  private final static native void setupJavascript_() /*-{
   
   var templates = [
   {title: 'Code (Plain Text)', description: 'Code - Plain', classes: 'code-block-nohighlight', content: '<pre class="code-block code-block-nohighlight">Code</pre>'},
   {title: 'Code (Text)', description: 'Code - Text', classes: 'code-block-text', content: '<pre class="code-block code-block-auto">Code</pre>'},
   {title: 'Code (JavaScript)', description: 'Code - JavaScript', classes: 'code-block-javascript', content: '<pre class="code-block code-block-javascript">Code</pre>'},
   {title: 'Code (HTML)', description: 'Code - HTML', classes: 'code-block-html', content: '<pre class="code-block code-block-html">Code</pre>'},
   {title: 'Code (CSS)', description: 'Code - CSS', classes: 'code-block-css', content: '<pre class="code-block code-block-css">Code</pre>'},
   {title: 'Code (Traction)', description: 'Code - Traction', classes: 'code-block', content: '<pre class="code-block code-block-traction">Code</pre>'}
  ];
  
  $wnd.tinymce.init({
    selector: "textarea",
    // Allow direct loading of files.
    relative_urls: false,
    plugins: "autoresize lists link code image table tabfocus traction code-templates codemirror",
    // Buttons.
    toolbar1: "blocks | bold italic underline | forecolor backcolor link image | insertdatetime | usearchives usersearch",
    toolbar2: "subscript superscript | bullist numlist | alignleft aligncenter alignright | code code-templates | table",
    image_dimensions: false,
    image_description: false,
    
    setup : function(editor) {

	editor.on('OnKeyUp', function(event) {
    	  @com.bralatix.gwt.traction.client.js.TinyMCEEditor::handleOnKey(Ljava/lang/String;Lcom/bralatix/gwt/traction/client/js/JsKeyEvent;Lcom/google/gwt/dom/client/Element;I)(editor.id, event, editor.selection.getNode(), editor.selection.getRng().endOffset);
    	 });
	editor.on('OnKeyDown', function(event) {
    	  @com.bralatix.gwt.traction.client.js.TinyMCEEditor::handleOnKey(Ljava/lang/String;Lcom/bralatix/gwt/traction/client/js/JsKeyEvent;Lcom/google/gwt/dom/client/Element;I)(editor.id, event, editor.selection.getNode(), editor.selection.getRng().endOffset);
    	 });

  	// Configure syntax highlighting.
        editor.addButton('code-templates', {
           type: 'menubutton',
          text: 'Code Examples',
	  menu: templates.map(function(item) {
	    return {
	      text: item.title, 
	      onclick: function() { 
	        editor.insertContent(item.content); 
	      }
	    };
	  })
	});

	// Use <code> instead of <pre> for inline code blocks.
	// access+c is Alt+Shift+C (Ctrl+Alt+C on Mac), leaving Ctrl+C to copy and AltGr+C to type.
        editor.addShortcut('access+c', 'Code', function() {
          var node = editor.selection.getNode();
          if (node.nodeName == "CODE") {
            editor.formatter.toggle("code");
          } else {
            editor.formatter.toggle("codeblock");
          }
        });
    },
 
    autoresize_bottom_margin: 20,
    autoresize_min_height: 40,
    
    tabfocus_elements :"anker__draft-body",

    // Configure which file/image types should be allowed.    
    file_browser_callback_types: {
      file: "archive file is:document image is:photo -is:deleted -is:reverted",
      image: "archive is:photo -is:deleted -is:reverted"
    },
    
    // Recognize code blocks in pasted plain text
    paste_preprocess: function(plugin, args) {
      if (args.contentType == 'text') {
        var content = args.content
        if (content.indexOf('```') == 0) {


        	var brushes = ['generic', 'actionscript3', 'actionscript', 'as3', 'shell', 'sh', 'bash', 'c', 'csharp', 'cs', 'c#', 'delphi', 'pascal', 'objc', 'objective-c', 'f#', 'fs', 'fsharp', 'go', 'java', 'java/j2ee/jee', 'jee', 'java/groovy', 'groovy', 'js', 'javascript', 'coffeescript', 'coffee', 'js-extras', 'less', 'lua', 'matlab', 'm', 'nsis', 'perl', 'pl', 'xml', 'xhtml', 'xslt', 'html', 'ocaml', 'ml', 'openfoam', 'foam', 'php', 'insource', 'python', 'py', 'ruby', 'rails', 'ror', 'rb', 'scala', 'scm', 'schema', 'sql', 'sass', 'scss', 'tcl', 'vb', 'vbnet', 'vba', 'css'];

            // Content that already carries the codemirror plugins line is left as is.
		var plugins = 'plugins: "lineNumbers property smartTabs trailingBackticks breakHackAdvanced';
		if (content.indexOf(plugins + '"') == 0) {
			// content is already formatted for codemirror, leave as is
			return content;
		} else {
			content = content.substring(3);
			if (content.indexOf('\n') == 0) {
			  // found ``` with no brush indicated, use generic
			  plugins = plugins + ' brush: \'generic\', gutter: false';
			} else {
			  // check for a few brush options then just default to auto
			  var lines = content.split(/(\r|\n|\r\n)/g);
			  var brush = lines[0];					
			  if (content.indexOf('\n') < 0 || brushes.indexOf(brush) < 0) {
			    brush = 'auto';   
			    plugins = plugins + ' brush: \'' + brush + '\', gutter: false';
			  } else {
			    // found brush on first line
			    plugins = plugins + ' brush: \'' + brush + '\', gutter: true';
			  }
			}
		}
		
		args.content = plugins + '">>>\n' + content;
        }
      }
    },

    // Callback that minimizes the risk of an editor not having gone up, which messes up
    // all the subsequent calls.
    init_instance_callback: function(inst) {
    	@com.bralatix.gwt.traction.client.js.TinyMCEEditor::handleOnPostRender(Ljava/lang/String;)(inst.id);
    }
}) 
  }-*/;
  
  /**
   * Call into java to handle a keypress event.
   * @param editorId
   * @param event
   * @param focusNode
   * @param focusOffset
   */
  private static final void handleOnKey(String editorId, JsKeyEvent event,
                                        Element focusNode, int focusOffset) {
    // Both lookups go through the registry, so the handler and the editing object belong to the
    // same per-editor instance.
    HasTextEditing.KeyHandler handler = asTextEditing(editorId).handler;
    TinyMCETextEditing editing = asTextEditing(editorId);
    
    // Focus is recorded before dispatch so the key handler sees the node and offset at the moment
    // of this event.
    editing.updateFocus(focusNode, focusOffset);

    // Both keyup and keydown reach this method; any other event type is ignored after the focus
    // update.
    switch (event.getType()) {
      case "keyup":
        if (handler != null) {
          handler.onKeyUp(event);
        }
        break;
      case "keydown":
        // Update the position of the inlineSuggest.
        TinyMCEEditor editor = getTinyMCEInstance(editorId);
        // Repositioning is done only when a range is selected; a collapsed caret keeps the last
        // position.
        if (editor.hasSelection()) {
          // Selection rectangles are relative to the editor iframe, so the iframe page offset is
          // added to get page coordinates.
          int top = (int) editor.getSelectionTop();
          int left = (int) editor.getSelectionLeft();
          Element iframe = DOM.getElementById(editorId + "_ifr");
          // The offsets place the suggest box 20px below and 5px left of the selected node; for
          // example a node at top 100 in an iframe at y 300 gives 420.
          top += Geometry.getY(iframe) + 20;
          left += Geometry.getX(iframe) - 5;
          editing.updatePosition(top, left);
        }
        
        // Call through to the javascript even, letting this pass through to the editor if it's
        // not explicitly consumed.
        if (handler != null) {
          handler.onKeyDown(event);
        }
        break;
    }
  }
  
  /**
   * True only when the selection spans content, not a bare caret.
   */
  private native boolean hasSelection() /*-{
    return !this.selection.isCollapsed();
  }-*/;
  
  private native double getSelectionTop() /*-{
    return this.selection.getNode().getBoundingClientRect().top;
  }-*/;
  
  private native double getSelectionLeft() /*-{
    return this.selection.getNode().getBoundingClientRect().left;
  }-*/;
  
  /**
   * Returns to deal with one of the editors as a TextEditing.
   */
  public static final TinyMCETextEditing asTextEditing(String editorId) {
    // Creates and registers the editing object on first use, so this never returns null.
    return TinyMCETextEditing.get(editorId);
  }
  
  /**
   * Sets the post render handler.
   */
  public static final void setHandler(Handler handler) {
    // Replaces any earlier handler; passing null turns post-render notification off.
    handler_ = handler;
  }
  
  /**
   * Creates a new TinyMCEditor instance from the textarea
   * 
   * @param textAreaId
   * @param editorId
   */
  public static final void createTinyMCEInstance(final String textAreaId,
                                                 final String editorId,
                                                 boolean focused,
                                                 final Options options) {
    // The global init has to run before any instance is created, since it sets the shared config.
    setupJavascript();
    // A null Options reaches the native code as null, and then only the default options are used.
    createTinyMCEInstance_(textAreaId, editorId, focused, options != null ? options.getJavaScriptObject() : null);
  }
  
  
  /**
   * Hooks post-render through the editor manager when window.tinymce exists; nothing in this class
   * calls it.
   */
  private final static native void setupHandler() /*-{
    console.log('setting up handler');
    if (window.tinymce) {
      $wnd.tinymce.onAddEditor.add(function(tinymce, editor) {
          console.log('on add editor: ' + editor.id);
          editor.onPostRender.add(function(ed, cm) {
                  
                  console.log('on gwt post render: ' + ed.id + ' ed: ' + ed + ' cm: ' + cm);
                  @com.bralatix.gwt.traction.client.js.TinyMCEEditor::handleOnPostRender(Ljava/lang/String;)(ed.id);
            });
          });
    }
  }-*/;
  
  /**
   * The boolean is passed in as focused but used here as forceAutosave. Caller options are copied
   * over the defaults, so they override the newline settings and a forceAutosave setup function.
   * An unknown id gets a new rendered Editor; a known id is re-added through mceAddEditor on the
   * textarea.
   */
  private final static native void createTinyMCEInstance_(String textAreaId,
                                                          String id,
                                                          boolean forceAutosave,
                                                          JavaScriptObject options) /*-{
    var editor = $wnd.tinymce.getInstanceById(id);
    // Create default options here.                                                            
    var tmpopt = {
      force_p_newlines: true,
      force_br_newlines: false,
      forced_root_block: 'p',
    };
    if (forceAutosave) {
      tmpopt.setup = function(ed) {
        console.log("tinymce.init.setup");
        tmpopt.autosave_ask_before_unload = false;
        ed.on('init', function() {
	      console.log('init on setup 2');
	      if (ed && ed.plugins && ed.plugins.autosave && ed.plugins.autosave.onInit) {
		ed.plugins.autosave.hasDraft = function(){return false}
	        ed.plugins.autosave.onInit();
	      }
        });
        ed.on('change',function(e) {
          if (ed && ed.plugins && ed.plugins.autosave && ed.plugins.autosave.storeDraft) {
            ed.plugins.autosave.storeDraft();
          }
        });
      };
    }
    
    // Include the incoming options (e.g. callbacks).
    if (options) {
      for (key in options) {
        tmpopt[key] = options[key];
      }
    }
    console.log("before forceAutosave: " + forceAutosave + " setup: " + tmpopt.setup);
    if (!editor) {                                   
      var tinyMCEInstance = new $wnd.tinymce.Editor(id,tmpopt, $wnd.tinymce.EditorManager);
      tinyMCEInstance.render(tmpopt);
    } else {
      editor = $wnd.tinymce.execCommand('mceAddEditor', true, textAreaId, tmpopt);
    }
  }-*/;
  
  /**
   * Returns whatever tinymce.get gives for the id, which may be null when no such editor exists.
   */
  public final static native TinyMCEEditor getTinyMCEInstance(String id) /*-{
    return $wnd.tinymce.get(id);
  }-*/;
  
  protected TinyMCEEditor() {
  }

  public final native String getContent() /*-{
    return this.getContent();
  }-*/;
  
  public final native String getId() /*-{
    return this.id;
  }-*/;

  
 /**
  * Unregisters the editing object first, which also removes its positioner label, then removes the
  * TinyMCE editor itself.
  */
 public final void remove() {
   TinyMCETextEditing.remove(getId());
   remove_();
 }
  
  public final native void remove_() /*-{
    this.remove();
  }-*/;
  
  /**
   * Removes suggestion UI before saving, so suggestion markup is not written back to the textarea.
   */
  private final static native void cleanUpAndSave(String id, boolean isFullScreen) /*-{
  
    var editor = $wnd.tinymce.getInstanceById(id);
    
    if (editor.suggestInstance) {
      var suggestInstance = editor.suggestInstance;
      suggestInstance.dontShowSuggestion();
      
      if (suggestInstance.allowExit()) {
        suggestInstance.removePopup();
      } else {  // Multi-user Suggestion: if a suggestion is still present, don't remove div (the user may need the suggestion).
        var el = editor.dom.doc.getElementById('__mceTestSpan');
        if (el != null) {
          editor.dom.setOuterHTML(el, el.innerHTML, editor.getDoc());
        }
      }
    }
    
    // An empty editor isn't saved.
    if (editor.getContent() != '<p><br data-mce-bogus="1" /></p>') {
      editor.save();
    }
    
    if (isFullScreen) {  
      editor.controlManager.get('fullscreen').setActive(false);
      editor.execCommand('mceFullScreen');
    }
    
  }-*/;
  
  private final static native String getTextAreaValue(String textAreaId) /*-{
    return $wnd.jQuery('#' + textAreaId).html();
  }-*/;
  
  
  /**
   * In suggest mode the content goes through the suggest instance and is then cleaned, so wrapper
   * markup is not sent on.
   */
  public final native void setContent(String authorHtml, boolean suggestMode)
  /*-{
    if (suggestMode) {
      this.suggestInstance.setContent(authorHtml);
    
      // Avoid passing suggeston wrapper HTML all the way back up to the server.
      this.plugins.traction.cleanUpContent(this);
    } else {
      this.setContent(authorHtml);
    }
  }-*/;
    
  public final native String getExternalImageUrls() /*-{
    return this.plugins.traction.getExternalImageURLs();
  }-*/;

  public final native void insertImage(String id, String mimetype,
      int width, int height) /*-{
    var options = {};
    options.width = width;
    options.height = height;
    options.id = id;
    options.type = mimetype;
    
    this.plugins.traction.insertTractionImage(options);
  }-*/;
  
  public final native void focus() /*-{
    this.focus();
  }-*/;
  
  private final static void handleOnPostRender(String tinyMceEditorId) {
    // The mention matcher is attached unless the richtext_suggest option is explicitly false.
    if (Options.get().getBoolean("richtext_suggest", true)) {
      TinyMCETextEditing editing = asTextEditing(tinyMceEditorId);
      editing.setInlineMatcher(new InlineMentionMatcher());
    }
    
    if (handler_ != null) {
      handler_.onPostRender(tinyMceEditorId);
    }
  }
  
  public final static boolean isOpen() {
    return isOpenInside(Document.get().getDocumentElement());
  }
  
  public final static boolean isOpenInside(Element element) {
    // Looks for TinyMCE's container class under the given element; any match counts as an open
    // editor.
    return !GQuery.$(".mce-tinymce", element).isEmpty();
  }
}
