/*
 * Sends a press first to the panel's main group, then to lastHandle; each is skipped when null,
 * and doRun always returns true.
 */
package com.xj.anylogic.animation;

import java.awt.event.MouseEvent;

class AnimationPanelPressedActionThread extends AnimationPanel.MouseActionThread 
{
	private final AnimationPanel.PanelMouseListener listener;

	public AnimationPanelPressedActionThread(AnimationPanel.PanelMouseListener listener, MouseEvent evt)
	{
		listener.panel.super(evt);
		this.listener = listener;
	}
	
	protected boolean doRun(MouseEvent evt) 
	{
		if (listener.panel.mainGroup != null)
			listener.panel.mainGroup.onMousePressed(evt);

		if (listener.panel.lastHandle != null)
			listener.panel.lastHandle.onMousePressed(evt);
		return true;
	}
}
