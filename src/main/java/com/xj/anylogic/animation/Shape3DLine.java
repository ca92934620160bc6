/*
 * Line segment whose point 1 is the shape position and whose point 2 is stored as an offset vector
 * from it, so the geometry is a two-vertex LineArray from the local origin to that vector. Point-1
 * setters read point 2 before moving and then set it again, so the far end stays where it was.
 * Point-2 setters change only the vector and rewrite the coordinates and normals of the existing
 * array instead of rebuilding it. Line width lives in LineAttributes added to the shared
 * appearance.
 */
package com.xj.anylogic.animation;

import javax.media.j3d.Geometry;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class Shape3DLine extends Shape3DGeometryBased {
   /**
    * Line J3D appearance attributes.
    */
   private LineAttributes lineAttributes = new LineAttributes();
   /**
    * Vector from the start to the end of the line.
    */
   private Vector3d lineVector = new Vector3d();

    public void setPoint1(double x, double y, double z) {
        if ((x != getPosX()) || (y != getPosY()) || (z != getPosZ())) {
            // Point 2 must be read before setPos, since it is derived from the position: with
            // position (0,0,0) and vector (1,0,0), setPoint1(1,1,0) keeps point 2 at (1,0,0) and
            // the vector becomes (0,-1,0).
            double x2 = getPoint2X();
            double y2 = getPoint2Y();
            double z2 = getPoint2Z();
            setPos(x,y,z);
            setPoint2(x2,y2,z2);
        }
    }
    public void setPoint1X(double x) {
        if (x != getPosX()) {
            double x2 = getPoint2X();
            setPosX(x);
            setPoint2X(x2);
        }
    }
    public void setPoint1Y(double y) {
        if (y != getPosY()) {
            double y2 = getPoint2Y();
            setPosY(y);
            setPoint2Y(y2);
        }
    }
    public void setPoint1Z(double z) {
        if (z != getPosZ()) {
            double z2 = getPoint2Z();
            setPosZ(z);
            setPoint2Z(z2);
        }
    }
    public void setPoint2(double x, double y, double z) {
        if ((x != getPoint2X()) || (y != getPoint2Y()) || (z != getPoint2Z())) {
            // Only the offset changes; the position, and so point 1, stays put.
            lineVector.x = x - getPosX();
            lineVector.y = y - getPosY();
            lineVector.z = z - getPosZ();
            updateGeometryCoordinates();
        }
    }
    public void setPoint2X(double x) {
        if (x != getPoint2X()) {
            lineVector.x = x - getPosX();
            updateGeometryCoordinates();
        }
    }
    public void setPoint2Y(double y) {
        if (y != getPoint2Y()) {
            lineVector.y = y - getPosY();
            updateGeometryCoordinates();
        }
    }
    public void setPoint2Z(double z) {
        if (z != getPoint2Z()) {
            lineVector.z = z - getPosZ();
            updateGeometryCoordinates();
        }
    }

    // Point 1 is the shape position; point 2 is stored relative to it
    public double getPoint1X() {
        return getPosX();
    }
    public double getPoint1Y() {
        return getPosY();
    }
    public double getPoint1Z() {
        return getPosZ();
    }

    public double getPoint2X() {
        return getPosX() + lineVector.x;
    }
    public double getPoint2Y() {
        return getPosY() + lineVector.y;
    }
    public double getPoint2Z() {
        return getPosZ() + lineVector.z;
    }

    public Shape3DLine() {
       super();

       // Width read and write allow getLineWidth and setLineWidth on a live shape.
       lineAttributes.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);
       lineAttributes.setCapability(LineAttributes.ALLOW_WIDTH_READ);
       getAppearance().setLineAttributes(lineAttributes);

       // The array must exist before any point setter runs, since updateGeometryCoordinates casts
       // getGeometry and writes into it.
       updateGeometry();
    }

    protected Geometry constructGeometry() {
       LineArray array
           = new LineArray(2, LineArray.COORDINATES | LineArray.NORMALS | LineArray.TEXTURE_COORDINATE_2);

       // Write capabilities let setupGeometryCoordinates rewrite this same array in place later.
       array.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
       array.setCapability(LineArray.ALLOW_NORMAL_WRITE);
       array.setCapability(LineArray.ALLOW_TEXCOORD_WRITE);

       setupGeometryCoordinates(array);

       return array;
    }

    protected void setupGeometryCoordinates(LineArray array) {
         // Vertex 0 sits at the local origin, which the position places at point 1; vertex 1 sits
         // at the offset.
         double linePoints[] = {0,0,0, lineVector.x, lineVector.y, lineVector.z};
         array.setCoordinates(0, linePoints);

         // Both normals lie along the line: the end vertex points along the vector and the start
         // vertex the opposite way.
         Vector3f n = new Vector3f(lineVector);
         n.normalize();
         array.setNormal(1, n);
         n.negate ();
         array.setNormal(0, n);
    }

    protected void updateGeometryCoordinates() {
         setupGeometryCoordinates((LineArray) getGeometry());
    }

    public double getLineWidth() {
        return lineAttributes.getLineWidth();
    }

    /**
     * Update line width
     *
     * @param w new line width
     */
    public void setLineWidth(double w) {
       // The width is narrowed to float for LineAttributes.
       lineAttributes.setLineWidth((float)w);
    }
}
