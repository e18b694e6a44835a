package com.bralatix.qm;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TaskEntryClass;

/**
 * General QM customizations common to all QM {@link Task}s. 
 */
public class QMTaskEntryClass extends TaskEntryClass {
    
   /**
    * Shared base for QM task classes; adds nothing to TaskEntryClass yet.
    */
   public QMTaskEntryClass(Configuration config) {
      super(config);
   }

}
