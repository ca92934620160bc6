/*
 * A Swing text document that accepts only edits that leave the whole text a valid number of a
 * chosen type. Each insert or remove first builds the text the edit would produce and passes it to
 * checkProposedText. The edit reaches PlainDocument only if that check accepts it; otherwise it is
 * dropped without any error. The type code sets both how the text is parsed and the default
 * limits.
 */
package com.xj.anylogic.animation;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class NumericDocument extends PlainDocument
{

	/**
	 * The bounds are swapped if given in reverse, and a NaN bound also takes this branch. Each
	 * bound is then replaced by the type's own limit if it lies outside it. For BYTE with -500 and
	 * 50, min becomes -128 and max stays 50.
	 */
	public NumericDocument(int mode, double minval, double maxval)
	{
		double min;
		double max;
		if (!(minval <= maxval))
		{
			min = maxval;
			max = minval;
		} else
		{
			min = minval;
			max = maxval;
		}
		minValue = (min <= getMaxValue(mode)) && (min >= getMinValue(mode)) ? min : getMinValue(mode);
		maxValue = (max <= getMaxValue(mode)) && (max >= getMinValue(mode)) ? max : getMaxValue(mode);
		numericType = mode;
	}

	public NumericDocument(int mode, long min, long max)
	{
		this(mode, (double) min, (double) max);
	}

	public NumericDocument(int mode)
	{
		this(mode, getMinValue(mode), getMaxValue(mode));
	}

	public NumericDocument()
	{
		this(INT);
	}

	int getMode()
	{
		return numericType;
	}

	private static double getMaxValue(int numericType)
	{
		switch( numericType )
		{
		case BYTE:
			return Byte.MAX_VALUE;

		case SHORT:
			return Short.MAX_VALUE;

		case INT:
			return Integer.MAX_VALUE;

		case LONG:
			return Long.MAX_VALUE;

		case FLOAT:
			return Float.MAX_VALUE;

		case DOUBLE:
			return Double.MAX_VALUE;

		case BOOLEAN:
			return 1;
		}
		return Double.MAX_VALUE;
	}

	private static double getMinValue(int numericType)
	{
		switch( numericType )
		{
		case BYTE:
			return Byte.MIN_VALUE;

		case SHORT:
			return Short.MIN_VALUE;

		case INT:
			return Integer.MIN_VALUE;

		case LONG:
			return Long.MIN_VALUE;

		case FLOAT:
			return Float.MIN_VALUE;

		case DOUBLE:
			return Double.MIN_VALUE;

		case BOOLEAN:
			return 0;
		}
		return Double.MIN_VALUE;
	}

	public void remove(int offset, int length) throws BadLocationException
	{
		// Removals go through the same check, so one that leaves unparsable text is ignored; for
		// DOUBLE, deleting the 5 from "1e5" leaves "1e", which is refused.
		String s = getText(0, getLength());
		String proposedText = s.substring(0, offset) + s.substring(offset + length);
		if( checkProposedText(proposedText) )
			super.remove(offset, length);
	}

	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
	{
		String s = getText(0, getLength());
		String proposedText = s.substring(0, offset) + str + s.substring(offset);
		if( checkProposedText(proposedText) )
			super.insertString(offset, str, attr);
	}

	/**
	 * Partial forms accepted here are empty text, a lone "+" for non-integer types, and a lone "-"
	 * unless an integer type has a minimum of zero or more. For INT with min 0, "-" is refused;
	 * for DOUBLE it is kept so typing can continue.
	 */
	private boolean checkProposedText(String proposedText)
	{
		if( proposedText.length() == 0 )
			return true;
		if( proposedText.equalsIgnoreCase("+") && !isIntegerType(numericType) )
			return true;
		if( proposedText.equalsIgnoreCase("-") && !(isIntegerType(numericType) && !(minValue < 0)) )
			return true;
		double value;
		try
		{
			// Integer types are parsed as long, so a value like "1.5" is rejected, and the long is
			// then checked against the limits. A number that more digits can still bring into
			// range, such as 1 on the way to 15 with a minimum of 10, is let through.
			if( isIntegerType(numericType) )
				value = Long.parseLong(proposedText);
			else
				value = Double.parseDouble(proposedText);
		} catch( NumberFormatException e )
		{
			return false;
		}
		// Only integer types are range-checked, so floating text is accepted whenever it parses. A
		// value above the maximum is refused only if it is not negative, and one below the minimum
		// only if it is not positive. With limits -20 and 20, both "25" and "-25" are refused.
		if( isIntegerType(numericType) )
			if( value > maxValue && value >= 0 || value < minValue && value <= 0 )
				return false;
		return true;
	}

	private static boolean isIntegerType(int numericType)
	{
		// BOOLEAN counts as an integer type, so its text is parsed as a long limited to 0 and 1.
		return (numericType != NONE) && (numericType != FLOAT) && (numericType != DOUBLE);
	}
	protected int numericType;
	protected double maxValue;
	protected double minValue;
	public static final int NONE = -1;
	public static final int BYTE = 0;
	public static final int SHORT = 1;
	public static final int INT = 2;
	public static final int LONG = 3;
	public static final int FLOAT = 4;
	public static final int DOUBLE = 5;
	public static final int BOOLEAN = 6;

	{
		// Runs before every constructor body, which then overwrites all three values.
		numericType = NONE;
		maxValue = Double.MAX_VALUE;
		minValue = Double.MIN_VALUE;
	}
}
