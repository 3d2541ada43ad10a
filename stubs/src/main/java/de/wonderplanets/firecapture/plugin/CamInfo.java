// Stand-in for the capture host's plug-in API, which can't be had.
package de.wonderplanets.firecapture.plugin;

public class CamInfo {
	public boolean is16Bit;
}
