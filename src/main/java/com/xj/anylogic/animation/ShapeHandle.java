package com.xj.anylogic.animation;

import com.xj.anylogic.Engine;
import com.xj.anylogic.VariableRefDouble;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * Handle is a shape that can change some model parameter when user move it over animation area.
 */
public class ShapeHandle extends ShapeControl
{
	/**
	 * A handle has no Swing component, so this returns null.
	 */
	public JComponent getControl ()
	{
		return null;
	}


	// user events
	/**
	 * Called by MouseHandler when mouse pressed on the shape bounds.
	 */
	void onMousePressed ( MouseEvent e )
	{
		dragging = true;
		lastMouseX = e.getX();
		lastMouseY = e.getY();
		onMousePressed();
	}

	/**
	 * Overridable.
	 */
	protected void onMousePressed ()
	{
	}


	/**
	 * Called by MouseHandler when mouse released.
	 */
	void onMouseReleased ( MouseEvent e )
	{
		dragging = false;
		updateEngine();
		onMouseReleased();
	}

	/**
	 * Overridable.
	 */
	protected void onMouseReleased ()
	{
	}


	/**
	 * Called by MouseHandler when dragged.
	 */
	void onMouseDragged ( MouseEvent e )
	{
		if ( dragging )
		{
			// Mouse deltas are in screen pixels; dividing by the animation scale turns them into
			// shape coordinates before moving the center.
			setPos ( getCenterX()+(e.getX()-lastMouseX)/Engine.getAnimation().getScale(), getCenterY()+(e.getY()-lastMouseY)/Engine.getAnimation().getScale() );
			updateEngine();
			// The last position is stored after the move so the next drag event applies only its
			// own increment.
			lastMouseX = e.getX();
			lastMouseY = e.getY();
			onMouseDragged();
		}
	}

	/**
	 * Overridable.
	 */
	protected void onMouseDragged ()
	{
	}


	/**
	 * Called by MouseHandler when clicked. Method action () is not called automatically, you can call it in your model code as desired.
	 * Returns true to let the click action be allowed, otherwise false.
	 */
	protected boolean onMouseClicked ()
	{
		return true;
	}


	/**
	 * Called by MouseHandler when double-clicked. Method action () is not called automatically.
	 */
	protected void onMouseDoubleClicked ()
	{
	}


	/**
	 * Called when handle action finished, to update engine variables from the handle. This method may be work in event dispatch thread,
	 * so it creates new thread to prevent deadlocks.
	 */
	protected void updateEngine ()
	{
		// The update runs on a separate thread so the event dispatch thread never waits on the
		// engine lock.
		Thread t = new Thread()
		{
			public void run()
			{
				Engine engine = Engine.get();
				try // synchronize thread with engine
				{
					// When the lock is refused, the variables, modified flag and action are all
					// skipped for this update.
					if ( engine.lockUpdates() )
					try
					{
						// update engine
						if ( getOwner() != null )
						{
							if ( getVariableX() != null )
								getVariableX().setDoubleValue ( getOwner().m2x_a ( (int)getCenterX() ) );
							if ( getVariableY() != null )
								getVariableY().setDoubleValue ( getOwner().m2y_a ( (int)getCenterY() ) );
						}

						// notify that shape was modified
						setModified();

						// call action
						action();
						Engine.externalEvent();
					}
					finally
					{
						// The lock is released even if the action throws; the exception is then
						// traced and reported.
						engine.unlockUpdates();
					}
				}
				catch ( Throwable e )
				{
					Engine.traceException ( e );
					Engine.error ( "Exception in animation handle shape '" + ShapeHandle.this + "' action: " + e );
				}
			}
		};
		t.setName ( "AnyLogic ShapeHandle engine update" );
		t.start();
	}


	// logic
	/**
	 * Moves the handle to the position of the attached variables, unless it is being dragged.
	 */
	public void update ()
	{
		// While dragging, the mouse owns the position, so variable values do not pull the handle
		// back.
		if ( !dragging )
		if ( getOwner() != null )
			setPos ( getVariableX() != null ? getOwner().m2a_x ( getVariableX().getDoubleValue() ) : getCenterX(),
					 getVariableY() != null ? getOwner().m2a_y ( getVariableY().getDoubleValue() ) : getCenterY() );
	}


	/**
	 * Checks is the point is inside the handle shape area.
	 */
	public boolean contains ( double x, double y )
	{
		double left = getCenterX()-getWidth()/2;
		double top = getCenterY()-getHeight()/2;
		// Half-open bounds: the left and top edges count as inside, the right and bottom do not.
		return x >= left && y >= top && x < left+getWidth() && y < top+getHeight();
	}

	/**
	 * Checks is the point is inside the handle shape area, using the transform of the last drawing.
	 */
	boolean containsAbs ( Point p )
	{
		double left = getCenterX()-getWidth()/2;
		double top = getCenterY()-getHeight()/2;
		Shape rect = new Rectangle2D.Double ( left, top, getWidth(), getHeight() );
		if ( xform == null )
			return rect.contains ( p );
		else
			return xform.createTransformedShape ( rect ).contains ( p );
	}


	// Java interface
	/**
	 * Sets new variable x.
	 */
	public void setVariableX ( VariableRefDouble variable )
	{
		variableX = variable;
		if ( variableX != null )
			setX ( variableX.getDoubleValue() );
	}

	/**
	 * Returns variable x.
	 */
	public VariableRefDouble getVariableX ()
	{
		return variableX;
	}

	/**
	 * Sets new variable y.
	 */
	public void setVariableY ( VariableRefDouble variable )
	{
		variableY = variable;
		if ( variableY != null )
			setY ( variableY.getDoubleValue() );
	}

	/**
	 * Returns variable y.
	 */
	public VariableRefDouble getVariableY ()
	{
		return variableY;
	}



	public void draw ( Graphics2D g )
	{
		preDraw ( g );
		// Stores the transform in use at draw time so containsAbs can test screen points against
		// the drawn rectangle.
		xform = g.getTransform();

		int left = (int) ( getCenterX()-getWidth()/2 );
		int top = (int) ( getCenterY()-getHeight()/2 );

		if ( _fillColor != null )
		{
			g.setColor ( _fillColor );
			g.fillRect ( left, top, (int)getWidth(), (int)getHeight() );
		}
		if ( _lineColor != null )
		{
			g.setColor ( _lineColor );
			g.drawRect ( left, top, (int)getWidth(), (int)getHeight() );
		}
	}


	// Members
	private boolean dragging = false;
	private int lastMouseX = -1;
	private int lastMouseY = -1;
	private VariableRefDouble variableX = null;
	private VariableRefDouble variableY = null;
	private AffineTransform xform = null; // non-null on draw step
}
