package com.xj.anylogic.animation;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

/**
 * Indicator
 */
abstract class ShapeIndicator extends ShapeBase
{
	// Parameters
	/**
	 * Sets new value.
	 */
	public void setValue ( double v )
	{
		// The value is not clamped to the min and max bounds; callers may pass any number.
		value = v;
	}

	/**
	 * Returns current value.
	 */
	public double getValue()
	{
		return value;
	}


	/**
	 * Sets new max value.
	 */
	public void setMaxValue ( double v )
	{
		maxValue = v;
	}

	/**
	 * Returns current max value.
	 */
	public double getMaxValue()
	{
		return maxValue;
	}


	/**
	 * Sets new min value.
	 */
	public void setMinValue ( double v )
	{
		minValue = v;
	}

	/**
	 * Returns current min value.
	 */
	public double getMinValue()
	{
		return minValue;
	}

	/**
	 * Sets min value and max value.
	 */
	public void setBounds ( double min, double max )
	{
		// Min is set before max with no check, so a min above max is stored as given.
		setMinValue ( min );
		setMaxValue ( max );
	}


	/**
	 * Sets width.
	 */
	public void setWidth ( double w )
	{
		width = w;
	}

	/**
	 * Returns width.
	 */
	public double getWidth()
	{
		return width;
	}

	/**
	 * Sets height.
	 */
	public void setHeight ( double h )
	{
		height = h;
	}

	/**
	 * Returns height.
	 */
	public double getHeight()
	{
		return height;
	}

	/**
	 * Sets width and height.
	 */
	public void setSize ( double w, double h )
	{
		// Writes the fields directly, bypassing setWidth and setHeight; subclasses overriding
		// those will not see this change.
		width = w;
		height = h;
	}


	/**
	 * Shows current value?
	 */
	public void setShowValue ( boolean b )
	{
		showValue = b;
	}

	/**
	 * Shows value?
	 */
	public boolean isShowValue()
	{
		return showValue;
	}

	/**
	 * Shows scale?
	 */
	public void setShowScale ( boolean b )
	{
		showScale = b;
	}

	/**
	 * Shows scale?
	 */
	public boolean isShowScale()
	{
		return showScale;
	}

	/**
	 * Sets the color of handle (current position value).
	 */
	public void setValueColor ( Color c )
	{
		valueColor = c;
	}

	/**
	 * Returns the color of handle (current position value).
	 */
	public Color getValueColor()
	{
		return valueColor;
	}

	/**
	 * Sets the color of scale.
	 */
	public void setScaleColor ( Color c )
	{
		scaleColor = c;
	}

	/**
	 * Returns the color of scale.
	 */
	public Color getScaleColor()
	{
		return scaleColor;
	}


	/**
	 * Sets the font.
	 */
	public void setFont ( Font font )
	{
		this.font = font;
	}

	/**
	 * Gets the font.
	 */
	public Font getFont ()
	{
		return font;
	}


	// Members
	/**
	 * Current value.
	 */
	private double value = 0;

	/**
	 * Maximum value.
	 */
	private double maxValue = 1;

	/**
	 * Minimum value.
	 */
	private double minValue = 0;

	/**
	 * Width.
	 */
	private double width;

	/**
	 * Height.
	 */
	private double height;

	/**
	 * Shows current value?
	 */
	private boolean showValue = true;

	/**
	 * Shows scale?
	 */
	private boolean showScale = true;

	/**
	 * Color of indicator.
	 */
	private Color valueColor = Color.red;

	/**
	 * Color of scale.
	 */
	private Color scaleColor = Color.black;

	/**
	 * Font.
	 */
	private Font font = null;


	// Java interface
	/**
	 * Checks is the point is inside the shape bounds.
	 */
	public boolean contains ( double x, double y )
	{
		// The hit rectangle sits at the shape's local origin, and the sizes are truncated to whole
		// pixels.
		return contains ( new Rectangle ( 0, 0, (int)getWidth(), (int)getHeight() ), x, y );
	}

}
