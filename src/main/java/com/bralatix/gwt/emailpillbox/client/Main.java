package com.bralatix.gwt.emailpillbox.client;

import com.google.gwt.core.client.EntryPoint;

public class Main implements EntryPoint {
  @Override
  public void onModuleLoad() {
    // The constructor does all the work; the instance itself is not kept.
    new EmailPillBox(); // creating an instance scans the DOM for fields to transform
  }
}
