/*
 * A JTextField that remembers its owning input shape and handles each AWT event while holding the
 * component tree lock.
 */
package com.xj.anylogic.animation;

import java.awt.AWTEvent;

import javax.swing.JTextField;

class ShapeTextInputField
   extends JTextField
{
   private final ShapeTextInput owner;

   ShapeTextInputField(ShapeTextInput owner)
   {
      super();

      this.owner = owner;
   }

   // process events synchronized
   protected void
   processEvent(AWTEvent e)
   {
      // lock on the component tree
      synchronized(getTreeLock()) {
         super.processEvent(e);
      }
   }
}
