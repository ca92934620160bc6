/*
 * Sends a drag to the panel's lastHandle, which is used without a null check and so must already
 * be set when this thread runs.
 */
package com.xj.anylogic.animation;

import java.awt.event.MouseEvent;

class AnimationPanelDraggedActionThread extends AnimationPanel.MouseActionThread 
{
	private final AnimationPanel.PanelMotionListener listener;

	AnimationPanelDraggedActionThread(AnimationPanel.PanelMotionListener listener, MouseEvent evt)
	{
		listener.panel.super(evt);
		this.listener = listener;
	}
	
	protected boolean doRun(MouseEvent evt) 
	{
		listener.panel.lastHandle.onMouseDragged(evt);
		return true;
	}	
}
