package com.xj.anylogic.animation;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;

/**
 * Variable marker: an arrow head, or a circle for a state variable, centered on (x, y) with a
 * fixed size of 11.
 */
public class ShapeVar extends ShapeNamed
{
   /**
    * Specifies whether this variables holds the system state.
    * System state variable is marked with "circle" instead of "arrow".
    * @param val if the variable holds system state
    */
   public void setStateVariable(boolean val) { stateVariable = val; _shape = null; }

   /**
    * Returns whether this variable holds the system state.
    * @return whether this variable holds the system state
    */
   public boolean isStateVariable() { return stateVariable; }

   /**
    * Returns the size of the shape.
    * This method can be used to center shapes.
    * @return the size of the shape
    */
   public Dimension getSize() { return new Dimension((int)size, (int)size); }

   /*
    * Returns the height of the shape.
    * @return the height of the shape
    */
   public double getHeight() { return size; }

   /*
    * Returns the width of the shape.
    * @return the width of the shape
    */
   public double getWidth() { return size; }

   /*
    * Returns the bounding rectangle
    * @return the bounding rectangle
    */
   public Rectangle getBounds()
   {
      // The shape is centered on its position, so x = 100 gives a left edge of (int)94.5 = 94.
      int x = (int)(getX() - getWidth()/2.);
      int y = (int)(getY() - getHeight()/2.);
      return new Rectangle(x, y, (int)getWidth(), (int)getHeight());
   }

   /*
    * Get the type of the shape.
    * @return type of this shape.
    */
   public int getType()
   {
      return TYPE_VAR;
   }

   /*
    * Draw this shape on the given canvas
    * after preDraw but before postDraw.
    * @param g canvas on which to draw
    */
   protected void doDraw(Graphics2D g)
   {
      if(_fillColor != null) {
         g.setColor(_fillColor);
         // The point count is length - 1, because the last point repeats the first and fillPolygon
         // closes the figure.
         if(!stateVariable)
            g.fillPolygon(xcoords, ycoords, xcoords.length - 1);
         else
            g.fillOval((int)(-size/2), (int)(-size/2), (int)size, (int)size);
      }
      if(_lineColor != null) {
         g.setColor(_lineColor);
         if(_lineWidth != 1.0) {
            // stroked outline is created lazily and cached in _shape
            if(_shape == null) {
               if(!stateVariable)
                  _shape = _stroke.createStrokedShape(
                     new Polygon(xcoords, ycoords, xcoords.length - 1));
               else
                  _shape = _stroke.createStrokedShape(
                     new Ellipse2D.Double(
                        -size/2., -size/2., size, size));
            }
            g.fill(_shape);
         } else {
            // The polyline needs all four points, including the repeated first one, to draw the
            // closing edge.
            if(!stateVariable)
               g.drawPolyline(xcoords, ycoords, xcoords.length);
            else
               g.drawOval((int)(-size/2), (int)(-size/2), (int)size, (int)size);
         }
      }
   }

   /**
    * Specifies whether the variable holds the system state.
    * System state variable is marked with "circle" instead of "arrow".
    */
   private boolean stateVariable = false;

   /**
    * Size of the arrow head
    */
   private static final double size = 11;

   /**
    * Coords for poly of the arrow head
    */
   private static final int []xcoords = { -5, 5, -5, -5 }, ycoords = { -5, 0, 5, -5 };
}
