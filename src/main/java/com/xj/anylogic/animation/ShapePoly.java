/*
 * Polyline or polygon whose vertices are kept in points as integer offsets from the shape
 * position. Three caches are built lazily from points and cleared by the mutators: xcoords/ycoords
 * through fillVector, polygon through fillPolygon for bounds and hit testing, and length. draw
 * fills the polygon first. It then either strokes the whole path, or, when an open path has
 * arrows, draws the first and last segments with their arrowheads and the middle segments as one
 * polyline.
 */
package com.xj.anylogic.animation;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Vector;

public class ShapePoly extends ShapeLine
{
//fields:
   private Vector points = new Vector();
   /**
    * One slot longer than points; the last slot repeats the first vertex so a closed outline can
    * be drawn back to its start.
    */
   private int xcoords[] = null;
   private int ycoords[] = null;
   /**
    * A value of -1 marks the cached length as stale.
    */
   private double length = -1;
   private Polygon polygon = null;
   private boolean closed = false;

//constructors:
   public ShapePoly()
   {
   }

//methods:
   public synchronized void draw(Graphics2D g)
   {
      if (_lineColor != null || _fillColor != null)
      {
	 preDraw(g);
	 g.translate(_x, _y);
	 fillVector();
      }
      if (_fillColor != null)
      {
	 g.setColor(_fillColor);
	 g.fillPolygon(xcoords, ycoords, xcoords.length - 1);
      }
      if (_lineColor != null)
      {
	 if (getPoints() < 2) 
	    return;
	 g.setColor(_lineColor);
	 Stroke saveStroke = g.getStroke();
	 if (closed || (beginStyle == STYLE_NONE && endStyle == STYLE_NONE))
	 {
	    g.setStroke(_stroke);
	    // Closed paths use every slot, including the repeated first vertex, so the last edge
	    // returns to the start; open paths stop at the last real vertex.
	    g.drawPolyline(xcoords, ycoords, xcoords.length - (closed ? 0 : 1));
	    g.setStroke(saveStroke);
	    return;
	 }
	 AffineTransform saveTransform = g.getTransform();
	 g.setStroke(new BasicStroke((float)_lineWidth, BasicStroke.CAP_ROUND,
				     BasicStroke.JOIN_ROUND));
	 double arrowSize = (int)((3 * _lineWidth) + 7);
	 // With exactly two points, one segment carries both arrows, so the line at each end is
	 // shortened by both arrowheads.
	 boolean arrows = getPoints()==2 && !closed && beginStyle==STYLE_ARROW && endStyle==STYLE_ARROW;
	 if (beginStyle == STYLE_ARROW)
	 {
	    double dx = xcoords[1] - xcoords[0];
	    double dy = ycoords[1] - ycoords[0];
	    g.translate(xcoords[0], ycoords[0]);
	    g.rotate(Math.atan2(dy, dx));
	    double lineLength = (int)Math.sqrt(dy * dy + dx * dx);
	    int beginLength = (int)(arrowSize * beginSize);
	    int endLength = (int)(arrows? (arrowSize * endSize): 0);
	    int bodyLength = (int)(lineLength - beginLength - endLength);
	    if (beginLength > 0)
	    {
	       int halfWidth = beginLength / 3;
	       int x[] = {0, beginLength, beginLength, 0};
	       int y[] = {0, -halfWidth, halfWidth, 0};
	       g.fillPolygon(x, y, x.length);
	       g.translate(beginLength, 0);
	    }
	    g.drawLine(0, 0, bodyLength, 0);
	 }

	 g.setTransform(saveTransform);
	 //middle segments, without the ones carrying arrows
	 int count = xcoords.length - (closed ? 0 : 1) -
	    (beginStyle == STYLE_ARROW ? 1 : 0) -
	    (endStyle == STYLE_ARROW ? 1 : 0);
	 // count is the number of vertices left for the middle polyline: an open 4-point path with
	 // both arrows gives 5 - 1 - 1 - 1 = 2, drawn from vertex 1 to vertex 2; below 2 there is no
	 // middle part.
	 if (count >= 2)
	 {
	    if (beginStyle == STYLE_ARROW)
	    {
	       int[] xc = new int[count];
	       int[] yc = new int[count];
	       for (int i = 0; i < count; i ++)
	       {
		  xc[i] = xcoords[i + 1];
		  yc[i] = ycoords[i + 1];
	       }
	       g.drawPolyline(xc, yc, count);
	    }
	    else
	    {
	       g.drawPolyline(xcoords, ycoords, 
			      xcoords.length -
			      (closed ? 0 : 1) -
			      (endStyle == STYLE_ARROW ? 1 : 0));
	    }
	 }
	 
	 if (endStyle == STYLE_ARROW)
	 {
	    g.setTransform(saveTransform);
	    // Open paths end at the last real vertex, closed paths at the repeated first vertex in the
	    // final slot.
	    int endPointIndex = xcoords.length - 1 - (closed ? 0 : 1);
	    double dx = xcoords[endPointIndex] - xcoords[endPointIndex - 1];
	    double dy = ycoords[endPointIndex] - ycoords[endPointIndex - 1];
	    g.translate(xcoords[endPointIndex], ycoords[endPointIndex]);
	    g.rotate(Math.atan2(dy, dx));
	    double lineLength = (int)Math.sqrt(dy * dy + dx * dx);
	    int endLength = (int)(arrowSize * endSize);
	    int startLength = (int)(arrows? (arrowSize * beginSize): 0);
	    int bodyLength = (int)(lineLength - endLength - startLength);
	    if (endLength > 0)
	    {
	       int halfWidth = endLength / 3;
	       int x[] = {0, endLength, 0, 0};
	       int y[] = {-halfWidth, 0, halfWidth, -halfWidth};
	       // The arrowhead's tip lies on the end vertex, and the body line is drawn backwards from
	       // the head's base.
	       g.translate(-endLength, 0);
	       g.fillPolygon(x, y, x.length);
	    }
	    g.drawLine(0, 0, -bodyLength, 0);
	 }
	 g.setTransform(saveTransform);
	 g.setStroke(saveStroke);
      }
   }
   
   public void setClosed(boolean flag)
   {
      if (closed != flag)
      {
	 closed = flag;
	 _shape = null;
	 length = -1;
      }
   }

   public boolean isClosed()
   {
      return closed;
   }

   public synchronized void addPoint(double x, double y)
   {
      // Stored relative to the current position and truncated to whole pixels; every cache is
      // cleared so it rebuilds from points.
      points.add(new Point2D.Double((int)(x - _x), (int)(y - _y)));
      xcoords = null;
      ycoords = null;
      _shape = null;
      length = -1;
      polygon = null;
   }

   public synchronized void deletePoint(int point)
   {
      points.remove(point);
      xcoords = null;
      ycoords = null;
      _shape = null;
      length = -1;
      polygon = null;
   }

   public synchronized double getPointX(int point)
   {
      return ((Point2D)points.get(point)).getX() + _x;
   }

   public synchronized double getPointY(int point)
   {
      return ((Point2D)points.get(point)).getY() + _y;
   }

   public synchronized int getPoints()
   {
      return points.size();
   }

   public synchronized void setPoints(int number)
   {
      // New points are added at absolute (0, 0); extra points are removed from the end.
      while(points.size() < number)
	 addPoint(0, 0);
      while(points.size() > number)
	 deletePoint(points.size() - 1);
   }

   public double length()
   {
      if (length < 0)
      {
	 synchronized (this)
	 {
	    double l = 0;
	    // Closed paths add the edge from the last point back to the first, so a square of 4 points
	    // with 10-pixel sides measures 40 closed and 30 open.
	    int num = points.size() + (closed ? 0: -1);
	    for (int i = 0; i < num; i ++)
	    {
	       Point2D.Double p1 = (Point2D.Double)points.get(i);
	       Point2D.Double p2 = (Point2D.Double)points.get(closed && i == num - 1? 0: i + 1);
	       l += Point2D.distance(p1.x, p1.y, p2.x, p2.y);
	    }
	    length = l;
	 }
      }
      return length;
   }

   public synchronized void setPoint(int point, double x, double y)
   {
      setPointX(point, x);
      setPointY(point, y);
   }

   public synchronized void setPointX(int point, double x)
   {
      // The arrays are built first so the cached slot can be updated in place instead of rebuilt.
      fillVector();
      Point2D.Double p = (Point2D.Double)points.get(point);
      // The comparison uses the truncated offset, so a move of less than a pixel changes nothing.
      if (p.x != (int)(x - _x))
      {
	 p.x = (int)(x - _x);
	 // Vertex 0 is also stored in the closing slot, which must stay in step with it.
	 if (point == 0)
	    xcoords[0] = xcoords[xcoords.length - 1] = (int)p.x;
	 else
	    xcoords[point] = (int)p.x;
	 _shape = null;
	 length = -1;
	 polygon = null;
      }
   }

   public synchronized void setPointY(int point, double y)
   {
      fillVector();
      Point2D.Double p = (Point2D.Double)points.get(point);
      if (p.y != (int)(y - _y)) 
      { 
	 p.y = (int)(y - _y);
	 if (point == 0)
	    ycoords[0] = ycoords[ycoords.length - 1] = (int)p.y;
	 else
	    ycoords[point] = (int)p.y;
	 _shape = null;
	 length = -1;
	 polygon = null;
      }
   }

   public synchronized boolean contains(double x, double y)
   {
      fillPolygon();
      AffineTransform at = new AffineTransform();
      // The test transform flips Y when the owning group does, rotates about the centre and moves
      // to the position; the y of the query point gets the same sign.
      boolean flip = getOwnerGroup() != null? getOwnerGroup().isFlippedY():false;
      int scaleY = flip? -1: 1;
      at.scale(1, scaleY);
      at.rotate(getRotation(), getCenterX(), getCenterY());
      at.translate(getX(), getY());
      Shape s = at.createTransformedShape(polygon);
      if (s.contains(x, scaleY * y))
      {
	 return true;
      }
      return false;
   }

   public synchronized Rectangle getBounds()
   {
      fillPolygon();
      Rectangle result = polygon.getBounds();
      // The polygon holds offsets, so its bounds are shifted by the truncated position.
      result.translate((int)_x, (int)_y);
      return result;
   }

   private void fillPolygon()
   {
      if (polygon != null)
	 return;
      fillVector();
      // Only the real vertices are passed, since a Polygon closes itself.
      polygon = new Polygon(xcoords, ycoords, xcoords.length - 1);
   }

   private void fillVector()
   {
      // Checked once without the lock, then the arrays are rebuilt inside it.
      if (xcoords != null && ycoords != null)
	 return;
      synchronized (this)
      {
	 xcoords = new int[points.size() + 1];// + 1 -> polygon
	 ycoords = new int[points.size() + 1];// + 1 -> polygon
	 for (int i = 0; i < points.size(); i ++)
	 {
	    Point2D.Double point = (Point2D.Double)points.get(i);
	    xcoords[i] = (int)point.x;
	    ycoords[i] = (int)point.y;
	 }
	 xcoords[xcoords.length - 1] = xcoords[0];
	 ycoords[ycoords.length - 1] = ycoords[0];
      }
   }
}
