package com.bralatix.settings;

/**
 * Text input setting; behaves like TextArea.
 */
public class TextInput extends TextArea {

}
