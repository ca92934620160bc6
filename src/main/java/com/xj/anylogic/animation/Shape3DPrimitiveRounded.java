package com.xj.anylogic.animation;

/**
 * Changing slices or radius rebuilds the primitive only when the value actually differs.
 */
public abstract class Shape3DPrimitiveRounded extends Shape3DPrimitive
{
   /**
    * @param slices The slices to set.
    */
   public void setSlices(int slices)
   {
      if (slices != m_slices) {
         m_slices = slices;
         updateGeometry();
      }
   }
   
   /**
    * @return Returns the slices.
    */
   public int getSlices()
   {
      return m_slices;
   }
   
   /**
    * @param radius The radius to set.
    */
   public void setRadius(double radius)
   {
      if (radius != m_radius) {
         m_radius = radius;
         updateGeometry();
      }
   }
   
   /**
    * @return Returns the radius.
    */
   public double getRadius()
   {
      return m_radius;
   }

   /**
    * Defaults to 15 slices and a zero radius, so nothing has visible size until the radius is set.
    */
   private int m_slices = 15;
   private double m_radius = 0;
}
