/*
 * Base for shapes that carry a text label and a selection frame around a body drawn by a subclass.
 * draw saves the transform, runs preDraw, moves to the shape position and lets doDraw paint the
 * body around the origin. It then restores the saved transform and paints the name at the position
 * plus nameOffset. When the shape is selected, it also paints a blue frame around getBounds,
 * widened by border on every side. Hit testing and the frame both expect getBounds to use the same
 * coordinates as getX and getY.
 */
package com.xj.anylogic.animation;

import com.xj.anylogic.ActiveObject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

public abstract class ShapeNamed extends ShapeBase
{
//fields:
   private ShapeText nameShape = new ShapeText();
   private boolean nameVisible = false;
   private Dimension nameOffset = new Dimension(10, 0);
   /**
    * Non-null exactly while the shape is selected; draw resets this rectangle's position and size
    * from getBounds every time.
    */
   private ShapeRect selection = null;
   
   /**
    * Gap in pixels between the shape bounds and the selection frame.
    */
   private static final int border = 5;
   
   protected static final int TYPE_UNKNOWN = 0;
   protected static final int TYPE_ENCAPSULATED = 1;
   protected static final int TYPE_STATECHART = 2;
   protected static final int TYPE_TIMER = 3;
   protected static final int TYPE_PORT = 4;
   protected static final int TYPE_VAR = 5;
   protected static final int TYPE_THREAD = 6;

//methods:
   abstract public Rectangle getBounds();

   /**
    * Setting a name also switches its label on.
    */
   public void setName(String name)
   {
      nameShape.setText(name);
      setNameVisible(true);
   }

   /**
    * Returns ShapeNamed name (without qualified active object name)
    * 
    * @see    #getFullName
    */
   public String getName()
   {
      return nameShape.getText();
   }

   /**
    * Returns ShapeNamed full name with qualified active object name
    * 
    * @see    #getName
    */
   public String getFullName()
   {
      ActiveObject ao = getOwnerGroup() != null? getOwnerGroup().getActiveObject():null;
      // When the owning group has an active object, its full name and a dot are prefixed, so
      // "root" and "p1" give "root.p1".
      return ao != null?ao.getFullName() + "." + getName():getName();
   }

   public void setNameVisible(boolean flag)
   {
      nameVisible = flag;
   }

   public boolean isNameVisible()
   {
      return nameVisible;
   }

   public void setNameOffset(Dimension offset)
   {
      nameOffset = offset;
   }

   public Dimension getNameOffset()
   {
      return nameOffset;
   }

   public void setNameOffset(int x, int y)
   {
      setNameOffset(new Dimension(x, y));
   }

   public void setSelected(boolean flag)
   {
      if (flag)
      {
	 // A new outline-only rectangle is made each time selection is turned on; draw fills in its
	 // geometry.
	 selection = new ShapeRect();
	 selection.setFillColor(null);
	 selection.setLineWidth(2);
	 selection.setLineColor(Color.BLUE);
      }
      else
      {
	 selection = null;
      }
   }

   public boolean isSelected()
   {
      return selection != null;
   }

   public boolean isSelectable()
   {
      return true;
   }

   public void draw(Graphics2D g)
   {
      AffineTransform at = g.getTransform();
      preDraw(g);
      g.translate(getX(), getY());
      AffineTransform at1 = g.getTransform();
      doDraw(g);
      g.setTransform(at1);
      if (nameVisible)
      {
	 // The name and the frame use the transform saved before preDraw, so their absolute
	 // coordinates are not shifted a second time by the position translation.
	 g.setTransform(at);
	 drawName(g);
      }
      if (selection != null)
      {
	 g.setTransform(at);
	 Rectangle bounds = getBounds();
	 if (bounds != null)
	 {
	    // Example: bounds (100, 50, 20, 10) give a frame at (95, 45) sized 30 by 20.
	    double x = bounds.getX() - border;
	    double y = bounds.getY() - border;
	    selection.setPos(x, y);
	    double w = bounds.getWidth() + border * 2;
	    double h = bounds.getHeight() + border * 2;
	    selection.setSize(w, h);
	    selection.draw(g);
	 }
      }
      g.setTransform(at);
   }

   protected void drawName(Graphics2D g)
   {
      double x = getX() + nameOffset.width;
      double y = getY() + nameOffset.height;
      nameShape.setPos(x, y);
      nameShape.draw(g);
   }

   public int getType()
   {
      return TYPE_UNKNOWN;
   }

   abstract protected void doDraw(Graphics2D g);

   public boolean contains(double x, double y)
   {
      // getBounds uses the same coordinates as the position, so x and y must be given in those
      // coordinates too.
      return getBounds().contains(x, y);
   }

   abstract public Dimension getSize();

   abstract public double getHeight();

   abstract public double getWidth();

}
