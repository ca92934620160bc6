/*
 * Hosts a replaceable primitive node under a transform that carries a per-axis scale. The
 * constructor chains the shape branch, the transform group and the primitive branch.
 * updateGeometry empties the primitive branch and attaches the node from constructPrimitive inside
 * a new detachable branch group; a null node leaves the branch empty. The scale setters store the
 * vector and write it into the transform.
 */
package com.xj.anylogic.animation;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3d;

public abstract class Shape3DPrimitive extends Shape3DBaseEx
{
   public Shape3DPrimitive()
   {
      // Writing and extending children lets updateGeometry swap the primitive after the branch is
      // live.
      m_primitiveBranch.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
      m_primitiveBranch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
      
      m_primitiveTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
      m_primitiveTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

      m_primitiveTransform.addChild(m_primitiveBranch);

      addToShapeBranch(m_primitiveTransform);
   }

   protected void updateGeometry()
   {
      m_primitiveBranch.removeAllChildren();

      Node prim = constructPrimitive();
      
      if (prim != null)
      {
         BranchGroup childBranch = new BranchGroup();
         // ALLOW_DETACH lets removeAllChildren take this branch out of a live scene on the next
         // rebuild.
         childBranch.setCapability(BranchGroup.ALLOW_DETACH);
         childBranch.addChild(prim);
         
         m_primitiveBranch.addChild(childBranch);
      }
   }

   protected abstract Node constructPrimitive();
   
   protected double getPrimitiveScaleX()
   {
      return m_primitiveScale.x;
   }
   
   protected double getPrimitiveScaleY()
   {
      return m_primitiveScale.y;
   }
   
   protected double getPrimitiveScaleZ()
   {
      return m_primitiveScale.z;
   }

   protected void setPrimitiveScale(double x, double y, double z)
   {
      m_primitiveScale.set(x, y, z);
      updatePrimitiveScale();
   }
   
   protected void setPrimitiveScaleX(double x)
   {
      m_primitiveScale.x = x;
      updatePrimitiveScale();
   }
   
   protected void setPrimitiveScaleY(double y)
   {
      m_primitiveScale.y = y;
      updatePrimitiveScale();
   }
   
   protected void setPrimitiveScaleZ(double z)
   {
      m_primitiveScale.z = z;
      updatePrimitiveScale();
   }
   
   protected void updatePrimitiveScale()
   {
      Transform3D transf = new Transform3D();
      
      // Reads the current transform first, so setScale replaces only the scale and keeps any
      // rotation or translation set through setPrimitiveTransform.
      m_primitiveTransform.getTransform(transf);
      transf.setScale(m_primitiveScale);
      m_primitiveTransform.setTransform(transf);
   }
   
   protected void getPrimitiveTransform(Transform3D transf)
   {
      m_primitiveTransform.getTransform(transf);
   }

   protected void setPrimitiveTransform(Transform3D transf)
   {
      m_primitiveTransform.setTransform(transf);
   }
      
   private BranchGroup m_primitiveBranch = new BranchGroup();
   private TransformGroup m_primitiveTransform = new TransformGroup();
   /**
    * Starts at (1,1,1), meaning unscaled.
    */
   private Vector3d m_primitiveScale = new Vector3d(1, 1, 1);
}
