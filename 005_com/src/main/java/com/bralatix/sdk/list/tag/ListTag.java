package com.bralatix.sdk.list.tag;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tag used to setup the list in context for the body. The list in context can
 * be a static list specified by the name attribute or listed by the type.
 * 
 */
public final class ListTag extends AbstractListTag {
  @Override
  protected ListContext getListContext(Scope scope) {
    ListContext theList;

    // see if we're specifying the list by name
    String listName = getAttributeValue("name", scope);
    // The name attribute takes precedence. When it is present, the type attribute is never read.
    if (null != listName) {
      theList = scope.getContext().getSdkFactory().createListContext(listName);
    } else {
      // get the value by type
      String listType = getAttributeValue("type", scope);

      // The type attribute may be missing. A null name is passed to the factory as is.
      ListType type = ServerConfiguration.getInstance().getListTypeFactory()
          .getType(listType);

      if (type != null) {
        theList = type.createListContext(scope);
      } else {
        // An unknown type yields null, so the enclosing tag skips its body.
        theList = null;
      }
    }
    return theList;
  }

}
