/*
 * Keeps an ordered list of vertices for a geometry-based 3D shape. Each vertex is stored relative
 * to the shape's position, so coordinates passed in have getPosX/Y/Z subtracted and coordinates
 * returned have them added back. Adding, deleting or resizing the list rebuilds the whole geometry
 * through updateGeometry. Moving one vertex refreshes only that vertex through the subclass's
 * updateGeometryCoordinate.
 */
package com.xj.anylogic.animation;

import java.util.Vector;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

public abstract class Shape3DPolyBase extends Shape3DGeometryBased
{
   /**
    * Adds new vertex to shapes coordinates
    * @param x
    * @param y
    * @param z
    */
   public synchronized void addPoint(double x, double y, double z)
   {
      // Stored relative to the position: a point added at x 5 on a shape at posX 2 is kept as 3
      // and read back as 5 by getPointX.
      m_points.add(new Point3d(x - getPosX(), 
                               y - getPosY(), 
                               z - getPosZ()));
      updateGeometry();
   }
   
   /**
    * Delete specified vertex from shapes coordinates
    * @param index
    */
   public synchronized void deletePoint(int index)
   {
      m_points.remove(index);
      updateGeometry();
   }

   public synchronized void setPointX(int index, double x)
   {
      Point3d pnt = (Point3d)m_points.get(index);

      // Compares in absolute coordinates and calls setPoint only when the value actually differs.
      if (pnt.x + getPosX() != x)
         setPoint(index, x, pnt.y + getPosY(), pnt.z + getPosZ());
   }

   public synchronized void setPointY(int index, double y)
   {
      Point3d pnt = (Point3d)m_points.get(index);

      if (pnt.y + getPosY() != y)
         setPoint(index, pnt.x + getPosX(), y, pnt.z + getPosZ());
   }
   
   public synchronized void setPointZ(int index, double z)
   {
      Point3d pnt = (Point3d)m_points.get(index);

      if (pnt.z + getPosZ() != z) 
         setPoint(index, pnt.x + getPosX(), pnt.y + getPosY(), z);
   }
   
   public synchronized void setPoint(int index, double x, double y, double z)
   {
      Point3d pnt = (Point3d)m_points.get(index);
      double lx = x - getPosX();
      double ly = y - getPosY();
      double lz = z - getPosZ();
      
      // Edits the stored Point3d in place and refreshes just this vertex instead of rebuilding the
      // whole geometry as addPoint and deletePoint do.
      if ( (lx != pnt.x) 
            || (ly != pnt.y)
            || (lz != pnt.z))
      {
         pnt.x = lx;
         pnt.y = ly;
         pnt.z = lz;
         
         updateGeometryCoordinate(index);
      }
   }
   
   protected abstract void updateGeometryCoordinate(int index);
   
   public synchronized void setPoints(int nPoints)
   {
      if (m_points.size() != nPoints) {
         // New vertices are (0,0,0) in local terms, which is the shape's own position; surplus
         // vertices are dropped from the end of the list.
         while (m_points.size() < nPoints)
            m_points.add(new Point3d(0, 0, 0));
         
         while (m_points.size() > nPoints && m_points.size() > 0)
            m_points.remove(m_points.size() - 1);
         
         updateGeometry();
      }
   }
      
   public synchronized double getPointX(int index)
   {
      return ((Point3d)m_points.get(index)).x + getPosX();
   }

   public synchronized double getPointY(int index)
   {
      return ((Point3d)m_points.get(index)).y + getPosY();
   }

   public synchronized double getPointZ(int index)
   {
      return ((Point3d)m_points.get(index)).z + getPosZ();
   }
   
   public synchronized int getPoints()
   {
      return m_points.size();
   }
   
   protected Vector points()
   {
      return m_points;
   }
   
   protected void calculateNormals(GeometryArray geom)
   {
      calculateNormals(geom, -1);
   }
   
   protected void calculateNormals(GeometryArray geom, int nChangedIndex)
   {
      // A negative index covers every vertex; otherwise only that one, so index 3 gives the range
      // 3 to 3. Each normal is the unit vector from the local origin to the vertex.
      int        nEnd = nChangedIndex < 0 ? geom.getVertexCount() : nChangedIndex + 1;
      Point3d      pnt = new Point3d();
      Vector3f  normal = new Vector3f();
      
      for (int i = nChangedIndex < 0 ? 0 : nChangedIndex; i < nEnd; ++i)
      {
         geom.getCoordinate(i, pnt);
         normal.set(pnt);
         normal.normalize();
         geom.setNormal(i, normal);
      }
   }
   
   private Vector m_points = new Vector();
}
