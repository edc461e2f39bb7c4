package org.mitre.bio.phylo.dom;

import java.awt.BasicStroke;
import java.awt.Color;

import org.w3c.dom.Element;

/**
 * Class wrapper around one DOM clade Element. The NHX color of a clade is kept
 * as its CLADE_COLOR attribute, "#rrggbb", and the NHX width as the
 * CLADE_BRANCH_WIDTH attribute of its branch element.
 */
public class Clade {

	public static final String CLADE_COLOR = "color";
	public static final String CLADE_BRANCH_IDENTIFIER = "branch";
	public static final String CLADE_BRANCH_WIDTH = "width";

	private Element fClade;

	/**
	 * @param clade element to wrap with this class
	 */
	public Clade(Element clade) {
		fClade = clade;
	}

	/**
	 * @param clade element
	 * @return color of the clade's branch, null if it has none
	 */
	public static Color getCladeBranchColor(Element clade) {
		String color = clade.getAttribute(CLADE_COLOR);
		// getAttribute gives an empty string, not null, when the attribute is absent.
		if (color.length() == 0) {
			return null;
		}
		// Color.decode reads "#ff0010" as red 255, green 0, blue 16. Text that is not a number
		// throws NumberFormatException.
		return Color.decode(color);
	}

	/**
	 * @param clade element
	 * @return stroke of the clade's branch width, null if it has none
	 */
	public static BasicStroke getCladeBranchStroke(Element clade) {
		Element branch = Forest.getFirstElementByTagName(clade,
			CLADE_BRANCH_IDENTIFIER);
		// Only the first direct branch child is read. A missing width gives null, not a default
		// stroke.
		if (branch == null || !branch.hasAttribute(CLADE_BRANCH_WIDTH)) {
			return null;
		}
		// A width that is not a number throws NumberFormatException.
		return new BasicStroke(Float.parseFloat(
			branch.getAttribute(CLADE_BRANCH_WIDTH)));
	}
}
