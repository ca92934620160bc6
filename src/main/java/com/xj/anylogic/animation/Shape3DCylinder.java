/*
 * Cylinder built from the inherited radius, length and slice count, with one stack, normals and
 * unshared geometry.
 */
package com.xj.anylogic.animation;

import com.sun.j3d.utils.geometry.Cylinder;

import javax.media.j3d.Node;

public class Shape3DCylinder extends Shape3DPrimitiveRoundedEx {
    protected Node constructPrimitive() {
       return new Cylinder(
            (float)getRadius(), (float)getLength(), Cylinder.GENERATE_NORMALS | Cylinder.GEOMETRY_NOT_SHARED, getSlices(), 1,
            getAppearance()
        );
    }
}
