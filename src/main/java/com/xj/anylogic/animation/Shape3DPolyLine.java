/*
 * Draws the vertex list as one line strip with an adjustable width, or as a single point when only
 * one vertex exists. A closed line with more than two vertices gets an extra strip vertex that
 * repeats the first. updateGeometryCoordinate keeps that copy in step when vertex 0 moves. Length
 * is computed lazily from the stored local points and cached; both full rebuilds and single-vertex
 * updates reset the cache through onGeometryModified.
 */
package com.xj.anylogic.animation;

import java.util.Vector;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.PointArray;
import javax.vecmath.Point3d;

public class Shape3DPolyLine extends Shape3DPolyBase
{
   public Shape3DPolyLine()
   {
      // These capabilities let the width be read and changed after the attributes are attached to
      // the appearance and the scene is live.
      m_LineAttrib.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);
      m_LineAttrib.setCapability(LineAttributes.ALLOW_WIDTH_READ);
      getAppearance().setLineAttributes(m_LineAttrib);
   }
   
   public void setLineWidth(double width)
   {
      m_LineAttrib.setLineWidth((float)width);
   }
   
   public double getLineWidth()
   {
      return m_LineAttrib.getLineWidth();
   }

   public synchronized double length()
   {
      // A negative value marks the cache as stale. For points (0,0,0) and (3,4,0), an open line
      // gives 5 and a closed line gives 10.
      if (m_fLength < 0)
      {
         Vector points = points();
         int nPoints = points.size();
         double fLength;

         // A closed line adds the segment from the last point back to the first; with a single
         // point this segment is zero, and with none there is no segment.
         if (m_bClosed && nPoints > 0)
            fLength = ((Point3d)points.get(0)).distance(
                  (Point3d)points.get(nPoints - 1));
         else
            fLength = 0;

         for (int i = 0; i < nPoints - 1; ++i)
            fLength += ((Point3d)points.get(i)).distance(
                  (Point3d)points.get(i + 1));
         
         m_fLength = fLength;
      }
      
      return m_fLength;
   }

   public synchronized void setClosed(boolean bClosed)
   {
      if (m_bClosed != bClosed) {
         m_bClosed = bClosed;
         updateGeometry();
      }
   }
   
   public synchronized boolean isClosed()
   {
      return m_bClosed;
   }
   
   protected void updateGeometryCoordinate(int index)
   {
      GeometryArray geom = (GeometryArray)getGeometry();
      
      Point3d pnt = new Point3d((Point3d)points().get(index));
      
      // The list index maps straight to the geometry vertex because constructGeometry writes the
      // points in list order starting at 0.
      geom.setCoordinate(index, pnt);
      
      // the closing vertex follows the last point
      if (index == 0 && m_bClosed && points().size() > 2)
         geom.setCoordinate(points().size(), pnt);
      
      calculateNormals(geom, index);
      
      if (index == 0 && m_bClosed && points().size() > 2)
         calculateNormals(geom, points().size());
      
      onGeometryModified();
   }
   
   protected Geometry constructGeometry()
   {
      GeometryArray geom = null;
      Vector   points = points();
      int     nPoints = points.size();
      
      if (nPoints > 0)
      {
         if (nPoints == 1) {
            // A single vertex cannot form a strip, so it is drawn as a point.
            geom = new PointArray(nPoints, PointArray.COORDINATES | PointArray.NORMALS);
         } else {
            // The closing copy is added only above two vertices: 3 points give 4 strip vertices,
            // while 2 points stay a single segment.
            if (m_bClosed && nPoints > 2)
               ++nPoints;
            
            geom = new LineStripArray(nPoints, LineStripArray.COORDINATES | LineStripArray.NORMALS, 
                                      new int[] {nPoints});
         } 
         
         geom.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
         geom.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
         geom.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
         geom.setCapability(GeometryArray.ALLOW_NORMAL_READ);
         geom.setCapability(GeometryArray.ALLOW_COUNT_READ);
         
         // Sized from the list, not from nPoints, so the closing vertex is written separately at
         // index pnts.length.
         Point3d[] pnts = new Point3d[points.size()];
         points.toArray(pnts);
         
         geom.setCoordinates(0, pnts);
         
         if (m_bClosed && nPoints > 2)
            geom.setCoordinate(pnts.length, pnts[0]);
         
         calculateNormals(geom);
      }
      
      return geom;
   }

   protected void updateGeometry()
   {
      // A full rebuild also invalidates the cached length.
      super.updateGeometry();
      onGeometryModified();
   }
   
   protected void onGeometryModified()
   {
      m_fLength = -1;
   }

   private boolean m_bClosed = false;
   private double m_fLength = -1;
   private LineAttributes m_LineAttrib = new LineAttributes();
}
