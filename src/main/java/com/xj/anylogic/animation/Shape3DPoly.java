/*
 * Builds Java 3D geometry from the inherited point list in one of seven layouts chosen by setType.
 * constructGeometry falls back to points when the count cannot form the chosen layout, fills the
 * array with the points, then gets normals from NormalGenerator for filled layouts or from
 * calculateNormals for points and lines. A single changed point is written in place for point and
 * line layouts but rebuilds the whole geometry for filled ones, and a type change also rebuilds.
 */
package com.xj.anylogic.animation;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.util.Vector;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Point3d;

public class Shape3DPoly extends Shape3DPolyBase {
    public static final int POINT_ARRAY = 0;
    public static final int LINE_ARRAY = 1;
    public static final int TRIANGLE_ARRAY = 2;
    public static final int QUAD_ARRAY = 3;
    public static final int LINE_STRIP_ARRAY = 4;
    public static final int TRIANGLE_STRIP_ARRAY = 5;
    public static final int TRIANGLE_FAN_ARRAY = 6;

    /**
     * New shapes start as one connected line strip.
     */
    private int arrayType = LINE_STRIP_ARRAY;

    /**
     * Return type of polygones array:
     *  POINT_ARRAY, LINE_ARRAY, TRIANGLE_ARRAY, QUAD_ARRAY,
     *  LINE_STRIP_ARRAY, TRIANGLE_STRIP_ARRAY, TRIANGLE_FAN_ARRAY
     */
    synchronized public int getType() {
        return arrayType;
    }

    /**
     * Set type of polygones array:
     *  POINT_ARRAY, LINE_ARRAY, TRIANGLE_ARRAY, QUAD_ARRAY,
     *  LINE_STRIP_ARRAY, TRIANGLE_STRIP_ARRAY, TRIANGLE_FAN_ARRAY
     */
    synchronized public void setType(int t) {
        // Any other value throws IllegalArgumentException before the type is touched.
        switch (t) {
            case POINT_ARRAY:
            case LINE_ARRAY:
            case TRIANGLE_ARRAY:
            case QUAD_ARRAY:
            case LINE_STRIP_ARRAY:
            case TRIANGLE_STRIP_ARRAY:
            case TRIANGLE_FAN_ARRAY:
                break;
            default:
                throw new IllegalArgumentException();
        }
        if (t != arrayType) {
            arrayType = t;
            updateGeometry();
        }
    }

    protected void updateGeometryCoordinate(int i) {
        GeometryArray a = (GeometryArray)getGeometry();
        // The normal generator's array need not keep one vertex per point in order, and its
        // normals depend on the neighbours, so filled types are rebuilt.
        if (a instanceof QuadArray
            || a instanceof TriangleArray
            || a instanceof TriangleStripArray
            || a instanceof TriangleFanArray
        ) {
            updateGeometry();
            return;
        }
        // For point and line layouts vertex i is point i, so only that coordinate and its normals
        // have to be rewritten.
        a.setCoordinate(i, new Point3d((Point3d)points().get(i)));
        calculateNormals(a, i);
    }

    protected Geometry constructGeometry() {
       GeometryArray array = null;

       Vector pts = points();

       // An empty point list yields null geometry.
       if (pts.size() > 0) {
           int numPts = pts.size();
           // One strip spanning all points; only the strip and fan arrays use it.
           int[] stripCounts = {numPts};

	   int format
	       = GeometryArray.COORDINATES
	       | GeometryArray.NORMALS;

           // Fall back to points if there are too few points for the requested type
           int t = arrayType;
           // Counts are checked against the layout: 5 points as LINE_ARRAY are odd and fall back
           // to points, 6 as TRIANGLE_ARRAY form two triangles, and 6 as QUAD_ARRAY leave 2 over
           // and fall back; strips and fans need only a minimum.
           switch (arrayType) {
              case LINE_ARRAY:
                  if ((numPts<2) || ((numPts%2) != 0)) {
                      t = POINT_ARRAY;
                  }
                  break;
              case TRIANGLE_ARRAY:
                  if ((numPts<3) || ((numPts%3) != 0)) {
                      t = POINT_ARRAY;
                  }
                  break;
              case QUAD_ARRAY:
                  if ((numPts<4) || ((numPts%4) != 0)) {
                      t = POINT_ARRAY;
                  }
                  break;
              case LINE_STRIP_ARRAY:
                  if (numPts<2) {
                      t = POINT_ARRAY;
                  }
                  break;
              case TRIANGLE_STRIP_ARRAY:
              case TRIANGLE_FAN_ARRAY:
                  if (numPts<3) {
                      t = POINT_ARRAY;
                  }
                  break;
           }

           // The array is built from the local choice, so arrayType keeps the requested layout and
           // a later rebuild with more points can use it.
           switch (t) {
               case POINT_ARRAY:
                   array = new PointArray(numPts, format);
                   break;
               case LINE_ARRAY:
                   array = new LineArray(numPts, format);
                   break;
               case TRIANGLE_ARRAY:
                   array = new TriangleArray(numPts, format);
                   break;
               case QUAD_ARRAY:
                   array = new QuadArray(numPts, format);
                   break;
               case LINE_STRIP_ARRAY:
                   array = new LineStripArray(numPts, format, stripCounts);
                   break;
               case TRIANGLE_STRIP_ARRAY:
                   array = new TriangleStripArray(numPts, format, stripCounts);
                   break;
               case TRIANGLE_FAN_ARRAY:
                   array = new TriangleFanArray(numPts, format, stripCounts);
                   break;
               default:
                   array = null;
           }

           if (array != null) {
                Point3d[] coords = new Point3d[pts.size()];
                pts.toArray(coords);

                // Coordinates are set before normals because both NormalGenerator and
                // calculateNormals read them.
                array.setCoordinates(0, coords);
                if (array instanceof QuadArray
                    || array instanceof TriangleArray
                    || array instanceof TriangleStripArray
                    || array instanceof TriangleFanArray
                ) {
                    // NormalGenerator works on a GeometryInfo, and the array it returns replaces
                    // the one built above.
                    GeometryInfo geomInfo = new GeometryInfo(array);
                    NormalGenerator normGen = new NormalGenerator();
                    normGen.generateNormals(geomInfo);
                    array = geomInfo.getGeometryArray();
                }
                else {
                    calculateNormals(array);
                }

                // Capabilities are set on the final array, including the one returned by
                // NormalGenerator, so in-place coordinate and normal updates are allowed.
                array.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
                array.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
                array.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
                array.setCapability(GeometryArray.ALLOW_NORMAL_READ);
                array.setCapability(GeometryArray.ALLOW_COUNT_READ);
           }
        }

        return array;
    }
}
