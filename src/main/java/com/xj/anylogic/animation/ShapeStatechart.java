package com.xj.anylogic.animation;

public class ShapeStatechart extends ShapeNamedImage
{
   public ShapeStatechart()
   {
      // Image is loaded from the resource next to this class.
      addImage(getClass().getResource("statechart.png"));
   }

   /*
    * Get the type of the shape.
    * @return type of this shape.
    */
   public int getType()
   {
      return TYPE_STATECHART;
   }
}
