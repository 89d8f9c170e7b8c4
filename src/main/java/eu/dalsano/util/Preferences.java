package eu.dalsano.util;

/**
 * Utility class to manage application preferences.
 *
 */
public final class Preferences {
	
	public final static String NAME             = "Shelves"; //$NON-NLS-1$

    /*
     * Store Key Definitions !!
     */
	
	public final static String KEY_BOOKSTORE    = "shelves.bookstore"; //$NON-NLS-1$
	public final static String KEY_IMPORT       = "shelves.import"; //$NON-NLS-1$

	/**
	 * Package-private, so only classes in eu.dalsano.util can create an instance.
	 */
	Preferences() {
	}

}
