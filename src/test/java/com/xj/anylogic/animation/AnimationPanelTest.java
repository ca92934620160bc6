package com.xj.anylogic.animation;

import static org.junit.jupiter.api.Assertions.*;

import com.xj.anylogic.Engine;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** The rules the panel and the placeholder carry, without a model run. */
class AnimationPanelTest {
	static class Counting extends Group {
		int updates;
		public void update() { super.update(); updates++; }
	}

	/** A panel showing a group that has had its first update (so no engine is needed). */
	static AnimationPanel show(Group g) {
		g.setSize(400, 300);
		g.update();
		AnimationPanel p = new AnimationPanel(false);
		p.setGroup(g);
		return p;
	}

	static void paint(AnimationPanel p) {
		p.paint(new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB).createGraphics());
	}

	@Test
	void partialUpdatesWaitForTheFramePeriod() throws Exception {
		Counting g = new Counting();
		AnimationPanel p = show(g);
		p.setAutoFPS(false);
		p.setFPS(40); // 25 ms
		p.update(true);
		p.update(false);
		assertEquals(2, g.updates);
		Thread.sleep(60);
		p.update(false);
		assertEquals(3, g.updates);
		p.setAutoFPS(true);
		p.setSmoothness(100); // 400 ms
		p.update(true);
		Thread.sleep(60);
		p.update(false);
		assertEquals(4, g.updates);
	}

	@Test
	void placeholderTakesExactNameOrPatternDashN() {
		Group root = new Group();
		ShapeGroupPlaceholder ph = new ShapeGroupPlaceholder();
		ph.setNamePattern("car");
		root.add(ph);
		show(root);
		String[] names = { "car", "car-3", "carx", "cars-1", "x-car" };
		boolean[] taken = { true, true, false, false, false };
		for (int i = 0; i < names.length; i++) {
			Group g = new Group();
			root.addGroup(names[i], g);
			assertEquals(taken[i], g.getGroupPlaceholder() == ph, names[i]);
		}
	}

	static class CountingHandle extends ShapeHandle {
		volatile int clicks;
		protected boolean onMouseClicked() { clicks++; return true; }
	}

	@Test
	void handleIsHitWhereItIsDrawnAfterZoom() {
		Group g = new Group();
		ShapeHandle h = new ShapeHandle();
		h.setPos(100, 100);
		h.setSize(10, 10);
		g.add(h);
		AnimationPanel p = show(g);
		p.zoomCenter(2);
		paint(p);
		assertSame(h, p.getContainingHandle(new Point(200, 200)));
		assertNull(p.getContainingHandle(new Point(100, 100)));
	}

	@Test
	void clickReachesItsShapeOnce() throws Exception {
		Group g = new Group();
		CountingHandle h = new CountingHandle();
		h.setPos(100, 100);
		h.setSize(10, 10);
		g.add(h);
		AnimationPanel p = show(g);
		paint(p);
		p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 100, 100, 1, false,
				MouseEvent.BUTTON1));
		for (int i = 0; i < 100 && h.clicks == 0; i++)
			Thread.sleep(20);
		Thread.sleep(200);
		assertEquals(1, h.clicks);
		Engine.deleteEngine(); // the mouse thread made one for its lock
	}
}
