// Stand-in for the capture host's plug-in API, which can't be had.
package de.wonderplanets.firecapture.plugin;

import java.awt.Rectangle;

import javax.swing.JButton;

public interface IFilter {
	String getName();

	void registerFilterListener(IFilterListener listener);

	void computeMono(byte[] frame, Rectangle rect, CamInfo cam);

	void computeColor(int[] frame, Rectangle rect, CamInfo cam);

	void captureStarted();

	void captureStoped();

	void filterChanged(String filterName, String nextFilename);

	JButton getButton();
}
