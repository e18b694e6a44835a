package com.bralatix.sdk.util;

import com.bralatix.sdk.props.GetPutProperty;

/**
 * Holds a formatted message that can be saved to a {@link GetPutProperty}.
 * 
 */
public interface HasMessage {
   
   /**
    * Returns the message as held, before it was saved or changed.
    */
   FormattedMessage getOriginalMessage();
   
   /**
    * Writes the message into the given property.
    */
   void saveMessage(GetPutProperty property);
   
}
