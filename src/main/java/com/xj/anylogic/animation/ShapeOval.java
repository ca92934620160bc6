/*
 * Ellipse centred on the shape position, with horizontal radius r1 and vertical radius r2, filled
 * and then outlined in the current colours. Each radius setter clears the cached stroked outline
 * in _shape only when a value actually changes, so draw then rebuilds it with the new radii.
 */
package com.xj.anylogic.animation;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

public class ShapeOval extends ShapeBase
{
//fields:
   private double r1;
   private double r2;
   
//constructors:
   public ShapeOval()
   {
   }

   public ShapeOval(double x, double y, double r1, double r2)
   {
      _x = x;
      _y = y;
      this.r1 = r1;
      this.r2 = r2;
   }

   public ShapeOval(double radius)
   {
      this(0, 0, radius, radius);
   }

   public ShapeOval(double x, double y, double radius)
   {
      this(x, y, radius, radius);
   }

//methods:
   public void setRadius(double r)
   {
      if (r1 != r || r2 != r)
      {
	 r1 = r;
	 r2 = r;
	 _shape = null;
      }
   }

   public void setRadius(double r1, double r2)
   {
      if (this.r1 != r1 || this.r2 != r2)
      {
	 this.r1 = r1;
	 this.r2 = r2;
	 _shape = null;
      }
   }

   public void setRadius1(double r1)
   {
      if (this.r1 != r1)
      {
	 this.r1 = r1;
	 _shape = null;
      }
   }

   public double getRadius1()
   {
      return r1;
   }

   public void setRadius2(double r2)
   {
      if (this.r2 != r2)
      {
	 this.r2 = r2;
	 _shape = null;
      }
   }

   public double getRadius2()
   {
      return r2;
   }

   public void draw(Graphics2D g)
   {
      preDraw(g);
      g.translate(_x, _y);
      if (_fillColor != null)
      {
	 g.setColor(_fillColor);
	 // The bounding box runs from -r to +r on each axis, so r1 = 5 and r2 = 3 give (-5, -3, 10,
	 // 6); the casts truncate fractional radii.
	 g.fillOval((int)-r1, (int)-r2, (int)(2*r1), (int)(2*r2));
      }
      if (_lineColor != null)
      {
	 g.setColor(_lineColor);
	 // A width of 1 uses plain drawOval; any other width fills the outline made by _stroke, which
	 // is built once and reused until a radius changes.
	 if (_lineWidth != 1)
	 {
	    if (_shape == null)
	       _shape = _stroke.createStrokedShape(new Ellipse2D.Double(-r1, -r2, 2*r1, 2*r2));
	    g.fill(_shape);
	 }
	 else
	    g.drawOval((int)-r1, (int)-r2, (int)(2*r1), (int)(2*r2));
      }
   }

   public boolean contains(double x, double y)
   {
      // The cached stroked outline is tested when it exists, otherwise the full ellipse area; both
      // are centred at the origin rather than at the position.
      return contains(_shape != null?_shape:new Ellipse2D.Double(-r1, -r2, 2*r1, 2*r2),
		      x, y);
   }

   public double getWidth()
   {
      return 2*r1;
   }

   public double getHeight()
   {
      return 2*r2;
   }

}
