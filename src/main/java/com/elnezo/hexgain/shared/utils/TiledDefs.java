/*
 * Layer names looked up in TMX maps; TmxUtils keys its standard visitors by all of these except
 * mainLayerName.
 */
package com.elnezo.hexgain.shared.utils;

public class TiledDefs
{
	public static final String blockLayerName="blocks";

	public static final String mainLayerName="tiles";

	public static final String wallsNorthLayerName="walls_n";

	public static final String wallsNorth2LayerName="walls_n2";

	public static final String wallsEastLayerName="walls_e";

	
}
