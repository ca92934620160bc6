/*
 * Ellipsoid drawn as a sphere of the inherited radius and stretched per axis by the primitive
 * scale, so each axis radius equals the radius times that axis scale. Setting one axis changes
 * only its scale unless the radius is zero.
 */
package com.xj.anylogic.animation;

import com.sun.j3d.utils.geometry.Sphere;

import javax.media.j3d.Node;

public class Shape3DEllipsoid extends Shape3DPrimitiveRounded {
    /**
     * Create a new ellipsoid.
     */
    protected Node constructPrimitive() {
       return new Sphere((float)getRadius(), Sphere.GENERATE_NORMALS | Sphere.GEOMETRY_NOT_SHARED, getSlices(), getAppearance());
    }

    public double getRadiusX() {
        return getRadius() * getPrimitiveScaleX();
    }

    public double getRadiusY() {
        return getRadius() * getPrimitiveScaleY();
    }

    public double getRadiusZ() {
        return getRadius() * getPrimitiveScaleZ();
    }

    public void setRadiusX(double r) {
        if (getRadiusX() != r) {
            // With a nonzero radius only this axis scale changes: radius 2 and setRadiusX(5) give
            // scale 2.5. With radius 0 the scale is reset to this axis alone and the radius
            // becomes r, so the other two axis radii become 0.
            if (getRadius() != 0) {
                setPrimitiveScaleX(r/getRadius());
            }
            else {
                setPrimitiveScale(1.0,.0,.0);
                super.setRadius(r);
            }
        }
    }

    public void setRadiusY(double r) {
        if (getRadiusY() != r) {
            if (getRadius() != 0) {
                setPrimitiveScaleY(r/getRadius());
            }
            else {
                setPrimitiveScale(.0,1.0,.0);
                super.setRadius(r);
            }
        }
    }

    public void setRadiusZ(double r) {
        if (getRadiusZ() != r) {
            if (getRadius() != 0) {
                setPrimitiveScaleZ(r/getRadius());
            }
            else {
                setPrimitiveScale(.0,.0,1.0);
                super.setRadius(r);
            }
        }
    }

    public void setRadius(double x, double y, double z) {
        if ((getRadiusX() != x) || (getRadiusY() != y) || (getRadiusZ() != z)) {
            // With radius 0 the largest value becomes the radius, so each scale is at most 1: (2,
            // 4, 1) gives radius 4 and scales 0.5, 1, 0.25. If all three are 0 the radius stays 0
            // and the scale is not touched.
            if (getRadius() == 0) {
                super.setRadius(Math.max(x,Math.max(y,z)));
            }
            if (getRadius() != 0) {
                setPrimitiveScale(x/getRadius(),y/getRadius(),z/getRadius());
            }
        }
    }

    public void setRadius(double r) {
        // The scale is reset first, so all three axis radii equal r afterwards.
        setPrimitiveScale(1.0,1.0,1.0);
        super.setRadius(r);
    }
}
