package org.mitre.bio.phylo;

/**
 * Thrown when a reader or importer cannot make a tree out of its input.
 */
public class TreeParseException extends Exception {

	/**
	 * Exception is Serializable, so the version is fixed here.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what could not be parsed
	 */
	public TreeParseException(String message) {
		super(message);
	}
}
