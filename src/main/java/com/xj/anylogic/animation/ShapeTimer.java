package com.xj.anylogic.animation;

public class ShapeTimer extends ShapeNamedImage
{
   public ShapeTimer()
   {
      // Image is loaded from the resource next to this class.
      addImage(getClass().getResource("timer.png"));
   }

   /*
    * Get the type of the shape.
    * @return type of this shape.
    */
   public int getType()
   {
      return TYPE_TIMER;
   }
}
