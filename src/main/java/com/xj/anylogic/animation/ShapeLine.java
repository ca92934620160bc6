package com.xj.anylogic.animation;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * A straight segment stored as a start point (_x, _y) plus a delta to the end point, so moving the
 * start keeps the end fixed only through the setPoint1 methods.
 */
public class ShapeLine extends ShapeBase
{
//fields:
   protected int beginStyle = STYLE_NONE;
   protected double beginSize = 1;
   protected int endStyle = STYLE_NONE;
   protected double endSize = 1;

   private double _dx = 0;//second point = first point + delta
   private double _dy = 0;
  
   public static final int STYLE_NONE = 0;
   public static final int STYLE_ARROW = 1;

//constructors:
   public ShapeLine()
   {
   }

   public ShapeLine(double x1, double y1, double x2, double y2)
   {
      _x = x1;
      _y = y1;
      _dx = x2 - x1;
      _dy = y2 - y1;
   }

//methods:
   public void draw(Graphics2D g)
   {
      if (_lineColor == null)
	 return;
      g.setColor(_lineColor);
      preDraw(g);
      g.translate(_x, _y);
      g.rotate(Math.atan2(_dy, _dx));
      // Arrow length grows with line width and is truncated to whole pixels, e.g. width 2 gives
      // 3*2+7 = 13.
      double arrowSize = (int)((3 * _lineWidth) + 7);
      double lineLength = (int)Math.sqrt(_dy * _dy + _dx * _dx);
      int beginLength = (int)(beginStyle == STYLE_ARROW ? (arrowSize * beginSize) : 0);
      int endLength = (int)(endStyle == STYLE_ARROW ? (arrowSize * endSize) : 0);
      // The body is what is left after both arrowheads; it can go to zero or below on short lines,
      // and then only the heads are drawn.
      int bodyLength = (int)(lineLength - beginLength - endLength);
      if (beginLength > 0)
      {
	 // Arrowhead is a triangle two thirds as wide as it is long, e.g. length 13 gives half width
	 // 4.
	 int halfWidth = beginLength / 3;
	 int x[] = {0, beginLength, beginLength, 0};
	 int y[] = {0, -halfWidth, halfWidth, 0};
	 g.fillPolygon(x, y, x.length);
	 // Moves the origin to the arrow base so the body starts where the head ends.
	 g.translate(beginLength, 0);
      }
      if (bodyLength > 0)
      {
	 if (_lineWidth != 1)
	 {
	    // The stroked body is cached in _shape; every setter that changes a point or an arrow
	    // clears it so it is rebuilt with the new length.
	    if (_shape == null)
	       _shape = _stroke.createStrokedShape(new Line2D.Double(0,0, bodyLength, 0));
	    g.fill(_shape);
	 }
	 else
	    g.drawLine(0, 0, bodyLength, 0);
      }
      if (endLength > 0)
      {
	 int halfWidth = endLength / 3;
	 int x[] = {0, endLength, 0, 0};
	 int y[] = {-halfWidth, 0, halfWidth, -halfWidth};
	 // Moves past the body; when the begin arrow was drawn the origin is already at its base, so
	 // the end head lands at the line's far end.
	 g.translate(bodyLength, 0);
	 g.fillPolygon(x, y, x.length);
      }
   }

   /**
    * Sets the coordinates of first point.
    * 
    * @param  x New coordinate.
    * @param  y New coordinate. 
    * @see    #setPoint1X
    * @see    #setPoint1Y
    * @see    #getPoint1
    * @see    #getPoint2
    * @see    #setPoint2
    * @see    #getPointX
    * @see    #getPointY
    * @see    #setPoint
    */
   public void setPoint1(double x, double y)
   {
      setPoint1X(x);
      setPoint1Y(y);
   }

   /**
    * Sets the X coordinate of line's first point.
    * 
    * @param  x New X coordinate. 
    * @see    #setPoint1
    */
   public void setPoint1X(double x)
   {
      if (x != _x)
      {
	 // Keeps the absolute end point unchanged while the start moves, so _dx is recomputed from it.
	 double persist = _x + _dx;
	 _x = x;
	 _dx = persist - _x;
	 _shape = null;
      }
   }

   /**
    * Sets the Y coordinate of line's first point.
    * 
    * @param  y New Y coordinate. 
    * @see    #setPoint1
    */
   public void setPoint1Y(double y)
   {
      if (y != _y)
      {
	 double persist = _y + _dy;
	 _y = y;
	 _dy = persist - _y;
	 _shape = null;
      }
   }

   /**
    * Sets the coordinates of second point.
    * 
    * @param  x New coordinate.
    * @param  y New coordinate. 
    * @see    #setPoint2X
    * @see    #setPoint2Y
    * @see    #getPoint2
    * @see    #getPoint1
    * @see    #setPoint1
    * @see    #getPointX
    * @see    #getPointY
    * @see    #setPoint
    */
   public void setPoint2(double x, double y)
   {
      setPoint2X(x);
      setPoint2Y(y);
   }
   
   /**
    * Sets the X coordinate of line's second point.
    * 
    * @param  x New X coordinate. 
    * @see    #setPoint2
    */
   public void setPoint2X(double x) 
   {
      // Only the delta changes; the start point stays where it is.
      if (_dx != (x - _x))
      {
	 _dx = x - _x;
	 _shape = null;
      }
   }

   /**
    * Sets the Y coordinate of line's second point.
    * 
    * @param  y New Y coordinate. 
    * @see    #setPoint2
    */
   public void setPoint2Y(double y) 
   {
      if (_dy != (y - _y))
      {
	 _dy = y - _y;
	 _shape = null;
      }
   }

   public Point2D.Double getPoint1()
   {
      return new Point2D.Double(_x, _y);
   }

   public Point2D.Double getPoint2()
   {
      return new Point2D.Double(_x + _dx, _y + _dy);
   }

   /**
    * Index 0 is the start point and 1 the end point; any other index throws.
    */
   public synchronized void setPoint(int i, double x, double y)
   {
      switch(i)
      {
	 case 0:
	    setPoint1(x, y);
	    break;
	 case 1:
	    setPoint2(x, y);
	    break;
	 default:
	    throw new ArrayIndexOutOfBoundsException(i);
      }
   }

   public synchronized void setPointX(int i, double x)
   {
      switch(i)
      {
	 case 0:
	    setPoint1X(x);
	    break;
	 case 1:
	    setPoint2X(x);
	    break;
	 default:
	    throw new ArrayIndexOutOfBoundsException(i);
      }
   }

   public synchronized double getPointX(int i)
   {
      switch(i)
      {
	 case 0:
	    return _x;
	 case 1:
	    return _x + _dx;
	 default:
	    throw new ArrayIndexOutOfBoundsException(i);
      }
   }

   public synchronized void setPointY(int i, double y)
   {
      switch(i)
      {
	 case 0:
	    setPoint1Y(y);
	    break;
	 case 1:
	    setPoint2Y(y);
	    break;
	 default:
	    throw new ArrayIndexOutOfBoundsException(i);
      }
   }

   public synchronized double getPointY(int i)
   {
      switch(i)
      {
	 case 0:
	    return _y;
	 case 1:
	    return _y + _dy;
	 default:
	    throw new ArrayIndexOutOfBoundsException(i);
      }
   }

   public double length()
   {
      return Math.sqrt(_dx * _dx + _dy * _dy);
   }

   /**
    * Corners are truncated to int before the width and height are taken, so a horizontal or
    * vertical line gives a zero-size rectangle.
    */
   public Rectangle getBounds()
   {
      int x1 = (int)_x;
      int y1 = (int)_y;
      int x2 = (int)(_x + _dx);
      int y2 = (int)(_y + _dy);
      int x;
      int w;
      if (x1 < x2)
      {
	 x = x1;
	 w = x2 - x1;
      }
      else
      {
	 x = x2;
	 w = x1 - x2;
      }
      int y;
      int h;
      if (y1 < y2)
      {
	 y = y1;
	 h = y2 - y1;
      }
      else
      {
	 y = y2;
	 h = y1 - y2;
      }
      return new Rectangle(x, y, w, h);
   }

   public synchronized int getPoints()
   {
      return 2;
   }

   public boolean contains(double x, double y)
   {
      AffineTransform at = new AffineTransform();
      // When the owner group flips Y, the transform and the tested y are both mirrored so the test
      // runs in the same space as drawing.
      boolean flip = getOwnerGroup() != null? getOwnerGroup().isFlippedY():false;
      int scaleY = flip? -1: 1;
      at.scale(1, scaleY);
      at.rotate(getRotation(), getCenterX(), getCenterY());
      at.translate(getX(), getY());
      at.scale(1, scaleY);
      Point2D.Double point1 = new Point2D.Double(0, 0);
      Point2D.Double point2 = new Point2D.Double(_dx, _dy);
      Point2D tp1 = at.transform(point1, null);
      Point2D tp2 = at.transform(point2, null);
      double dist = new Line2D.Double(tp1, tp2).ptSegDist(x, scaleY * y);
      // A hit is within half the line width of the segment, and at least within one pixel.
      if (dist <= Math.max(_lineWidth / 2, 1))
      {
	 return true;
      }
      return false;
   }

   public int getBeginStyle()
   {
      return beginStyle;
   }

   public void setBeginStyle(int beginStyle)
   {
      // Values other than STYLE_NONE and STYLE_ARROW are ignored and the old style is kept.
      if (beginStyle == STYLE_NONE || beginStyle == STYLE_ARROW)
      {
	 this.beginStyle = beginStyle;
	 _shape = null;
      }
   }

   public int getEndStyle()
   {
      return endStyle;
   }

   public void setEndStyle(int endStyle)
   {
      if (endStyle == STYLE_NONE || endStyle == STYLE_ARROW)
      {
	 this.endStyle = endStyle;
	 _shape = null;
      }
   }

   public double getBeginSize()
   {
      return beginSize;
   }
   
   public void setBeginSize(double beginSize)
   {
      // Negative sizes are ignored; zero is accepted and hides the arrowhead.
      if (beginSize < 0)
	 return;
      this.beginSize = beginSize;
      _shape = null;
   }

   public double getEndSize()
   {
      return endSize;
   }
   
   public void setEndSize(double endSize)
   {
      if (endSize < 0)
	 return;
      this.endSize = endSize;
      _shape = null;
   }

}
