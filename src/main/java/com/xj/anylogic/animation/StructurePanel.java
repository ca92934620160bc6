/*
 * Animation panel that shows the structure group of the active object named by the given path, or
 * of the root object when no object has that name. Mouse presses select at most one selectable
 * named shape, marking it and repainting when the selection changes. A popup trigger on release
 * without a drag, or a left double click, reports the panel path and the shape's full name and
 * type through native callbacks. A motion listener sets the dragged flag, and press and release
 * clear it.
 */
package com.xj.anylogic.animation;

import com.xj.anylogic.ActiveObject;
import com.xj.anylogic.Engine;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class StructurePanel extends AnimationPanel
{
   public StructurePanel(String path)
   {
      super(false);
      fullName = path;
      init();
   }

   private void init()
   {
      setLayout(null);
      setAntiAliasingEnabled(true);
      addMouseListener(new PanelClickListener(this));
      addMouseMotionListener(new PanelMotionListener());
      // When the name is not found the root is used; if that is null too, setGroup receives null.
      ActiveObject object = Engine.get().findObjectByName(fullName);
      if(object == null)
         object = Engine.getRoot();
      Group g = object != null? object.getStructure(): null;
      // The group is set up before it is attached; its first update initializes it.
      if(g != null)
         g.callSetup();
      setGroup(g);
   }

   public void destroy()
   {
      super.destroy();
   }

   private static class PanelClickListener
      extends MouseAdapter
   {
      private final StructurePanel owner;
      private PanelClickListener(StructurePanel owner)
      {
         super();
         this.owner = owner;
      }

      public void
      mousePressed(MouseEvent e)
      {
         // reset dragged flag
         owner.dragged = false;
         // Clicking empty space returns null and so deselects the previous shape; repainting
         // happens only when the selection actually changes.
         ShapeNamed s = owner.getSelectedShape(e.getX(), e.getY());
         if(s != owner.lastSelected) {
            if(owner.lastSelected != null) {
               owner.lastSelected.setSelected(false);
               owner.lastSelected = null;
            }
            if(s != null) {
               s.setSelected(true);
               owner.lastSelected = s;
            }
            owner.repaintAnimation();
         }
      }

      public void
      mouseReleased(MouseEvent e)
      {
         // Only the release is checked for the popup trigger, and a drag since the press
         // suppresses the menu.
         if(e.isPopupTrigger() && !owner.dragged) {
            // type 0 if nothing is selected
            String fullName = owner.lastSelected != null?
                              owner.lastSelected.getFullName(): null;
            int type = owner.lastSelected != null?
                       owner.lastSelected.getType(): ShapeNamed.TYPE_UNKNOWN;
            // The panel path comes first, then the selected name, which may be null, and
            // TYPE_UNKNOWN when nothing is selected.
            owner.showContextMenuCallback(owner.fullName, fullName, type,
                                          e.getX(), e.getY());
         }
         owner.dragged = false;
      }

      public void
      mouseClicked(MouseEvent e)
      {
         // Double clicks with the left button on a shape that has no full name or an unknown type
         // do nothing.
         if((e.getModifiers() & e.BUTTON1_MASK) != 0 &&
            e.getClickCount() == 2) {
            ShapeNamed s = owner.getSelectedShape(e.getX(), e.getY());
            String fullName = s != null? s.getFullName(): null;
            if(fullName == null) {
               return;
            }
            else {
               int type = s.getType();
               if(type == ShapeNamed.TYPE_UNKNOWN)
                  return;
               owner.openModelObjectCallback(fullName, type);
            }
         }
      }
   }

   private class PanelMotionListener
      implements MouseMotionListener
   {
      public void
      mouseDragged(MouseEvent e) { dragged = true; }

      public void
      mouseMoved(MouseEvent e) { }
   }

   /**
    * Called when user double clicks a model object
    * with the left mouse button.
    * @param fullName full object name
    * @param type type (statechart = 2, 0 if unknown)
    */
   public native void openModelObjectCallback(String fullName, int type);

   /**
    * Walks the group's shapes in list order and returns the first selectable named shape whose
    * bounds, mapped through the group transform, contain the panel point, so earlier entries win
    * where shapes overlap.
    */
   private ShapeNamed getSelectedShape(int x, int y)
   {
      if(mainGroup != null) {
         List<ShapeBase> shapes = mainGroup.getShapes();
         ShapeNamed s;
         for(ShapeBase b: shapes)
            if(b instanceof ShapeNamed &&
               (s = (ShapeNamed)b).isSelectable()) {
               // A null transform means no shape can be hit, and the method returns null.
               AffineTransform t = mainGroup.getTransform();
               if(s != null &&
                  t != null &&
                  t.createTransformedShape(s.getBounds()).contains(x, y)) {
                  return s;
               }
            }
      }
      return null;
   }

   public native void showContextMenuCallback(String fullName, String selFullName, int selType, int x, int y);

   /**
    * Path given to the constructor; used for the object lookup and passed as the first argument to
    * the context menu callback.
    */
   private String fullName = null;
   private ShapeNamed lastSelected = null;
   private boolean dragged = false;

   // traces string to file "C:\Log.txt"
   static void
   traceToFile(String message)
   {
      // Appends the message followed by CRLF; any IOException is caught and ignored.
      try {
         FileWriter f = new FileWriter("C:\\Log.txt", true);
         f.write(message + "\r\n");
         f.flush();
         f.close();
      } catch(IOException e) { }
   }
}
