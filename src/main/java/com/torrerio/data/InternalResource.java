package com.torrerio.data;

import java.util.ResourceBundle;

/**
 * Reads the library's message texts from its resource bundles.
 */
public class InternalResource {

	/**
	 * @return the text under key in the named bundle, after the name it is about
	 */
	public static String loadString(String name, String key, String bundle) {
		// Throws MissingResourceException when the bundle or the key is absent.
		return name + ": " + ResourceBundle.getBundle(bundle).getString(key);
	}
}
