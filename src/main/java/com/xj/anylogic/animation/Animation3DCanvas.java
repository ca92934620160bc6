package com.xj.anylogic.animation;

import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.media.j3d.Canvas3D;

@SuppressWarnings({ "serial", "restriction" })
class Animation3DCanvas extends Canvas3D {

	// The configuration must come from a caller that has already checked it is not null.
	public Animation3DCanvas(GraphicsConfiguration graphicsConfiguration) {
		super(graphicsConfiguration);
	}

	public void paint(Graphics g) {
		super.paint(g);
		// Flushes the window system's drawing queue so the 3D frame shows at once rather than
		// waiting in a buffer.
		Toolkit.getDefaultToolkit().sync();
	}

	// Java3D's mouse behaviours pan on meta and zoom on alt, which Java 17 no longer reports for the
	// right and middle buttons; those buttons add the flags here before the behaviours see the event.
	protected void processEvent(AWTEvent e) {
		int modifiers = e instanceof MouseEvent && !(e instanceof MouseWheelEvent) ? ((MouseEvent) e).getModifiersEx() : 0;
		int added = ((modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0 ? InputEvent.META_DOWN_MASK : 0) | ((modifiers & InputEvent.BUTTON2_DOWN_MASK) != 0 ? InputEvent.ALT_DOWN_MASK : 0);
		if (added != 0) {
			MouseEvent me = (MouseEvent) e;
			e = new MouseEvent(this, me.getID(), me.getWhen(), modifiers | added, me.getX(), me.getY(), me.getXOnScreen(), me.getYOnScreen(), me.getClickCount(), me.isPopupTrigger(), me.getButton());
		}
		super.processEvent(e);
	}
}
