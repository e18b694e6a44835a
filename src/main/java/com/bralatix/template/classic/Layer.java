package com.bralatix.template.classic;

import java.io.IOException;

/** Notion of UI layers within the newspage view.  Ordinarily they represent different categories of entries. */
@Deprecated
abstract class Layer {
    public abstract void printImage() throws IOException;
    public abstract void printLayer() throws IOException;
} // END: abstract class Layer
