/*
 * Builds a flat width-by-height rectangle in the z=0 plane as one four-vertex quad anchored at the
 * local origin. The size setters rewrite the coordinates and normals of the existing quad in place
 * rather than constructing new geometry. They do so only when a value changes.
 */
package com.xj.anylogic.animation;

import java.awt.Dimension;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.QuadArray;

public class Shape3DRect extends Shape3DGeometryBased
{
   public Shape3DRect()
   {
      // Builds the quad at once, because the size setters later cast and rewrite whatever
      // getGeometry returns.
      updateGeometry();
   }

   protected Geometry constructGeometry()
   {
      // Texture coordinates are allocated and writable but are not filled in this class.
      QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES | QuadArray.NORMALS | QuadArray.TEXTURE_COORDINATE_2);
      
      quadArray.setCapability(QuadArray.ALLOW_COORDINATE_WRITE);
      quadArray.setCapability(QuadArray.ALLOW_NORMAL_WRITE);
      quadArray.setCapability(QuadArray.ALLOW_TEXCOORD_WRITE);

      setupGeometryCoordinates(quadArray);

      return quadArray;
   }

   protected void setupGeometryCoordinates(GeometryArray quadArray)
   {
      // Front
      quadArray.setCoordinates(0,
         new double[] {
            0, 0, 0,
            0, m_height, 0,
            m_width, m_height, 0,
            m_width, 0, 0
         });
      
      {
         // Normals point diagonally in the rectangle's plane. For a 3 by 4 rectangle, length is 5,
         // x is 0.6 and y is 0.8, so the corner at (0,0) gets (-0.6,-0.8,0).
         float length = (float)Math.sqrt(m_width * m_width + m_height * m_height);
         float x = (float)m_width / length;
         float y = (float)m_height / length;
      
         quadArray.setNormals(0,
            new float[] {
               -x, -y, 0,
               -x, y,  0,
                x, y,  0,
                x, -y, 0
            });
      }
   }
   
   protected void updateGeometryCoordinates()
   {
      setupGeometryCoordinates((GeometryArray)getGeometry());
   }
   
   public void setSize(double w, double h)
   {
      if (m_width != w || m_height != h) {
         m_width = w;
         m_height = h;
         updateGeometryCoordinates();
      }
   }
   
   public void setSizeX(double w)
   {
      if (m_width != w) {
         m_width = w;
         updateGeometryCoordinates();
      }
   }
   
   public void setSizeY(double h)
   {
      if (m_height != h) {
         m_height = h;
         updateGeometryCoordinates();
      }
   }
   
   public Dimension getSize()
   {
      // Truncates to whole units, so 2.9 by 3.5 becomes 2 by 3.
      return new Dimension((int)m_width, (int)m_height);
   }
   
   public double getSizeX()
   {
      return m_width;
   }
   
   public double getSizeY()
   {
      return m_height;
   }

   private double m_width = 0;
   private double m_height = 0;
}
