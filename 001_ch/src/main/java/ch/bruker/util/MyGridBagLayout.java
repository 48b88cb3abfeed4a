package ch.bruker.util;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.GridBagLayoutInfo;

/**
 * Minimum-size requests get preferred sizes too, so components never shrink below preferred size.
 */
public class MyGridBagLayout extends GridBagLayout {

	private static final long serialVersionUID = 2558284641909520294L;

	// Always lay out using the preferred sizes, whatever size is requested
	@Override
	protected GridBagLayoutInfo GetLayoutInfo(Container parent, int flag) {
		return super.GetLayoutInfo(parent, GridBagLayout.PREFERREDSIZE);
	}
}
