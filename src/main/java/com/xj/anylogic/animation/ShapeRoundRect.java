/*
 * A rectangle with rounded corners, where the corner arc is twice the radius truncated to an
 * integer. For example r = 2.4 gives an arc of 4, while r = 0.3 gives 0, and an arc of 0 or less
 * falls back to the square-cornered calls. draw, the cached stroked outline and contains all apply
 * that same choice, so hit tests match what is drawn.
 */
package com.xj.anylogic.animation;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

public class ShapeRoundRect extends ShapeRect
{
   /**
    * Corner radius; 0 by default, so a new instance draws square corners until setRadius is
    * called.
    */
   private double r;

   public void
   draw(Graphics2D g)
   {
      preDraw(g);
      g.translate(_x, _y);
      flipGraphics(g);
      int radius = (int)(r * 2);
      if(_fillColor != null) {
         g.setColor(_fillColor);
         if(radius > 0)
            g.fillRoundRect(0, 0, (int)_width, (int)_height, radius, radius);
         else
            g.fillRect(0, 0, (int)_width, (int)_height);
      }
      if(_lineColor != null) {
         g.setColor(_lineColor);
         if(_lineWidth != 1.0) {
            // stroked outline is created lazily and cached in _shape
            if(_shape == null) {
               // The outline is built once per cache lifetime; setRadius and the inherited size
               // setters clear it so a changed arc is rebuilt.
               if(radius > 0)
                  _shape = _stroke.createStrokedShape(
                     new RoundRectangle2D.Double(0, 0, _width, _height,
                        radius, radius));
               else
                  _shape = _stroke.createStrokedShape(
                     new Rectangle2D.Double(0, 0, _width, _height));
            }
            g.fill(_shape);
         } else {
            if(radius > 0)
               g.drawRoundRect(0, 0, (int)_width, (int)_height, radius, radius);
            else
               g.drawRect(0, 0, (int)_width, (int)_height);
         }
      }
      flipGraphics(g);
   }

   public void setRadius(double radius)
   {
      // Clearing _shape only on change keeps the cached outline valid for an unchanged radius.
      if(this.r != radius) {
         this.r = radius;
         this._shape = null;
      }
   }

   public double getRadius() { return this.r; }

   public boolean
   contains(double mx, double my)
   {
      int radius = (int)(r * 2);
      // Uses the cached outline when present, else the same rounded or square shape that draw
      // would choose.
      Shape shape = _shape != null? _shape: (radius > 0)?
         new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(),
             radius, radius):
         new Rectangle2D.Double(0, 0, getWidth(), getHeight());
      return contains(shape, mx, my);
   }
}
