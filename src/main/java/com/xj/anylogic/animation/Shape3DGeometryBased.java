package com.xj.anylogic.animation;

import javax.media.j3d.Geometry;
import javax.media.j3d.Shape3D;

/**
 * Shape that contains J3D geometry
 */
public abstract class Shape3DGeometryBased extends Shape3DBaseEx {
   /**
    * Geometry of the 3d shape.
    */
   private Geometry geometry = null;
   /**
    * 3d shape.
    */
   private Shape3D shape = new Shape3D();

   /**
    * Create new shape based on J3D geometry.
    */
   public Shape3DGeometryBased() {
      super();

      // All geometry shares the appearance from the base class.
      shape.setAppearance(getAppearance());
      // The geometry is replaced on every parameter change, so the shape must allow geometry
      // writes.
      shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
      addToShapeBranch(shape);
    }

    /**
     * Construct new geometry
     */
    abstract Geometry constructGeometry();

    /**
     * Update Shape geometry on parameters change
     */
    protected void updateGeometry() {
        // A new geometry object is built each time; getGeometry returns null until the first
        // update.
        geometry = constructGeometry();
        shape.setGeometry(geometry);
    }

    /**
     * Get shape geometry
     */
    protected Geometry getGeometry() {
        return geometry;
    }
}
