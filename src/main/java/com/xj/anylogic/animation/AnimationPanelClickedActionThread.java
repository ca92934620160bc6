/*
 * Handles a click on the panel: the main group, if set, gets the event first, then the shape
 * handle under the pointer, if there is one.
 */
package com.xj.anylogic.animation;

import java.awt.event.MouseEvent;

class AnimationPanelClickedActionThread extends AnimationPanel.MouseActionThread 
{
	private final AnimationPanel.PanelMouseListener listener;

	public AnimationPanelClickedActionThread(AnimationPanel.PanelMouseListener listener, MouseEvent evt)
	{
		listener.panel.super(evt);
		this.listener = listener;
	}
	
	protected boolean doRun(MouseEvent evt) 
	{
		if (listener.panel.mainGroup != null)
			listener.panel.mainGroup.onMouseClicked(evt);

		ShapeHandle hnd;
		if ((hnd = listener.panel.getContainingHandle(evt.getPoint())) != null) 
		{
			// A count of 1 is a click; a count of 2 or more is a double click.
			if (evt.getClickCount() == 1)
				hnd.onMouseClicked();
			else 
				hnd.onMouseDoubleClicked();
		}
		return true;
	}
}
