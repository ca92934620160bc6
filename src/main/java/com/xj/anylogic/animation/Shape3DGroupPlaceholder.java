/*
 * Holds a branch group into which Group3D objects are placed when their names match a pattern.
 * Each placed group follows the placeholder: changes of position, scale and visibility and update
 * calls are passed on to every group in the list. addGroup attaches a group, gives it the
 * placeholder's parent, runs its setup and copies the current transform; removeGroup undoes the
 * link and detaches it.
 */
package com.xj.anylogic.animation;

import java.util.Iterator;
import java.util.Vector;

import javax.media.j3d.BranchGroup;

public class Shape3DGroupPlaceholder extends Shape3DBase {
   private BranchGroup shapeGroup = new BranchGroup();

   /**
    * With the default empty pattern a name matches only if it is empty or begins with '-'.
    */
   private String pattern = "";
   private Vector groups = new Vector();

    public Shape3DGroupPlaceholder() {
        // These capabilities let groups be attached and detached while the branch is live.
        shapeGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        shapeGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        addToShapeBranch(shapeGroup);
    }

    protected void updateScale() {
        for (Iterator iter = groups.iterator(); iter.hasNext();) {
            Group3D g = (Group3D) iter.next();
            g.setScale(getScaleX(), getScaleY(), getScaleZ());
        }
    }

    public void setVisible(boolean v) {
        if (v != isVisible()) {
            super.setVisible(v);
            for (Iterator iter = groups.iterator(); iter.hasNext();) {
                Group3D g = (Group3D) iter.next();
                g.setVisible(v);
            }
        }
    }

    public void update() {
        super.update();
        for (Iterator iter = groups.iterator(); iter.hasNext();) {
            Group3D g = (Group3D) iter.next();
            g.update();
        }
    }

    protected void updatePos() {
        for (Iterator iter = groups.iterator(); iter.hasNext();) {
            Group3D g = (Group3D) iter.next();
            g.setPos(getPosX(), getPosY(), getPosZ());
        }
    }

    boolean addGroup(String shapeName, Group3D g) {
        // An exact match places the group; the branch below handles names that continue past the
        // pattern.
        if (shapeName.equals(pattern)) {
            groups.add(g);

            // The group is attached and parented before callSetup runs, then takes the
            // placeholder's current position and scale so it starts where the placeholder is.
            g.attachToSceneGraph(shapeGroup);

            g.setParent(getParent());

            g.callSetup();

            g.setPos(getPosX(), getPosY(), getPosZ());
            g.setScale(getScaleX(), getScaleY(), getScaleZ());

            g.setGroupPlaceholder(this);

            return true;
        }
        // The first '-' in the whole name must come right after the pattern: pattern "car" accepts
        // "car-2" and "car-a-b" but not "cart-1", and a pattern such as "a-b" has its own first
        // '-' earlier, so it matches only exactly.
        if (shapeName.startsWith(pattern)
            && ((shapeName.indexOf('-') == pattern.length()))) {
            groups.add(g);

            g.attachToSceneGraph(shapeGroup);

            g.setParent(getParent());

            g.callSetup();

            g.setPos(getPosX(), getPosY(), getPosZ());
            g.setScale(getScaleX(), getScaleY(), getScaleZ());

            g.setGroupPlaceholder(this);

            return true;
        }
        return false;
    }

    boolean removeGroup(Group3D g) {
        // Steps run in reverse order of addGroup; the detach happens even when the group is not in
        // the list, and the return value tells whether it was.
        g.setGroupPlaceholder(null);

        g.setParent(null);

        g.detachFromSceneGraph(shapeGroup);

        return groups.remove(g);
    }

    public void setNamePattern(String p) {
        pattern = p;
    }
}
