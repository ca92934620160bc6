package com.xj.anylogic.animation;

import com.xj.anylogic.ActiveObject;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * Icon
 */
public class ShapeIcon extends ShapeNamed
{
	// Parameters
	/**
	 * Sets new active object whose icon is shown.
	 */
	public void setActiveObject ( Object object )
	{
		// Replaces any previous list with a one-element list, so the shape is no longer
		// replicated.
		objects = new Vector();
		objects.add ( object );
	}

	/**
	 * Sets new active objects array (maybe not many objects but the same active object each multiple time).
	 */
	public void setActiveObject ( Vector objects )
	{
		this.objects = objects;
	}

	/**
	 * Returns current active object.
	 */
	public ActiveObject getActiveObject ()
	{
		if ( getIcon() != null )
		return getIcon().getActiveObject();
		return null;
	}

	/**
	 * Returns true if this shape is replicated.
	 */
	public boolean isReplicated ()
	{
		// Replicated means more than one entry, even if every entry is the same object.
		return objects != null && objects.size() > 1;
	}

	/**
	 * Returns a first icon group by active object.
	 */
	public Group getIcon ()
	{
		// Only the first object's icon is used for drawing, size and lifecycle calls.
		if ( objects == null || objects.size() < 1 )
			return null;
		ActiveObject ao = (ActiveObject) objects.elementAt(0);
		return ao != null ? ao.getIcon() : null;
	}


	// Logic
	/**
	 * Called when model finished loading.
	 */
	public void setup ()
	{
		if ( getIcon() != null )
			getIcon().setup();
	}

	/**
	 * Called at the experiment start; initializes the icon group.
	 */
	public void init ()
	{
		if ( getIcon() != null )
			getIcon().init();
	}

	public void update ()
	{
		if ( getIcon() != null )
			getIcon().update();
	}


	/**
	 * Returns the full name as a string.
	 */
	public String getFullName ()
	{
		return getActiveObject() != null ? getActiveObject().getFullName() : null;
	}


	// Java interface
	/**
	 * Returns a dimension (size) of the icon group.
	 */
	public Dimension getSize ()
	{
		if ( getIcon() != null )
			return getIcon().getSize();
		else
			return null;
	}

	/**
	 * Returns a width of the icon group.
	 */
	public double getWidth ()
	{
		if ( getIcon() != null )
			return getIcon().getWidth();
		else
			return 0;
	}

	/**
	 * Returns a height of the icon group.
	 */
	public double getHeight ()
	{
		if ( getIcon() != null )
			return getIcon().getHeight();
		else
			return 0;
	}

	/**
	 * Returns the rectangle describing the bounds of this shape, regarding the group position and drawing origin.
	 */
	public Rectangle getBounds ()
	{
		if ( getIcon() == null )
			return null;

		// The origin may be null before the icon is laid out; no bounds are given then.
		Point2D p = getIcon().getOrigin(); // null-pointer check
		if ( p == null )
			return null;

		int x = (int) ( getX()+getIcon().getX()+p.getX() );
		int y = (int) ( getY()+getIcon().getY()+p.getY() );
		return new Rectangle ( new Point ( x, y ), getSize() );
	}


	/**
	 * Returns type-id of this shape.
	 */
	public int getType ()
	{
		return TYPE_ENCAPSULATED;
	}


	// Editor
	protected void doDraw ( Graphics2D g )
	{
		if ( getIcon() != null )
			getIcon().draw(g);
	}


	/**
	 * Draws agent name, marked with '*' when replicated.
	 */
	protected void drawName ( Graphics2D g )
	{
		if ( !isReplicated() )
			super.drawName ( g );
		else
		{
			String name = getName();
			// The name is changed for the draw call only and then restored.
			setName ( name + '*' );
			super.drawName ( g );
			setName ( name );
		}
	}


	// Members
	/**
	 * Vector of objects, each must be subclass of ActiveObject.
	 */
	private Vector objects = null;

}
