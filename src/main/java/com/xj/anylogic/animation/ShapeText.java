package com.xj.anylogic.animation;

import java.awt.Graphics2D;
import java.util.StringTokenizer;

public class ShapeText
   extends ShapeTextBase
{
   public ShapeText()
   {
      // Default font is Tahoma 11 plain.
      super("Tahoma", 11, 0);
   }

   public void
   setText(String str) { text = str; }

   public String
   getText() { return text; }

   public void
   draw(Graphics2D g)
   {
      preDraw(g);
      g.translate(_x, _y);
      // Text is enlarged by about 13 percent relative to the shape coordinates.
      g.scale(1.134, 1.134);
      flipGraphics(g);
      if(text != null && getFontColor() != null) {
         g.setFont(getFont());
         g.setColor(getFontColor());
         // drawString places text on its baseline, so the first line is shifted down by the font
         // size.
         float baseLine = getFont().getSize2D();
         if(text.indexOf('\n') >= 0) {
            float lineSpacing = baseLine * (float)1.21;
            // The newlines are returned as tokens too, so each one moves down a line and blank lines
            // keep their place.
            StringTokenizer t = new StringTokenizer(text, "\n", true);
            float ty = baseLine;
            while(t.hasMoreTokens())
            {
               String line = t.nextToken();
               if(line.equals("\n"))
                  ty += lineSpacing;
               else
                  g.drawString(line, 0.f, ty);
            }
         } else
            g.drawString(text, 0, baseLine);
      }
      flipGraphics(g);
   }

   // ShapeBase:
   // text is never hit by the mouse, so always return false
   public boolean
   contains(double mx, double my)
   {
      return false;
   }

   private String text = new String();
}
