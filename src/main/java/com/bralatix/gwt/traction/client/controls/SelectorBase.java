package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.ListBox;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;

/**
 * handles common select box joins methods for the various select box element controls.
 */
public abstract class SelectorBase<T extends ViewContent> {
   
   protected final ListControl<T> select;
   
   protected HandlerManager handlerManager;
   
   /** */
   public SelectorBase(ListControl<T> select) {
      this.select = select;
   }

   /** */
   public SelectorBase( ListBox box, DisplayValuePairProvider<T> pair )
   {
      // Wraps a plain ListBox so the pair provider supplies each object's display and value
      // strings.
      this(new ListBoxWrapper<T>(box,pair));
   }

   // ----------------------- Add/Remove objects with optional listeners ---------------------------

   
   /** 
    * to get rapid response in UIs we sometimes directly add objects, optionally firing event 
    */
   public final void add(ArrayList<T> list, boolean selectItems )
   {
      // Each item is appended at the current size, which grows as items go in, so list order is
      // kept; a single change event follows the whole batch.
      for(T t : list) {
         insert_(select.getSize(), t,selectItems);
      }
      fireChangeEvent();
   }

   /** */
   public final void add(T object, boolean selectItem )
   {
      insert_(select.getSize(),object,selectItem);
      fireChangeEvent();
   }

   /** */
   public final void insert(int index, T object, boolean selectItem )
   {
      insert_(index,object,selectItem);
      fireChangeEvent();
   }

   /** */
   private final void insert_(int atIndex, T object, boolean selectItem) {
      // An object whose value is already present replaces that option in place and keeps its
      // position, so atIndex is ignored and duplicates by value never occur.
      int index = indexOf(object);
      if (index != -1) {
         select.set(index,object);
      } else {
         index = atIndex;
         select.insert(index,object);
      }
      // Passing false never deselects an existing option; it only skips selecting.
      if (selectItem) {
         select.setSelected(index,selectItem);
      }
   }
   
   public final void setItem( int index, T object )
   {
      select.set(index,object);
      fireChangeEvent();
   }
   
   //
   // ----------------------------- list management -----------------------------------------------
   //

   /** */
   public final ArrayList<T> getList()
   {
      ArrayList<T> ret = new ArrayList<T>();
      int sz = select.getSize();
      for(int i=0; i<sz; i++)
      {
         T object = select.getObject(i);
         // A null object is skipped and logged rather than returned, so the result can be shorter
         // than getItemCount.
         if( object != null ) {
            ret.add(object);
         } else {
            GWT.log("OrderedSelect: We never expect objects to be out of sync. Can't find: " + select.getValue(i), null);
         }
      }
      return ret;
   }
   
   /** */
   public final ArrayList<String> getValues()
   {
      ArrayList<String> ret = new ArrayList<String>();
      int sz = select.getSize();
      for(int i=0; i<sz; i++) {
         ret.add(select.getValue(i));
      }
      return ret;
   }
   
   /** */
   public final String getValueData()
   {
      StringBuilder sb = new StringBuilder();
      int sz = select.getSize();
      for(int i=0; i<sz; i++) {
         if( i != 0 )
            sb.append(',');
         // Commas inside a value are escaped so the joined string splits back into the same
         // values.
         sb.append(GwtUtil.escapeCommas(select.getValue(i)));
      }
      return sb.toString();
   }
   
   /** */
   public final ArrayList<T> getSelected()
   {
      ArrayList<T> ret = new ArrayList<T>();
      int sz = select.getSize();
      for(int i=0; i<sz; i++) {
         if( select.isSelected(i) ) {
            T object = select.getObject(i);
            if( object != null ) {
               ret.add(object);
            } else {
               GWT.log("OrderedSelect: We never expect objects to be out of sync. Can't find: " + select.getValue(i), null);
            }
         }
      }
      return ret;
   }
   
   /** we only want to allow labels from our list to be selected, not just strings we pass in willy-nilly */
   public final boolean setSingleSelected( T value )
   {
      // Only an object whose value already exists in the control can be selected; the return
      // reports whether that happened.
      int index = indexOf(value);
      if( index != -1 ) {
         setSelected(index,true);
         return true;
      } else {
         // !!!! todo - can't judge at this point if it's ok or not. This could be a good use of errorNoCommit-style-event
         return false;
      }
   }
   
   /** */
   public final T getSingleSelected()
   {
      int index = select.getSelectedIndex();
      // Returns null when nothing is selected.
      return index != -1 ? getItem(index) : null;
   }
   
   /** */
   public final T getItem(int i)
   {
      return select.getObject(i);
   }

   /** */
   public final int getItemCount()
   {
      return select.getSize();
   }
   
   /** */
   public final boolean isEmpty()
   {
      return select.getSize() == 0;
   }
   
   /** */
   public final boolean isSelected(int i)
   {
      return select.isSelected(i);
   }

   /** */
   public final void setSelected(int i, boolean selected)
   {
      select.setSelected(i, selected);
   }

   /** */
   public final void selectByValue(String value)
   {
      int index = indexOfValue(value);
      if( index != -1 ){
         setSelected(index,true);
      }
   }
   
   /** */
   public final void selectAll()
   {
      selectAll(true);
   }

   /** */
   public final void selectNone()
   {
      selectAll(false);
   }

   /** */
   public final void selectAll(boolean on)
   {
      int sz = select.getSize();
      for(int i=0; i<sz; i++) {
         select.setSelected(i, on);
      }
   }

   /** */
   public final void clear()
   {
      select.clear();
      fireChangeEvent();
   }
   
   /** */
   public final T remove(int i)
   {
      T removed = select.remove(i);
      fireChangeEvent();
      return removed;
   }

   /** */
   public final void removeSelected()
   {
      int sz = select.getSize();
      // After a removal the next option shifts into slot i, so i and sz step back to check that
      // slot again instead of skipping it.
      for(int i=0; i<sz; i++) {
         if( select.isSelected(i) ) {
            select.remove(i);
            sz--;
            i--;
         }
      }
      fireChangeEvent();
   }
   
   /** Looks down through the controls options to find a match to the object and gives its order */
   public final int indexOf(T object)
   {
      return indexOfValue(select.getValueOf(object));
   }

   /** Looks down through the controls options to find a match for the string value of this object and returns its order */
   public final int indexOfValue(String value)
   {
      // A null value never matches, so indexOf on an object with no value gives -1.
      if( value == null ) return -1;
      int sz = select.getSize();
      for(int i=0; i<sz; i++) {
         // Matching is by exact string value and returns the first hit.
         if( value.equals(select.getValue(i)) ) {
            return i;
         }
      }
      return -1;
   }
   
   /** syncs all the data from list into the orderedSelect keeping the current selection. The order will be
    * forced to match whatever list is */
   public final void sync( ArrayList<T> list, boolean keepSelectedOption )
   {
      // The selected object is captured before the loop because set, insert and remove can move or
      // drop the selected option.
      int selected = select.getSelectedIndex();
      T selectedItem =  selected >= 0 ? select.getObject(selected) : null;
      
      int nextInsert = 0;
      int sz = list.size();
      for( int i=0; i<sz; i++ ) {
         T item = list.get(i);
         int index = indexOf(item);
         if( index != -1 ){
            select.set(index, item);
            // get rid of everything between nextInsert and index 
            for(;nextInsert < index;index--){
               select.remove(nextInsert);
            }
            // Everything before nextInsert now matches the first i+1 entries of list, in order.
            nextInsert = index+1;
         } else {
            // An item not yet in the control goes in at the insert point, so no later match can
            // land before it.
            select.insert(nextInsert++, item);
         }
      }
      // remove everything that was left 
      while(nextInsert < select.getSize()) {
         select.remove(nextInsert);
      }
      
      if( selectedItem != null ) {
         selected = select.getSelectedIndex();
         int indexOfSelected = indexOf(selectedItem);
         // The previously selected item fell out of list; it is put back at the end only when
         // keepSelectedOption asks for it.
         if( indexOfSelected == -1 ) {
            if( keepSelectedOption ) {
               select.add(selectedItem);
               select.setSelected(select.getSize()-1, true);
            }
         } else if( selected != indexOfSelected ) {
            // this is really just changing the combobox text to match the selection so the user won't see our cheating.
            select.setSelected(indexOfSelected, true);
         }
      }
      fireChangeEvent();
   }
   
   //
   // ----------------------------- event management ----------------------------------------------
   //

   
   /**
    * Notifies listeners that the contents of the control have changed.
    */
   protected abstract void fireChangeEvent();
   
   /**
    * Adds a selection handler.
    * 
    * @param handler the selection handler
    * @return the registration for the event
    */
    public HandlerRegistration addSelectionHandler( SelectionHandler<T> handler )
    {
       return select.addSelectionHandler(handler);
    }
   
   /**
    * Fires an event that wraps the given event instance.
    * 
    * @param event the seed event
    */
   public void fireEvent( GwtEvent<?> event )
   {
      // Before getHandlerManager has been called no manager exists and the event is dropped.
      if( handlerManager != null )
         handlerManager.fireEvent(event);
   }
   
   /**
    * Returns a lazily initialize handler manager.
    * 
    * @return the handler manager
    */
   public HandlerManager getHandlerManager( )
   {
      // Creates the manager on first use with this object as the event source.
      return handlerManager == null ? (handlerManager = new HandlerManager(this)) : handlerManager;
   }
   
   /**
    * Returns true if this object has any handlers of the given type.
    * 
    * @param type the type of handler to check
    * @return true if the object has any such handler registered
    */
   public boolean hasHandlers( GwtEvent.Type<?> type )
   {
      return handlerManager == null ? false : handlerManager.getHandlerCount(type) > 0;
   }

   
}
