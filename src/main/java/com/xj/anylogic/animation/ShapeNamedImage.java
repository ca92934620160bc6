/*
 * Named shape whose body is a ShapeImage; adding images, choosing the index and sizing are passed
 * straight to it. The image is centred on the shape position, both in getBounds and in doDraw.
 */
package com.xj.anylogic.animation;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.net.URL;

public class ShapeNamedImage extends ShapeNamed
{
//fields:
   private ShapeImage image = new ShapeImage();

//methods:
   public void addImage(String url)
   {
      image.addImage(url);
   }

   public void addImage(URL url)
   {
      image.addImage(url);
   }

   public void setIndex(int index)
   {
      image.setIndex(index);
   }

   public int getIndex()
   {
      return image.getIndex();
   }

   public void setSize(double w, double h)
   {
      image.setSize(w, h);
   }

   public Dimension getSize()
   {
      return image.getSize();
   }

   public double getHeight()
   {
      return image.getHeight();
   }

   public double getWidth()
   {
      return image.getWidth();
   }

   public Rectangle getBounds()
   {
      // Example: position (100, 80) and a 40 by 20 image give bounds (80, 70, 40, 20).
      int x = (int)(getX() - getWidth() / 2);
      int y = (int)(getY() - getHeight() / 2);
      return new Rectangle(x, y, (int)getWidth(), (int)getHeight());
   }

   protected void doDraw(Graphics2D g)
   {
      // With no image nothing is drawn here, but ShapeNamed.draw still handles the label and the
      // selection frame.
      if (image.isEmpty())
	 return;
      // doDraw runs with the origin at the shape position, so shifting by half the size centres
      // the image.
      int x = (int)(-getWidth() / 2);
      int y = (int)(-getHeight() / 2);
      AffineTransform at = g.getTransform();
      g.translate(x, y);
      if (at.getScaleX() == 0.8)
      {
	 g.scale(1 / at.getScaleX(), 1 / at.getScaleY());
      }
      image.draw(g);
      g.setTransform(at);
   }
}
