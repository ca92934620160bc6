/*
 * A rectangle shape of a given width and height, drawn at its position with the fill and line
 * colors it inherits. draw moves the origin to _x, _y and wraps the drawing between two
 * flipGraphics calls. For line widths other than 1 it fills a stroked outline cached in _shape,
 * and every size setter clears that cache when the size changes. contains tests against the cached
 * outline when one exists, otherwise against a plain rectangle of the current size.
 */
package com.xj.anylogic.animation;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class ShapeRect extends ShapeBase
{
   /**
    * Sizes are kept as doubles but the fill and thin outline truncate them, so a width of 10.7
    * draws 10 pixels wide, while the stroked outline uses 10.7.
    */
   protected double _width;
   protected double _height;

   public ShapeRect() {}
   public ShapeRect(double x, double y, double width, double height) {
      this._x = x;
      this._y = y;
      this._width = width;
      this._height = height;
   }
   /**
    * Only the size is set; _x and _y keep the values the inherited fields already hold.
    */
   public ShapeRect(double width, double height) {
      this._width = width;
      this._height = height;
   }

   public void
   draw(Graphics2D g)
   {
      preDraw(g);
      g.translate(_x, _y);
      flipGraphics(g);
      if(_fillColor != null) {
         g.setColor(_fillColor);
         g.fillRect(0, 0, (int)_width, (int)_height);
      }
      if(_lineColor != null) {
         g.setColor(_lineColor);
         // Width 1 uses drawRect; other widths fill the outline shape built by _stroke.
         if(_lineWidth != 1.0) {
            // stroked outline is created lazily and cached in _shape
            if(_shape == null)
               _shape = _stroke.createStrokedShape(
                  new Rectangle2D.Double(0, 0, _width, _height));
            g.fill(_shape);
         } else
            g.drawRect(0, 0, (int)_width, (int)_height);
      }
      flipGraphics(g);
   }

   /**
    * The cache is cleared only on a real change, so setting the same size again keeps the stroked
    * outline.
    */
   public void
   setSize(double width, double height)
   {
      // invalidate shape
      if(_width != width || _height != height) {
         this._width  = width;
         this._height = height;
         this._shape  = null;
      }
   }
   public Dimension
   getSize() { return new Dimension((int)_width, (int)_height); }

   public void
   setWidth(double width)
   {
      if(this._width != width) {
         this._width = width;
         this._shape = null;
      }
   }
   // alias for setWidth()
   public void
   setSizeX(double width) { setWidth(width); }
   public double
   getWidth() { return this._width; }
   public void
   setHeight(double height)
   {
      if(this._height != height) {
         this._height = height;
         this._shape  = null;
      }
   }
   // alias for setHeight()
   public void
   setSizeY(double height) { setHeight(height); }
   public double
   getHeight() { return this._height; }

   public boolean
   contains(double mx, double my)
   {
      // While a stroked outline is cached the hit test uses that outline shape; before the first
      // thick-line draw it uses the rectangle from 0,0 with the current size.
      return contains(
         _shape != null? _shape:
            new Rectangle2D.Double(0, 0, getWidth(), getHeight()),
         mx, my);
   }
}
