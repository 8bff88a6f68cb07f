/*
 * Immutable, serializable description of text to draw: its content, x and y offsets, size, font
 * name and color, all set once in the constructor and read through getters.
 */
package com.elnezo.gain.infra;

import java.io.Serializable;

public class TextDescriptor implements Serializable {


	private static final long serialVersionUID = 1L;
	final String text;
	final int xOffset;
	final int yOffset ;
	final int size;
	final String font;
	/**
	 * The field is named after its type, so inside this class the name GainColor in an expression
	 * refers to this field.
	 */
	final GainColor GainColor;

	public String getText() {
		return text;
	}

	public int getxOffset() {
		return xOffset;
	}

	public int getyOffset() {
		return yOffset;
	}

	public int getSize() {
		return size;
	}

	public String getFont() {
		return font;
	}

	public GainColor getColor() {
		return GainColor;
	}



	public TextDescriptor(String _text, int _xOffset,
			int _yOffset, int _size, String _font,GainColor _color) {
		this.text = _text;
		this.xOffset = _xOffset;
		this.yOffset = _yOffset;
		this.size = _size;
		this.font = _font;
		this.GainColor =  _color;
	}




}
