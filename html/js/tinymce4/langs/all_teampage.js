/* Editor texts that this program adds to TinyMCE for every language: none. PropertiesToJavascript copies this file into i18nTinyMce() of each Core bundle. */
