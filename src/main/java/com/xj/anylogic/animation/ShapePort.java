/*
 * Named shape drawn as a fixed 10 by 10 square centred on its position; it reports its type as
 * TYPE_PORT.
 */
package com.xj.anylogic.animation;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class ShapePort extends ShapeNamed
{
//fields:
   private final static double size = 10;

//methods:
   public Dimension getSize()
   {
      return new Dimension((int)size, (int)size);
   }

   public double getHeight()
   {
      return size;
   }

   public double getWidth()
   {
      return size;
   }

   public Rectangle getBounds()
   {
      // Example: position (100, 100) gives bounds (95, 95, 10, 10).
      int x = (int)(getX() - getWidth() / 2);
      int y = (int)(getY() - getHeight() / 2);
      return new Rectangle(x, y, (int)getWidth(), (int)getHeight());
   }

   public int getType()
   {
      return TYPE_PORT;
   }

   /**
    * The origin here is the shape position set by ShapeNamed.draw, so the square is drawn from
    * -w/2 to +w/2.
    */
   protected void doDraw(Graphics2D g)
   {
      //draw center in (0,0)
      int w = (int)(size);
      int h = (int)(size);
      if (_fillColor != null)
      {
	 g.setColor(_fillColor);
	 g.fillRect(-w/2, -h/2, w, h);
      }
      if (_lineColor != null)
      {
	 g.setColor(_lineColor);
	 if (_lineWidth != 1)
	 {
	    // The stroked outline is built once; the size is constant, so nothing in this class clears
	    // it.
	    if (_shape == null)
	       _shape = _stroke.createStrokedShape(new Rectangle2D.Double(-w/2d, -h/2d, w, h));
	    g.fill(_shape);
	 }
	 else
	    g.drawRect(-w/2, -h/2, w, h);
      }
   }
}
