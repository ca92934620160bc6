package com.xj.anylogic.animation;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Toolkit;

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
}
