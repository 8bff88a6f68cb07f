package com.elnezo.gbd.client.lobby;

import com.elnezo.gain.infra.GainDimension;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainRectangle2D;
import com.elnezo.gain.infra.frame.GainCorner;
import com.elnezo.gain.infra.frame.GainEdge;
import com.elnezo.gain.infra.frame.GainFrameLayout;
import com.elnezo.gain.infra.frame.GainFrameSpec;

/**
 * The Board Setup screen's responsive geometry, resolved from its {@link GainFrameSpec}.
 */
public class GbdSetupGeometry {

	// proportion used for band width & height
	private static final float BAND_SHARE = 0.18f;

	// proportion used for band margins
	private static final float MARGIN_SHARE = 0.15f;

	/**
	 * Content keeps a 43:24 aspect, about 1.79 wide for each 1 of height.
	 */
	public static final GainFrameSpec FRAME = new GainFrameSpec()
			.edge(GainEdge.BOTTOM, 0.22050000727176666, 0.35)
			.edge(GainEdge.TOP, 0.01, 0.25)
			.edge(GainEdge.LEFT, 0.01, 0.25)
			.edge(GainEdge.RIGHT, 0.01, 0.25)
			.corner(GainCorner.TOP_LEFT,     0.05, GainFrameSpec.CornerShape.ROUND)
			.corner(GainCorner.TOP_RIGHT,    0.05, GainFrameSpec.CornerShape.ROUND)
			.corner(GainCorner.BOTTOM_LEFT,  0.05, GainFrameSpec.CornerShape.ROUND)
			.corner(GainCorner.BOTTOM_RIGHT, 0.05, GainFrameSpec.CornerShape.ROUND)
			.contentAspect(43.0/24.0);

	public final GainFrameLayout frame;
	public final float     width, height;
	// top band
	public final float bandX, bandY, bandW;
	public final GainDimension2D roosterAndInventoryItemSize;
	// bottom band: menu (left edge), other-room (right edge)
	public final float navW, navH, navY, menuX, otherRoomX;

	// room card
	public final float roomX, roomY, roomW, roomH;
	// identity board
	public final float idX, idY, idW, idH;
	// button column: add, delete, save
	public final float buttonW, buttonH, bottonX, addY, delY, saveY;
	
	// symmetry controls
	public final float symCtrlX, symCtrlY, symCtrlW;

	public final float shieldX, shieldY, shieldW;

	/**
	 * Every field is derived once here from the screen size. On 1920x1080 the band is min(194.4,
	 * 345.6) = 194.4 and the margin is 29.16.
	 */
	public GbdSetupGeometry(GainDimension screenSize) {
		width  = screenSize.getWidth();
		height = screenSize.getHeight();
		frame   = FRAME.resolve(screenSize);

		// ---- band geometry (static shares) ----
		float band   = Math.min(height * BAND_SHARE, width * BAND_SHARE);
		float margin = band * MARGIN_SHARE;								// thin horizontal inset
		bandX = margin;
		bandY = margin / 2;
		bandW = width - 2 * margin;
		roosterAndInventoryItemSize = new GainDimension2D(band, band);

		navH = band * 0.5f;										// bottom-nav cell height (small)
		navW = navH * 4f;										// cells far longer than tall
		navY = height - navH - margin / 2;
		menuX       = margin;
		otherRoomX  = width - margin - navW;


		// ---- room card ----------------------------------------------------------------------
		GainRectangle2D content = frame.getContent();
		roomX = (float) content.getX();
		roomY = (float) content.getY();
		roomW = (float) content.getWidth();
		roomH = (float) content.getHeight();
		float areaTop = navY - margin;
		float areaH   = areaTop - roomY;

		// ---- button column ------------------------------------
		buttonW = band * 0.8f;		// square buttons
		buttonH = buttonW;
		symCtrlW = band * 1.6f;
		shieldW = band * 1.6f;
		
		// This is the width the button column, symmetry controls and shield take beside the board,
		// plus four margins. With band 194.4 it is 155.52 + 311.04 + 311.04 + 116.64 = 894.24.
		float rightSmallWidth = buttonW + symCtrlW + shieldW + 4 * margin;

		// ---- identity board (center) --------------------------------------------------------
		// square; as tall as the area and the row width allow
		idH  = Math.max(0f, Math.min(areaH * 0.95f, width - 2 * margin - rightSmallWidth));
		idW  = idH; // keep square
		float areaW = idW + rightSmallWidth;
		// center the board & button column group horizontally
		idX   = (width - areaW) / 2f;
		idY   = roomY + (areaH - idH) / 2f;

		bottonX = idX + idW + margin;
		// The add button lines up with the board's idY + idH edge. Delete and save each step a
		// further buttonH + margin lower in y.
		addY = idY + idH - buttonH;
		delY = addY - buttonH - margin;
		saveY = delY - buttonH - margin;

		symCtrlX = bottonX + buttonW + 2*margin;
		symCtrlY = idY + idH - symCtrlW;

		shieldX = symCtrlX + symCtrlW + margin;
		// The shield reserves 1.2 times its width down from the board's idY + idH edge.
		shieldY = idY + idH - shieldW * 1.2f;
	}
}
