package com.xj.anylogic.animation;

import com.xj.anylogic.Engine;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

/**
 * Panel showing the root animation group. Controls are placed on it as absolutely positioned
 * children; mouse events go to the shapes on their own threads under the engine lock.
 */
public class AnimationPanel extends JPanel
{
	//fields
	//root group being shown, may be null
	Group mainGroup = null;
	//handle picked by the last mouse press, cleared on release
	ShapeHandle lastHandle = null;

	//all handles of the shown tree, in adding order (the last one is on top)
	private List handles = new ArrayList();
	/**
	 * Stays null when the panel is made without a toolbar.
	 */
	private AnimationToolbar toolbar = null;
	private BufferedImage offscreen = null;
	private double scale = 1;

	/**
	 * With these defaults the frame period is 40 ms, whether adaptive (smoothness 0) or fixed (25
	 * fps).
	 */
	private boolean antiAliasing = false;
	private boolean autoFPS = true;
	private int fps = 25;
	private int smoothness = 0;
	//time of the last drawn update, ms
	private long lastUpdate = 0;
	//the last mouse action thread started; the next one waits for it
	private Thread lastAction = null;

	public AnimationPanel(boolean withToolbar)
	{
		// A null layout manager: children keep the positions and sizes they set themselves.
		super(null);
		if (withToolbar)
			toolbar = new AnimationToolbar(this);
		initPanel();
	}

	AnimationPanel(AnimationApplet applet)
	{
		super(null);
		toolbar = new AnimationToolbar(this, applet);
		initPanel();
	}

	private void initPanel()
	{
		setBackground(Color.white);
		if (toolbar != null)
			toolbar.init();
		addMouseListener(new PanelMouseListener(this));
		addMouseMotionListener(new PanelMotionListener(this));
	}

	/**
	 * Retries the join after any interruption; it returns only once the thread has ended.
	 */
	static void joinThread(Thread t)
	{
		Engine.joinThread(t);
	}

	public void setGroup(Group g)
	{
		// The handle list is guarded by its own monitor, since mouse action threads read it off
		// the event thread.
		synchronized (handles)
		{
			handles.clear();
		}
		lastHandle = null;
		// controls of the previous group leave with it; the new group adds its own
		removeAll();
		mainGroup = g;
		if (g != null)
		{
			// The group is told its panel before its handles are cached.
			g.setAnimation(this);
			addHandlesToCache(g);
		}
		updateSize();
		repaint();
	}

	private void updateSize()
	{
		Dimension d = mainGroup != null ? mainGroup.getFitSize() : null;
		// Without a group or a positive fit size the panel falls back to 640 x 480 before scaling.
		if (d == null || d.width <= 0 || d.height <= 0)
			d = new Dimension(640, 480);
		// The fit size is scaled: 400 x 300 at scale 1.5 gives 600 x 450.
		d = new Dimension((int)(d.width * scale), (int)(d.height * scale));
		setPreferredSize(d);
		setSize(d);
	}

	/**
	 * Called on the engine thread, which usually holds the engine lock: the lock is not taken
	 * here. A partial update is skipped until one frame period has passed since the last one.
	 */
	public void update(boolean full)
	{
		long now = System.currentTimeMillis();
		// A full update is never skipped; at 25 fps a partial update 30 ms after the last one is
		// dropped.
		if (!full && now - lastUpdate < getFramePeriod())
			return;
		// The time is taken before the group update, so a slow update does not shift the next
		// frame.
		lastUpdate = now;
		// Read once, so a concurrent destroy cannot null the group between the check and the use.
		Group g = mainGroup;
		if (g != null)
		{
			try
			{
				g.update();
			}
			catch (Throwable e)
			{
				Engine.traceException(e);
				Engine.setError("Exception during animation update: " + e);
			}
		}
		repaint();
	}

	/**
	 * Milliseconds between two partial updates: adaptive from 4 ms (smooth) to 400 ms (fast), or
	 * 1000/fps when fixed.
	 */
	double getFramePeriod()
	{
		// Smoothness -100 gives 4 ms, 0 gives 40 ms and 100 gives 400 ms.
		return autoFPS ? 40 * Math.pow(10, smoothness / 100.0) : 1000.0 / fps;
	}

	public void repaintAnimation()
	{
		repaint();
	}

	/**
	 * The group is drawn into an image whose base transform is identity, so the transforms the
	 * shapes store while drawing map panel pixels directly.
	 */
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Group group = mainGroup;
		int w = getWidth();
		int h = getHeight();
		if (group == null || w <= 0 || h <= 0)
			return;
		// The image is reused and replaced only when the panel size changes.
		if (offscreen == null || offscreen.getWidth() != w || offscreen.getHeight() != h)
			offscreen = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = offscreen.createGraphics();
		try
		{
			// The reused image is cleared each frame.
			g2.setColor(getBackground());
			g2.fillRect(0, 0, w, h);
			if (antiAliasing)
			{
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}
			// Scaling comes after the hints; shapes draw in unscaled units.
			g2.scale(scale, scale);
			group.draw(g2);
		}
		catch (RuntimeException e)
		{
			// the engine thread may change the shapes while they are drawn; the next frame repairs it
		}
		finally
		{
			g2.dispose();
		}
		// The image is copied to the screen even when drawing failed partway.
		g.drawImage(offscreen, 0, 0, null);
	}

	public void destroy()
	{
		mainGroup = null;
		synchronized (handles)
		{
			handles.clear();
		}
		lastHandle = null;
		offscreen = null;
		removeAll();
	}

	public double getPrecision()
	{
		// Without a group the precision is infinite.
		return mainGroup != null ? mainGroup.calcPrecision() : Double.POSITIVE_INFINITY;
	}

	void recalcPrecision()
	{
		Engine.get().recalcPrecision();
	}

	public void zoomCenter(double scale)
	{
		this.scale = scale;
		updateSize();
		revalidate();
		repaint();
	}

	double getScale()
	{
		return scale;
	}

	public AnimationToolbar getToolbar()
	{
		return toolbar;
	}

	public void updateToolbar()
	{
		if (toolbar != null)
			toolbar.updateToolbar();
	}

	//handle cache
	void addHandleToCache(ShapeHandle h)
	{
		synchronized (handles)
		{
			// A handle is cached once, however often it is added.
			if (!handles.contains(h))
				handles.add(h);
		}
	}

	void removeHandleFromCache(ShapeHandle h)
	{
		synchronized (handles)
		{
			handles.remove(h);
		}
	}

	void addHandlesToCache(Group g)
	{
		// Nested groups are searched recursively, so handles at any depth are cached.
		for (Iterator it = g.getShapes().iterator(); it.hasNext();)
		{
			Object s = it.next();
			if (s instanceof ShapeHandle)
				addHandleToCache((ShapeHandle)s);
			else if (s instanceof Group)
				addHandlesToCache((Group)s);
		}
	}

	void removeHandlesFromCache(Group g)
	{
		for (Iterator it = g.getShapes().iterator(); it.hasNext();)
		{
			Object s = it.next();
			if (s instanceof ShapeHandle)
				removeHandleFromCache((ShapeHandle)s);
			else if (s instanceof Group)
				removeHandlesFromCache((Group)s);
		}
	}

	/**
	 * The topmost visible handle whose last drawn area holds the point (in panel pixels).
	 */
	ShapeHandle getContainingHandle(Point p)
	{
		synchronized (handles)
		{
			// Searched from the end, because later handles are drawn on top.
			for (int i = handles.size() - 1; i >= 0; i--)
			{
				ShapeHandle h = (ShapeHandle)handles.get(i);
				if (h.isVisible() && h.containsAbs(p))
					return h;
			}
		}
		return null;
	}

	//display settings
	public void setAntiAliasingEnabled(boolean enabled)
	{
		antiAliasing = enabled;
		repaint();
	}

	public boolean isAntiAliasingEnabled()
	{
		return antiAliasing;
	}

	public void setAutoFPS(boolean auto)
	{
		autoFPS = auto;
		repaint();
	}

	public boolean isAutoFPS()
	{
		return autoFPS;
	}

	public void setFPS(int fps)
	{
		this.fps = fps;
		repaint();
	}

	public int getFPS()
	{
		return fps;
	}

	public void setSmoothness(int smoothness)
	{
		this.smoothness = smoothness;
		repaint();
	}

	public int getSmoothness()
	{
		return smoothness;
	}

	//mouse handling
	static class PanelMouseListener extends MouseAdapter
	{
		final AnimationPanel panel;

		PanelMouseListener(AnimationPanel panel)
		{
			this.panel = panel;
		}

		public void mousePressed(MouseEvent e)
		{
			// The handle is picked on the event thread before the action starts, so the drags that
			// follow already see it.
			panel.lastHandle = panel.getContainingHandle(e.getPoint());
			new AnimationPanelPressedActionThread(this, e).start();
		}

		public void mouseReleased(MouseEvent e)
		{
			new AnimationPanelReleasedActionThread(this, e).start();
		}

		public void mouseClicked(MouseEvent e)
		{
			new AnimationPanelClickedActionThread(this, e).start();
		}
	}

	static class PanelMotionListener extends MouseMotionAdapter
	{
		final AnimationPanel panel;

		PanelMotionListener(AnimationPanel panel)
		{
			this.panel = panel;
		}

		public void mouseDragged(MouseEvent e)
		{
			// only a press on a handle starts a drag
			if (panel.lastHandle != null)
				new AnimationPanelDraggedActionThread(this, e).start();
		}
	}

	/**
	 * Runs one mouse event off the event dispatch thread, after the previous one and under the
	 * engine lock, so the event thread never waits for the engine.
	 */
	abstract class MouseActionThread extends Thread
	{
		private final MouseEvent evt;
		private Thread previous;

		MouseActionThread(MouseEvent evt)
		{
			super("Animation mouse event");
			this.evt = evt;
			// previous and lastAction are swapped under one lock, so each action thread knows the
			// one before it and events run in arrival order.
			synchronized (handles)
			{
				previous = lastAction;
				lastAction = this;
			}
		}

		protected abstract boolean doRun(MouseEvent evt);

		public void run()
		{
			// Waits for the previous event's action to end before this one runs.
			if (previous != null)
				joinThread(previous);
			// Dropped once joined, so finished threads do not stay reachable through the chain.
			previous = null;
			Engine engine = Engine.get();
			try
			{
				boolean changed;
				// Taken before doRun and released in finally, even when doRun throws.
				engine.lockUpdates();
				try
				{
					changed = doRun(evt);
					if (changed)
						Engine.externalEvent();
				}
				finally
				{
					engine.unlockUpdates();
				}
				// The repaint is requested after the engine lock is released.
				if (changed)
					repaintAnimation();
			}
			catch (Throwable e)
			{
				Engine.traceException(e);
				Engine.error("Exception in animation mouse action: " + e);
			}
		}
	}
}
