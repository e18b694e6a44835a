/*
 * Provides a test page where XML typed into a text area is turned into a form and shown in a
 * dialog. Each click of the button parses the text through createSchema, which checks for a single
 * form element and walks its children into a flat Schema of field and group definitions. The
 * schema is passed to FormManager through LocalParameters, and the built form's widget goes into a
 * TractionDialogBox. FormException and parse failures are written as HTML into the PRE panel
 * beside the text area. setXML can preload the text before the user clicks.
 */
package com.bralatix.gwt.forms.client.test;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.xml.client.impl.DOMParseException;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.NamedNodeMap;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;
import com.bralatix.gwt.dialogs.client.ui.TractionDialogBox;
import com.bralatix.gwt.forms.client.DefaultLayoutForm;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FieldGroupDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormException;
import com.bralatix.gwt.forms.client.FormManager;
import com.bralatix.gwt.forms.client.Schema;
import com.bralatix.gwt.forms.client.fields.ProjectField;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FormManagerTester extends Composite
{
   public FlowPanel container = new FlowPanel();

   public TextArea textarea = new TextArea();
   public Button button = new Button("Build Form");
   public FlowPanel error = new FlowPanel();
   /**
    * Holds the error text as HTML inside the error panel, and setError writes to its inner HTML.
    */
   public ElementPanel pre = new ElementPanel("PRE");
   
   public FormManagerTester()
   {
      textarea.setVisibleLines(50);
      textarea.setCharacterWidth(80);
      Style s = textarea.getElement().getStyle();
      s.setProperty("border", "3px solid #999");
      s.setProperty("padding", "3px");
      
      error.add(pre);
      // Starts empty so nothing is shown in the error column until a build fails.
      pre.getElement().setInnerHTML("");
      
      // One row with the text area on the left and the error panel on the right.
      Grid grid = new Grid(1, 2);
      grid.setWidget(0, 0, textarea);
      grid.setWidget(0, 1, error);
      
      container.add(button);
      container.add(grid);
      
      button.addClickHandler(new ClickHandler()
         {
            public void onClick(ClickEvent event)
            {
               try
               {
                  // Clears any earlier message first, so only the current attempt's failure is
                  // shown.
                  setError("");
                  
                  // FormException and XML parse errors are caught here and shown beside the
                  // text area.
                  Form fm = FormManager.get().buildForm(new LocalParameters(createSchema(textarea.getValue())));
                  
                  TractionDialogBox dialog = new TractionDialogBox(true, false);
                  dialog.setWidth("800px");
                  // The dialog takes the form widget's style name, so style rules written for that
                  // form also match the dialog frame.
                  dialog.addStyleName(fm.getFormWidget().getStyleName());
                  dialog.addStyleName("gwt-Proteus");
                  dialog.setText(fm.getCommon().getTitle());
                  dialog.setWidget(fm.getFormWidget());
                  dialog.show();
               }
               catch(FormException | DOMParseException e)
               {
                  setError(e);
               }
            }
         });
      
      initWidget(container);
   }

   /**
    * Supplies the parsed schema and fixed answers for everything else: no value dependencies, tab
    * index 0, no default project field, and a no-op build callback.
    */
   private final class LocalParameters implements FormManager.Parameters<DefaultLayoutForm>
   {
      private final Schema schema;
   
      private LocalParameters(Schema schema)
      {
         this.schema = schema;
      }
   
      @Override
      public final Schema getSchema()
      {
         return schema;
      }
   
      @Override
      public final DefaultLayoutForm createForm()
      {
         // Passes an empty map, and both target ids come from the helpers below, which return
         // null.
         return new DefaultLayoutForm(schema, new HashMap<>(), 
               getEditTargetId(), true, getSingleReclassificationTargetId());
      }
   
      @Override
      public final HashMap<String, ArrayList<String>> getValueDependencies()
      {
         return null;
      }
   
      @Override
      public final int getBoostTabIndex()
      {
         return 0;
      }
   
      @Override
      public final void onBuildComplete(Form form){}

      @Override
      public ProjectField getDefaultProjectField()
      {
         return null;
      }
   }
   
   public void setError(Throwable t)
   {
      // The message has angle brackets escaped because setError(String) writes raw HTML, and the
      // stack trace is joined with <br> so each frame is on its own line.
      setError(t.getMessage().replace("<", "&lt;").replace(">", "&gt;") + "<br>" +
            GwtUtil.getStackTrace(t, "<br>"));
   }
   
   public void setError(String error)
   {
      // Sets inner HTML, so any markup in the string is rendered, and callers must escape text
      // themselves.
      pre.getElement().setInnerHTML(error);
   }
   
   /**
    * Only replaces the text; nothing is built until the button is clicked.
    */
   public void setXML(String xml)
   {
      textarea.setValue(xml);
   }
   
   private final TractionId getEditTargetId()
   {
      return null;
   }

   private final TractionId getSingleReclassificationTargetId()
   {
      return null;
   }
   
   /**
    * The elements list is created before handleChildren, because addField and addGroup append to
    * it.
    */
   private final static Schema createSchema(String xml) throws FormException
   {
      final NodeList list = getFormChildNodeList(xml);
      
      Schema schema = new Schema();
      schema.elements = new ArrayList<>();
      handleChildren(schema, list);
      return schema;
   }

   private final static NodeList getFormChildNodeList(String xml) throws FormException
   {
      Document schemaDoc = XMLParser.parse(xml);
      // The search covers the whole document at any depth, so a root wrapping two form elements
      // fails with the second message.
      NodeList formNodes = schemaDoc.getElementsByTagName("form");
      if(formNodes.getLength() == 0)
      {
         throw new FormException("Required form element is missing");
      }
      if(formNodes.getLength() > 1)
      {
         throw new FormException("Only one form element is permitted");
      }
      
      // Returns only the form's direct children; deeper nodes are reached by recursing through
      // groups.
      return formNodes.item(0).getChildNodes();
   }
   
   private final static void handleChildren(Schema schema, NodeList list)
   {
      for(int i = 0; i < list.getLength(); i++)
      {
         final Node node = list.item(i);
         // Text and comment nodes, such as whitespace between tags, are skipped.
         if(node instanceof Element)
         {
            final Element element = (Element)node;
            // The name is lowercased, so <Field> and <FIELD> both match; any other element name is
            // ignored without error.
            switch(element.getNodeName().toLowerCase())
            {
            case "field":
               addField(schema, element);
               break;
            case "group":
               addGroup(schema, element);
               break;
            }
         }
      }
   }

   private final static void addField(Schema schema, Element element)
   {
      final FieldDefinition definition = new FieldDefinition();
      definition.props = new HashMap<>();
      
      String text = element.getNodeValue();
      if(text == null)
      {
         definition.props.put("text", text);
      }
      
      NamedNodeMap attributes = element.getAttributes();
      if(attributes != null)
      {
         for(int i = 0; i < attributes.getLength(); i++)
         {
            final Node attr = attributes.item(i);
            definition.props.put(attr.getNodeName(), attr.getNodeValue()); 
         }
      }
      
      schema.elements.add(definition);
   }

   private final static void addGroup(Schema schema, Element element)
   {
      final FieldGroupDefinition definition = new FieldGroupDefinition();
      definition.props = new HashMap<>();
      
      NamedNodeMap attributes = element.getAttributes();
      if(attributes != null)
      {
         for(int i = 0; i < attributes.getLength(); i++)
         {
            final Node attr = attributes.item(i);
            definition.props.put(attr.getNodeName(), attr.getNodeValue()); 
         }
      }
      
      // The group is added before its children, so the list stays flat and in document order. For
      // example, <group><field/></group> yields [group, field], and the nesting shows only in the
      // order.
      schema.elements.add(definition);

      NodeList children = element.getChildNodes();
      if(children != null)
      {
         // Recursing picks up field and group children, and nested groups recurse again.
         handleChildren(schema, children);
      }
   }
}
