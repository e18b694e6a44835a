package com.bralatix.template.news;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.skin.SkinNews;
import com.bralatix.sdk.util.ClassicViewGenUtil;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.template.classic.ClassicEntry;
import com.bralatix.template.modern.ModernEntry;
import com.bralatix.template.modern.html.modernSE;
import com.bralatix.template.news.html.newsShared;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

import tsi.sdk.view.contextmenu.ContextMenu_;

/**
 * Prints out entries in chronology, the "News" style
 */
@Deprecated
public class NewsEntry extends AbstractPrinter
{
   /**
    * The key into the context's shared data that is
    * storing our {@link ContextMenu_} object
    */
   public static final String KEY_CONTEXT_MENU = "cm";


   /**
    * Builds the printable-view URL for the current request context.
    */
   public String getPrintVersionUrl()
   {
      return context.getUrl().getUrlGenerator().print(context);
   }


   public NewsEntry( ViewAssembly assembly )
   {
      super(assembly);


      out = context.getWriter();

      util = context.getViewGenUtil();

      formparser = context.getFormParser();

      jreq = getMainJournalRequest();

      urlgen = context.getUrl().getUrlGenerator();

      // With "simpleentrylinks" on, entry title links use a copy of the current URL with its start
      // date removed; otherwise they share urlgen.
      if (SimpleProperties.loadBoolean(viewConfig(), "simpleentrylinks", false)) {
         final TractionUrl simple = context.getSdkFactory().createUrl(context.getUrl()
               .getFullyQualified());
         simple.removeSdate(true);
         urlgen_simple = simple.getUrlGenerator();
      } else {
         urlgen_simple = urlgen;
      }

      df = util.getDateFormat();
      tf = util.getTimeFormat();

      iconPlacement = ClassicEntry.showIcons( context );
      formHiddens = context.getUrl().toForm();

      // create context menu object
      cm = new ContextMenu_(context);
      // store it in shared data
      context.getSharedData().put(KEY_CONTEXT_MENU, cm);

      // check to see if we should be showing labels for entries
      if (skin() instanceof SkinNews) {
         showLabels = ((SkinNews) skin()).getShowLabels();
      } else {
         showLabels = true;
      }
   }   // end constructor


   @Override
   public void printBeforeEntries() throws IOException
   {
      tss.writeBeginContentArea(out,"CollectorWindow");
      out.println(formHiddens);
   }   // end printBeforeEntries


/**
  * This handles printing of all of the items of a specific entry. This looping is done here
  *  so that subclasses can add things to it if necessary.
  * @param items the items to print
  * @exception IOException if any sort of output error occurs
  */
  public void printEntryContents( ItemIterator items )
    throws IOException
  {
    Item curitem;
    while( items.hasNext() )
    {
      curitem = items.next();

      // The item's context menu is bound to its own id and entry so menu actions target this item.
      tss.writeContentItem( out,
                            cm.getOnContextMenu(curitem.getTractionId(),curitem.getEntry()),
                            curitem.getContent() );

      if (showLabels) {
         // write labels on this item
         LabelIterator labeliter = curitem.getLabels().getNormal();
         // Label markup is written only when the item has at least one normal label; an empty
         // iterator writes nothing.
         if (labeliter.hasNext() ) {
            tss.writeBeginLabels( out );

            while( labeliter.hasNext() ) {
               Label label = labeliter.next();
               String labelurl = urlgen.label(label);
               tss.writeLabel( out, labelurl, label.getName() );

               // The separator goes only between labels, so three labels give two separators.
               if (labeliter.hasNext())
               {
                  tss.writeLabelSeparator( out );
               }
            }// end while

            tss.writeEndLabels( out );
         }
      }

      // Item id 0 gets no item marker or menu icon.
      if( curitem.getId() != 0 )
      {
        if ( ClassicViewGenUtil.showItemIds(context) ) {
          tss.writeItemMarker( out, String.valueOf( curitem.getId() ) );
        }
        cm.printMenuIcon(out, curitem.getTractionId());
      }

      tss.writeEndContentItem( out );


      // print comments for each item, but not item zero, which are actually the entry comments
      printComments( curitem, false );
    }
  }   // end printEntryContents


   /**
    * @param msg an individual entry
    * @throws IOException
    */
   @Override
   public void printEntry( Entry msg )
      throws IOException
   {
      ItemIterator items = msg.getItems();
      Item curitem;
      Date entrydate = msg.getDate();


      // An entry with no items writes nothing, but still counts toward numentries.
      if( items.hasNext() )
      {
        // The first item is taken as the title and passed to writeBeginEntry, so
        // printEntryContents then sees only the remaining items.
        curitem = items.next();

        tss.writeBeginEntry( out,
                             cm.getOnContextMenu(msg.getTractionId(),msg),
                             msg.getTractionId().getName(),
                             msg.getTitleURL(urlgen_simple),
                             curitem.getContent(),
                             urlgen.userDetails(msg.getAuthor()),
                             msg.getAuthor().getName(),
                             df.format(entrydate),
                             tf.format(entrydate)
                             );

        cm.printMenuIcon(out, msg.getTractionId());
        tss.writeAfterBeginEntry( out );

        boolean entire_entry = false;
        if( msg.isComment() )
        {
          Item item = msg.getCommentTarget();
          // A comment whose target is item 0 refers to the whole entry rather than one item.
          if( item.getId() == 0 )
          {
             entire_entry = true;
          }
          Entry e = item.getEntry();
          ItemIterator ii = e.getItems();
          // Advances past the target entry's first item; ii is not read afterwards.
          ii.next();
          // A comment on one item quotes that item before the comment's own items; a comment on
          // the whole entry prints its items first and then quotes the title and lead.
          if( ! entire_entry )
          {
            tss.writeQuoteEntry( out,
                                 item.getContent(),
                                 e.getTitleURL(context.getUrl().getUrlGenerator()),
                                 e.getTractionId().getName(),
                                 e.getTitleItem().getContent()
                                 );

            printEntryContents( items );
          }
          else
          {
            printEntryContents( items );
            tss.writeQuoteEntireEntry(out,
                                      e.getTitleURL(context.getUrl().getUrlGenerator()),
                                      e.getTractionId().getName(),
                                      e.getTitleItem().getContent(),
                                      e.getLeadItem().getContent()
                                      );
          }
        }
        else
        {
          printEntryContents( items );
        }

        tss.writeAfterItems( out );

        // print comments for main item, which are actually the entry comments
        printComments( msg.getItems().next(), true );


        // prints attachments for each entry
        printAttachments( msg.getAttachments() );

        /* Articles mailed to */
        ReferenceIterator emailed = msg.getReferences().getEntriesEmailed();

        // The emailed block and its heading are written only when at least one emailed reference
        // exists.
        if( emailed.hasNext() )
        {
          tss.writeEmailedEntries( out, emailed.getUrl(urlgen,null) );
          Reference cur;
          while( emailed.hasNext() )
          {
            cur = emailed.next();

            tss.writeEmailedRow( out,
                                 cur.getURL(urlgen),
                                 cur.getDescription(),
                                 cur.getTractionId().getName(),
                                 df.format(cur.getDate()),
                                 tf.format(cur.getDate()),
                                 urlgen.userDetails(cur.getAuthor()),
                                 cur.getAuthor().getName()
                                 );
          }   // end while loop

          tss.writeAfterEmailedRows( out );

        }

      }

      // Counted for every entry, so printAfterEntries can tell an empty view from a non-empty one.
      numentries++;

   }   // end printEntry method

   /**
    * Prints comments for a specific item
    * @param curitem an item to print comments for
    * @exception IOException
    * @param entryComment if this is a comment of an entry
    */
   public void printComments( Item curitem, boolean entryComment ) throws IOException
   {
     printCommentsSDL(curitem, entryComment);
   }//end printComments

   /**
    * Renders the "commentbox" block of the modern comment box SDL template for the item; if the
    * template or block is absent no comments are rendered, though the separator and line break
    * still appear.
    */
   public void printCommentsSDL(Item curitem, boolean entryComment ) throws IOException
   {
     boolean hasComments = curitem.hasComments();
     // The separator goes only before entry-level comments that exist.
     if (entryComment && hasComments) {
        tss.writeEntryCommentSeperator(out);
     }


     SdlFactory sdl = context.getSdlFactory();

     CompiledTemplate includes = sdl.getCompiledTemplate("com.bralatix.sdl.modern.commentbox");
     Tag block = null;
     if (includes != null) {
       block = includes.getBlock("commentbox");
     }

     if (block != null) {
       Scope scope = sdl.createGlobalScope(includes, context, block);

       // set the context menu in the expression/variable scope
       ContextMenu_.setCurrentContextMenu_(scope, cm);

       scope.setCurrentEntry(curitem.getEntry());
       scope.setCurrentItem(curitem);

       block.eval(scope, out);
     }

     // Entry-level comments always end with a line break, even when none were rendered.
     if (entryComment) out.println("<br>");
   }

   /**
    * Prints chunk navigation
    * @exception IOException if any kind of output exception occurs
    */
   public void printChunkNav() throws IOException
   {
      // print chunking navigation (next/previous, chunk numbers)
      ChunkNavigation chunknav = context.getTractionView().getChunkNavigation();

      // Nothing is written when the view has no chunk navigation or it hides next/previous links.
      if (chunknav != null && chunknav.showNextPrevLinks()) {
         int numpages = chunknav.getTotalChunkCount();
         int curpage = chunknav.getCurrentChunkNumber();

         TractionUrl pagebase = chunknav.createPageBaseUrl(context.getUrl());

         String prevlink = chunknav.getPreviousChunkUrl( pagebase );
         String nextlink = chunknav.getNextChunkUrl( pagebase );

         tss.writeBeginChunkNav(out);

         if (prevlink != null)
         {
            tss.writePrevChunk(out, prevlink);
            tss.writeBetweenChunks(out);
         }

         // Page numbers are 1-based; with 3 pages and page 2 current, the output is 1, separator,
         // current 2, separator, 3.
         for (int i=1; i<=numpages; i++)
         {
            if (curpage == i)
            {
               tss.writeCurrentChunk(out, String.valueOf(i));
            }
            else
            {
               tss.writePageChunk(out, chunknav.getChunkUrl(pagebase, i), String.valueOf(i));
            }

            // No separator follows the last page number.
            if (i != numpages)
            {
               tss.writeBetweenChunks(out);
            }
         }// end loop through chunk pages

         if (nextlink != null)
         {
            // A separator is written first so the next link is set apart from the last page
            // number.
            tss.writeBetweenChunks(out);
            tss.writeNextChunk(out, nextlink);
         }

         tss.writeEndChunkNav(out);
     }// end next/prev link printing
   }   // end printChunkNav method

    /**
     * Processes the attachments of an entry
     * @param attach An iterator of all the attachments to an entry
     * @exception IOException if any kind of output error occurs
     */
   public final void printAttachments(AttachmentIterator attach)
      throws IOException
   {
      if (attach.hasNext()) {
         tss.writeBeginAttachments(out);
         printAttachmentRows(attach);
         tss.writeEndAttachments(out);
      }
   }   // end printAttachments method

   /**
    * Prints out all the attachments and adds size/description info as well
    * @param attach An iterator of all attachments to an entry
    * @exception IOException if any kind of output error occurs
    */
   public final void printAttachmentRows( AttachmentIterator attach )
      throws IOException
   {
      String attachurl;
      Attachment cur;
      Icon icon;

      while (attach.hasNext())
      {
         cur = attach.next();
         icon = cur.getIcon(context.getDefaultJournalRequest());

         tss.writeBeginAttachmentRow( out );

         // When sizes are shown the attachment links use the direct URL, otherwise the plain URL.
         if (showAttachmentSize()) {
            attachurl = cur.getDirectURL(urlgen);
         } else {
            attachurl = cur.getURL(urlgen);
         }

         if (icon != null) {
            tss.writeAttachmentIcon( out, attachurl, icon.getImageURL(urlgen), icon.getWidthHTML(), icon.getHeightHTML() );
         } else {
            tss.writeNoAttachmentIcon( out );
         }

         tss.writeAfterAttachmentIcon( out, String.valueOf(cur.getTractionId().getId()), attachurl );

         tss.writeAttachmentFilename( out, cur.getFilename() );

         if (showAttachmentSize()) {
            tss.writeAttachmentSize( out, cur.getFormattedSize() );
         }

         // A description is written only when enabled and not null.
         if (showAttachmentDesc() && cur.getDescription() != null)
         {
            tss.writeAttachmentDesc( out, cur.getDescription() );
         }

         tss.writeEndAttachmentRow( out );
      }
   }// end printAttachmentRows method


      /**
       * Returns whether or not attachment size should be shown for each
       * attachment.  Can be overridden by subclasses
       * to customize behavior.
       *
       * @return true if attachment size should be shown, false otherwise.
       *
       */
      public boolean showAttachmentSize() {
         return true;
      }// end showAttachmentSize method

      /**
       * Returns whether or not attachment description should be shown for each
       * attachment.  Can be overridden by subclasses
       * to customize behavior.
       *
       * @return true if attachment descriptions should be shown, false otherwise.
       *
       */
   public boolean showAttachmentDesc() {
      return true;
   }// end showAttachmentDesc method


   @Override
   public void printAfterEntries() throws IOException
   {
      // An empty view is explained before the chunk navigation and the trailing SDL include.
      if( numentries == 0 )
      {
         ModernEntry.explainEmptyView( context, out );
      }

      printChunkNav();

      NewsHeader.includeSDL("center.after.entries", out, context);
   }   // end printAfterEntries method



   @Override
   public void printDateSeperator( Date date ) throws IOException {
   }   // end printDateSeperator method



   //
   //
   //  Data members
   //

   protected PrintWriter out;


   protected ViewGenUtil util;


   protected FormParser formparser;


   protected CJournalRequest jreq;
   protected TractionUrlGenerator urlgen = null;
   protected TractionUrlGenerator urlgen_simple = null;


   protected DateFormat df;


   protected DateFormat tf;


   protected DateFormat longDate_ = null;


   protected int numentries = 0;
   protected int numitems = 0;
   /**
    * Replaced in the constructor by ClassicEntry.showIcons.
    */
   protected int iconPlacement = 1;

   protected boolean showLabels = true;
   protected String formHiddens;

   protected newsShared tss = new newsShared(
      TractionUrlGenerator.getReadWriteFormAction(),
      TractionUrlGenerator.getReadWriteFormAction(),
      TractionUrlGenerator.getReadOnlyFormAction() );

   /**
    * The long date format is created only on first use and reused afterwards.
    */
   protected final DateFormat long_date() {
      if (longDate_ == null) {
         longDate_ = DateFormats.getDateInstance(DateFormat.LONG);
      }
      return longDate_;
   }

   protected modernSE se = new modernSE();


   /**
    * The {@link ContextMenu_} object for this view
    *
    */
   protected ContextMenu_ cm = null;
}   // end NewsEntry class
