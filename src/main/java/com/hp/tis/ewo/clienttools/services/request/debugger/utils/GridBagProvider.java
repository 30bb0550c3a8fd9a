package com.hp.tis.ewo.clienttools.services.request.debugger.utils;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Hands out the constraints every debugger page starts its layout from: cell 0,0, anchored west.
 */
public class GridBagProvider {

	public static GridBagConstraints initGridBagConstraints() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		// Each call builds a new object, so callers may change it freely.
		gbc.insets = new Insets(2, 4, 2, 4);
		return gbc;
	}
}
