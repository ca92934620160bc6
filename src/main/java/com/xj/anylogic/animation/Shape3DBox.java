/*
 * Box shape whose three edge lengths are kept as fields; a changed dimension triggers
 * updateGeometry, which rebuilds the box node through constructPrimitive using the shared
 * appearance.
 */
package com.xj.anylogic.animation;

import com.sun.j3d.utils.geometry.Box;

import javax.media.j3d.Node;

public class Shape3DBox extends Shape3DPrimitive {
   /**
    * Box's X dimension.
    */
   private double dimX = 0;
   /**
    * Box's Y dimension.
    */
   private double dimY = 0;
   /**
    * Box's Z dimension.
    */
   private double dimZ = 0;

   protected Node constructPrimitive() {
       // Box takes half-extents, so each dimension is halved: a 4 by 2 by 6 box is built as 2, 1,
       // 3. Normals and unshared geometry let lighting and per-shape appearance apply.
       return new Box(
            (float)(dimX/2),
            (float)(dimY/2),
            (float)(dimZ/2), Box.GENERATE_NORMALS | Box.GEOMETRY_NOT_SHARED,
            getAppearance()
        );
    }

    public void setDimX(double d) {
        if (d != dimX) {
            dimX = d;
            updateGeometry();
        }
    }

    public void setDimY(double d) {
        if (d != dimY) {
            dimY = d;
            updateGeometry();
        }
    }

    public void setDimZ(double d) {
        if (d != dimZ) {
            dimZ = d;
            updateGeometry();
        }
    }

    public void setDim(double x, double y, double z) {
        // Changing all three at once rebuilds the geometry once instead of three times through the
        // single-axis setters.
        if ((x != dimX) || (y != dimY) || (z != dimZ)) {
            dimX = x;
            dimY = y;
            dimZ = z;
            updateGeometry();
        }
    }

    public double getDimX() {
        return dimX;
    }

    public double getDimY() {
        return dimY;
    }

    public double getDimZ() {
        return dimZ;
    }
}
