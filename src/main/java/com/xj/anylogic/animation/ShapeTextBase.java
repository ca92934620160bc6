package com.xj.anylogic.animation;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Shared font and color handling for text shapes; subclasses store the text itself.
 */
public abstract class ShapeTextBase
   extends ShapeBase
{
   /**
    * Builds the default Tahoma 11 plain font so getFont never returns null after construction.
    */
   public ShapeTextBase() { updateFont(); }

   public ShapeTextBase(String fontName, int fontSize, int fontStyle)
   {
      setFont(fontName, fontSize, fontStyle);
   }

   /**
    * Sets font name and font size.
    * @param fontName font name
    * @param fontSize font size in pixels
    */
   public void setFont(String fontName, int fontSize)
   {
      setFontFace(fontName);
      setFontSize(fontSize);
   }

   /**
    * Sets font size.
    * @param fontSize font size in pixels
    */
   public void setFontSize(int fontSize)
   {
      // Sizes of zero or less are ignored and the previous size is kept.
      if(fontSize <= 0)
         return;
      if(size != fontSize) {
         size = fontSize;
         updateFont();
      }
   }

   /**
    * Returns font size.
    * @return font size in pixels
    */
   public int getFontSize()
   {
      return size;
   }

   /**
    * Sets font name.
    * @param fontName font name
    */
   public void setFontFace(String fontName)
   {
      // A null or empty name is ignored and the previous face is kept.
      if(fontName == null || fontName.equals(""))
         return;
      if(!face.equals(fontName)) {
         face = fontName;
         updateFont();
      }
   }

   /**
    * Returns font name.
    * @return font font name
    */
   public String getFontFace()
   {
      return face;
   }

   /**
    * Sets font style.
    * @param fontStyle one of Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD|Font.ITALIC
    */
   public void setFontStyle(int fontStyle)
   {
      // Any style other than the four listed combinations is ignored.
      if(fontStyle != Font.PLAIN && fontStyle != Font.BOLD && fontStyle != Font.ITALIC && fontStyle != (Font.BOLD|Font.ITALIC))
         return;
      if(style != fontStyle) {
         style = fontStyle;
         updateFont();
      }
   }

   /**
    * Returns font style. One of
    * Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD|Font.ITALIC.
    * @return font style
    */
   public int getFontStyle()
   {
      return style;
   }

   /**
    * Sets font name, size and style at once.
    * @param fontName font name
    * @param fontSize font size in pixels
    * @param fontStyle font style (@see setFontStyle)
    */
   public void setFont(String fontName, int fontSize, int fontStyle)
   {
      // Unlike the single setters, this form applies its arguments without validation.
      face = fontName;
      size = fontSize;
      style = fontStyle;
      updateFont();
   }

   /**
    * Returns current font.
    * @return font
    */
   public Font getFont()
   {
      return font;
   }

   private void updateFont()
   {
      font = new Font(face, style, size);
   }

   /**
    * Sets font color.
    * @param color font color
    */
   public void setFontColor(Color color)
   {
      fontColor = color;
   }

   /**
    * Returns font color.
    * @return font color
    */
   public Color getFontColor() { return fontColor; }

   /**
    * Sets text.
    * @param str String to display
    */
   public abstract void setText(String str);


   /**
    * Sets text.
    * @param value double to display
    */
   public void setText(double value)
   {
      // The shared NumberFormat uses the default locale, so the decimal and grouping symbols vary
      // with it.
      setText(cachedFormatter.format(value));
   }

   /**
    * Sets text.
    * @param value int to display
    */
   public void setText(int value)
   {
      setText("" + value);
   }

   /**
    * Sets text.
    * @param value boolean to display
    */
   public void setText(boolean value)
   {
      setText("" + value);
   }

   /**
    * Returns current text.
    * @return current text
    */
   public abstract String getText();

   /**
    * Returns double value of current text,
    * assumes text was set by setText(double).
    * @return double value of text
    */
   public double getDouble()
   {
      try {
         // An unparsable text yields 0.
         return cachedFormatter.parse(getText()).doubleValue();
      } catch(ParseException pe) { }
      return 0;
   }

   /**
    * Returns integer value of current text,
    * assumes text was set by setText(int).
    * @return int value of text
    */
   public int getInt()
   {
      try {
         return cachedFormatter.parse(getText()).intValue();
      } catch(ParseException pe) { }
      return 0;
   }

   /**
    * Returns boolean value of current text,
    * assumes text was set by setText(boolean).
    * @return true or false
    */
   public boolean getBoolean()
   {
      try {
         // Numeric text is true when nonzero; "true" or "false", as set by setText(boolean),
         // fails to parse and is read as a word.
         return cachedFormatter.parse(getText()).byteValue() == 0? false: true;
      } catch(ParseException pe) { }
      return Boolean.valueOf(getText()).booleanValue();
   }

   /*
    * Draw this object on the given canvas.
    * @param g canvas on which to draw
    */
   public abstract void draw(Graphics2D g);

   /**
    * Font face
    */
   private String face = "Tahoma";

   /**
    * Font size
    */
   private int size = 11;

   /**
    * Font style
    */
   private int style = Font.PLAIN;

   /**
    * Font
    */
   private Font font = null;

   /**
    * Font drawing color
    */
   private Color fontColor = Color.black;

   // shared format object for converting between numbers and text
   private static NumberFormat cachedFormatter = NumberFormat.getInstance();
}
