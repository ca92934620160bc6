package com.xj.anylogic.animation;

/**
 * Adds a length; like the radius, an actual change triggers a full primitive rebuild.
 */
public abstract class Shape3DPrimitiveRoundedEx extends Shape3DPrimitiveRounded
{
   /**
    * @param length The length to set.
    */
   public void setLength(double length)
   {
      if (length != m_length) {
         m_length = length;
         updateGeometry();
      }
   }
   
   /**
    * @return Returns the length.
    */
   public double getLength()
   {
      return m_length;
   }

   private double m_length = 0;
}
