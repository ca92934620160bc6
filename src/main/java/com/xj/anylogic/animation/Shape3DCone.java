/*
 * Cone sized from the inherited radius, length and slice count, turned upside down by a half-turn
 * about X that the constructor sets as the primitive transform.
 */
package com.xj.anylogic.animation;

import com.sun.j3d.utils.geometry.Cone;

import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;

public class Shape3DCone extends Shape3DPrimitiveRoundedEx {
    /**
     * Create new cone
     */
    public Shape3DCone() {
       super();

       // Turn the cone upside down around the X axis
       Transform3D primitiveTransform = new Transform3D();
       primitiveTransform.rotX(Math.PI);
       setPrimitiveTransform(primitiveTransform);
    }

    protected Node constructPrimitive() {
        // The 1 is the number of stacks along the height.
        return new Cone(
            (float)getRadius(), (float)getLength(), Cone.GENERATE_NORMALS | Cone.GEOMETRY_NOT_SHARED, getSlices(), 1,
            getAppearance()
        );
    }
}
