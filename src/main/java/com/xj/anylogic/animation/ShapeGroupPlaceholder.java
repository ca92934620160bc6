package com.xj.anylogic.animation;

import com.xj.anylogic.Engine;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Iterator;
import java.util.Vector;

/**
 * Placeholder that shows the groups whose names match a pattern (the animations of embedded
 * objects) at its own position.
 */
public class ShapeGroupPlaceholder extends ShapeBase {
   /**
    * With the empty default pattern, only an empty name, or a name whose first '-' is at index 0,
    * matches.
    */
   private String pattern = "";
   private Vector groups = new Vector();
   private AnimationPanel animation = null;

   public void update() {
      super.update();
      for (Iterator iter = groups.iterator(); iter.hasNext();) {
         Group g = (Group) iter.next();
         // Every update moves each held group to the placeholder position before the group updates
         // itself.
         g.setPos(getX(), getY());
         g.update();
      }
   }

   public void draw(Graphics2D g2D) {
      AffineTransform t = g2D.getTransform();
      for (Iterator iter = groups.iterator(); iter.hasNext();) {
         Group g = (Group) iter.next();
         if (g.isVisible()) {
            // The saved transform is restored before each group, so one group's changes do not
            // carry over to the next or to later shapes.
            g2D.setTransform(t);
            g.draw(g2D);
         }
      }
      g2D.setTransform(t);
   }

   boolean addGroup(String shapeName, Group g) {
      // An exact name match is accepted; a prefix match counts only when the first '-' comes
      // right after the pattern, so with pattern "a", "a-1" matches but "ab-1" does not.
      if (!shapeName.equals(pattern)
          && !(shapeName.startsWith(pattern) && shapeName.indexOf('-') == pattern.length()))
         return false;
      groups.add(g);
      g.setAnimation(getOwnerGroup());
      // a placeholder added after its group was put on the panel has not been given the panel
      if (animation == null)
         animation = Engine.getAnimation();
      g.setAnimation(animation);
      // Without a panel the group is held, but its handles are not cached.
      if (animation != null)
         animation.addHandlesToCache(g);
      g.setPos(getX(), getY());
      g.setGroupPlaceholder(this);
      return true;
   }

   boolean removeGroup(Group g) {
      // A group that is not held is left untouched.
      if (!groups.remove(g))
         return false;
      g.setGroupPlaceholder(null);
      if (animation != null)
         animation.removeHandlesFromCache(g);
      return true;
   }

   void setAnimation(AnimationPanel animation) {
      this.animation = animation;
      for (Iterator iter = groups.iterator(); iter.hasNext();) {
         Group g = (Group) iter.next();
         g.setAnimation(animation);
         if (animation != null)
            animation.addHandlesToCache(g);
      }
   }

   /**
    * Passes the click to the held groups, the last added first; true if any of them was hit.
    */
   boolean doOnMouseClicked(double x, double y) throws Exception {
      boolean result = false;
      // Every group gets the click, even after one has already been hit.
      for (int i = groups.size() - 1; i >= 0; i--) {
         if (((Group) groups.get(i)).doOnMouseClicked(x, y))
            result = true;
      }
      return result;
   }

   public void setNamePattern(String p) {
      pattern = p;
   }
}
