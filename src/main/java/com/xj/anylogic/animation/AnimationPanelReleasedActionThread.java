/*
 * Sends a release to the main group, then to lastHandle, each only if set; lastHandle is then
 * cleared so no handle carries over to the next gesture.
 */
package com.xj.anylogic.animation;

import java.awt.event.MouseEvent;

class AnimationPanelReleasedActionThread extends AnimationPanel.MouseActionThread 
{
	private final AnimationPanel.PanelMouseListener listener;

	public AnimationPanelReleasedActionThread(AnimationPanel.PanelMouseListener listener, MouseEvent evt)
	{
		listener.panel.super(evt);
		this.listener = listener;
	}
	
	protected boolean doRun(MouseEvent evt) 
	{
		if (listener.panel.mainGroup != null)
			listener.panel.mainGroup.onMouseReleased(evt);

		if (listener.panel.lastHandle != null)
			listener.panel.lastHandle.onMouseReleased(evt);

		listener.panel.lastHandle = null;
		return true;
	}
}
