package com.xj.anylogic.animation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;

/**
 * Shape for drawing any text (text checker, etc.)
 */
public class Shape3DText2D extends Shape3DTextureDrawing
{

  /**
   * sets font characteristics
   * @param name - specifies name of the font
   * @param size - specifies size of the font
   */
  public void setFont(String name, int size)
  {
    m_fontName = name;
    m_fontSize = size;
    
    updateFont();
  }
  
  /**
   * sets font characteristics
   * @param name - specifies name of the font
   * @param size - specifies size of the font
   * @param style - specifies style of the font
   */
  public void setFont(String name, int size, int style)
  {
    m_fontName = name;
    m_fontSize = size;
    m_fontStyle = style;
    
    updateFont();
  }
  
  /**
   * Returns font characteristics
   */
  public Font getFont()
  {
    return m_font;
  }

  /**
   * Sets color for the text
   */
  public void setFontColor(Color fontColor)
  {
    m_fontColor = fontColor;
    
    updateFontColor();
  }
  
  /** 
   * Returns color of the text
   */
  public Color getFontColor()
  {
    return m_fontColor;
  }

  /**
   * Sets text to draw
   * @param text - text to draw
   */
  public void setText(String text)
  {
    m_text = text;
    updateText();
  }
  
  /**
   * Sets text to draw
   * @param value - value to draw
   */
  public void setText(double value)
  {
    // Uses the default locale's number format, so separators depend on where it runs.
    m_text = NumberFormat.getInstance().format(value);
    updateText();
  }

  /**
   * Sets text to draw
   * @param value - value to draw
   */
  public void setText(int value)
  {
    m_text = ""+value;
    updateText();
  }
  
  /**
   * Sets text to draw
   * @param value - value to draw
   */
  public void setText(boolean value)
  {
    m_text = ""+value;
    updateText();
  }

  /** 
   * Update font after font or font name was changed.
   * Creates new font object and refresh drawing
   */
  protected void updateFont()
  {
    m_font = new Font(m_fontName, m_fontStyle, m_fontSize);
    updateDrawing();
  }
  
  /**
   * Updates color of font after it's changed and refreshes drawing
   */
  protected void updateFontColor()
  {
    updateDrawing();
  }

  /**
   * Refresh drawing when text is changed
   */
  protected void updateText()
  {
    updateDrawing();
  }
  
  /**
   * Renders current text by specified font into Image and 
   * converts this image into ImageComponent, to be set as a texture for this shape
   */
  protected ImageComponent prepareDrawing()
  {
    // Null or empty text yields no image, which clears the texture.
    if (m_text == null || m_text.length() == 0)
      return null;
    
    Vector strings = parseText(m_text);

    // Text made only of line breaks gives no tokens and is treated as empty.
    if (strings.isEmpty())
      return null;

    Dimension drawingSize = getDrawingSize(strings, m_font);
    
    // The image is enlarged by 12% and drawing is scaled by the same factor, so text fills the
    // larger image at the same proportions.
    final double scaler = 1.12;
    
    drawingSize.setSize(drawingSize.getWidth() * scaler, drawingSize.getHeight() * scaler);
    
    // Grows each side to at least the next power of two, which many texture implementations need.
    correctDrawingSize(drawingSize);
    
    BufferedImage image = new BufferedImage(drawingSize.width, 
                                            drawingSize.height, 
                                            BufferedImage.TYPE_INT_ARGB);
    
    final Graphics2D g2d = image.createGraphics();
    // A fully transparent background so only the glyphs show on the texture.
    final Color bg = new Color(0f / 255f, 0f / 255f, 0f /255f, 0f / 255f);
    // The text colour is forced fully opaque, whatever alpha the set colour had.
    final Color fg = new Color(m_fontColor.getRed(), m_fontColor.getGreen(), m_fontColor.getBlue(), 255);
    
    g2d.setColor(bg);
    g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
    g2d.setFont(m_font);
    g2d.setColor(fg);
    g2d.scale(scaler, scaler);
    
    Iterator it = strings.iterator();
    
    // Line spacing is 1.21 times the font size; getDrawingSize uses the same factor so all lines
    // fit. The first baseline sits one step down so the top line is not clipped.
    final float step = getFont().getSize2D() * 1.21f;
    float yPos = step;
    
    while (it.hasNext()) {
      g2d.drawString((String)it.next(), 0, yPos);
      yPos += step;
    }
    g2d.dispose();

    return new ImageComponent2D(ImageComponent.FORMAT_RGBA, image);
  }

  private void correctDrawingSize(Dimension drawingSize)
  {
    int w = 1, h = 1;
    int nw = 1, nh = 1;
    
    // Doubles w until it covers the width, stopping after 31 steps; a width of 100 gives 128.
    for (nw = 1; nw < 32 && drawingSize.getWidth() > w; ++nw, w *= 2)
      ;
    
    for (nh = 1; nh < 32 && drawingSize.getHeight() > h; ++nh, h *= 2)
      ;
    
    // Takes the larger of the measured size and the power of two, which is the power of two unless
    // the loop limit was reached.
    drawingSize.setSize(Math.max(drawingSize.getWidth(), w), Math.max(drawingSize.getHeight(), h));
  }

  /**
   * Text may contain several strings, delimited by LF symbols.
   * Here we parse text into vector of strings, delimited by LF symbols.
   * @param text
   */
  private Vector parseText(String text)
  {
    Vector strings = new Vector();
    // Consecutive line breaks collapse, so blank lines are dropped rather than kept as empty rows.
    StringTokenizer stk = new StringTokenizer(text, "\n");
    
    while (stk.hasMoreTokens()) {
      strings.add(stk.nextToken());
    }
    
    return strings;
  }

  /**
   * Calculates size of area, which is required to draw all strings by specified font
   * @param strings - vector of strings to be drawed
   * @param font - font to use
   */
  private Dimension getDrawingSize(Vector strings, Font font)
  {
    double width = 0.0d;
    
    // Measures with no transform, antialiasing or fractional metrics, so widths may differ
    // slightly from the real drawing.
    FontRenderContext renderContext = new FontRenderContext(null, false, false);
    
    for (Iterator it = strings.iterator(); it.hasNext();)
    {
      Rectangle2D rect = font.getStringBounds((String)it.next(), renderContext);
      
      if (rect.getWidth() > width)
        width = rect.getWidth();
    }
    
    // Height counts lines times the same 1.21 line step used when drawing.
    double height = (strings.size() * font.getSize2D() * 1.21d);
    
    Dimension dims = new Dimension();
    
    dims.setSize(width, height);
    
    return dims;
  }

  /** 
   * Text to be rendered */
  private String m_text = "";
  /** 
   * Name of the font used */
  private String m_fontName = "Tahoma";
  /** 
   * Size of the font used */
  private int m_fontSize = 11;
  /** 
   * Style of the font used */
  private int m_fontStyle = Font.PLAIN;
  /** 
   * Font used */
  private Font m_font = new Font(m_fontName, m_fontStyle, m_fontSize);
  /** 
   * Color of the font */
  private Color m_fontColor = Color.white;
}
