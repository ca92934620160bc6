/*
 * Exercises the animation panel and several shapes without a model run. Each test builds shapes,
 * and the panel-based ones show them through show() and, where hit tests or drawing matter, render
 * into an offscreen image with paint(). Counters in small subclasses (updates, clicks, actions)
 * show whether the panel or a control passed a call on. Calls that land on another thread are
 * polled in short sleeps.
 */
package com.xj.anylogic.animation;

import static org.junit.jupiter.api.Assertions.*;

import com.xj.anylogic.Engine;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The rules the panel and the placeholder carry, without a model run. */
class AnimationPanelTest {
	/**
	 * Counts update() calls so a test can tell when the panel passed a frame on to its group.
	 */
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
		// Renders into an offscreen image the size of the panel; hit tests such as
		// getContainingHandle are only checked after this has drawn the shapes.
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
		// updates is 1 from show() and 2 after the forced update; the partial update straight
		// after comes within the 25 ms period and is skipped.
		assertEquals(2, g.updates);
		Thread.sleep(60);
		p.update(false);
		// 60 ms is more than the 25 ms period, so this partial update reaches the group: 3.
		assertEquals(3, g.updates);
		p.setAutoFPS(true);
		p.setSmoothness(100); // 400 ms
		p.update(true);
		Thread.sleep(60);
		p.update(false);
		// With auto FPS the period follows smoothness (400 ms), so a partial update 60 ms after
		// the forced one is skipped and the count stays at 4.
		assertEquals(4, g.updates);
	}

	@Test
	void placeholderTakesExactNameOrPatternDashN() {
		Group root = new Group();
		ShapeGroupPlaceholder ph = new ShapeGroupPlaceholder();
		ph.setNamePattern("car");
		root.add(ph);
		show(root);
		// Against the pattern "car", only the exact name and "car-" followed by a number are
		// taken; "carx", "cars-1" and "x-car" are not.
		String[] names = { "car", "car-3", "carx", "cars-1", "x-car" };
		boolean[] taken = { true, true, false, false, false };
		for (int i = 0; i < names.length; i++) {
			Group g = new Group();
			root.addGroup(names[i], g);
			// The group's placeholder is ph exactly when the placeholder took it.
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
		// Zoom 2 draws the handle at (200, 200), so it is hit there and not at its model position
		// (100, 100).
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
		// The click lands on the handle's drawn position; onMouseClicked runs on another thread,
		// so the loop polls for up to 2 s.
		p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 100, 100, 1, false,
				MouseEvent.BUTTON1));
		for (int i = 0; i < 100 && h.clicks == 0; i++)
			Thread.sleep(20);
		// The extra wait lets a second delivery of the same click show up as clicks == 2.
		Thread.sleep(200);
		assertEquals(1, h.clicks);
		Engine.deleteEngine(); // the mouse thread made one for its lock
	}

	static class CountingSlider extends ShapeSlider {
		volatile int actions;
		public void action() { actions++; }
	}

	static CountingSlider slider() {
		CountingSlider s = new CountingSlider();
		s.setSize(150, 30);
		s.setBounds(0, 10);
		// Range 0..10 with value 5, shared by the slider tests.
		s.setValue(5);
		return s;
	}

	static void key(ShapeSlider s, String action) {
		// Fires the control's key binding straight from its action map, so no focus or key event
		// is needed.
		s.control.getActionMap().get(action).actionPerformed(new ActionEvent(s.control, ActionEvent.ACTION_PERFORMED, ""));
	}

	@Test
	void keyboardChangeOfSliderReachesTheModel() throws Exception {
		CountingSlider s = slider();
		key(s, "positiveUnitIncrement");
		// One unit increment of the control moves the value by 0.1 here: 5 becomes 5.1.
		assertEquals(5.1, s.getValue());
		// action() runs on another thread, so the loop polls for up to 2 s before checking that it
		// ran once.
		for (int i = 0; i < 100 && s.actions == 0; i++)
			Thread.sleep(20);
		assertEquals(1, s.actions);
	}

	@Test
	void setValueAfterADragIsNoUserChange() throws Exception {
		CountingSlider s = slider();
		// The drag marks the control as moved by the user; the setValue from code that follows
		// must not be reported, so actions stays 0 after 200 ms.
		s.control.dispatchEvent(new MouseEvent(s.control, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
				MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 0, false));
		s.setValue(2);
		Thread.sleep(200);
		assertEquals(0, s.actions);
		assertEquals(2, s.getValue());
	}

	@Test
	void sliderRoundsNegativeValuesToTheNearest() {
		CountingSlider s = slider();
		s.setBounds(-10, 10);
		s.setValue(-3);
		// -3 must read back as -3, not -4.
		assertEquals(-3, s.getIntValue());
		key(s, "negativeUnitIncrement");
		// A negative unit increment from -3 gives -3.1, the same 0.1 step as on the positive side.
		assertEquals(-3.1, s.getValue());
	}

	@Test
	void integerFieldWithPositiveMinimumTakesDigitsOneByOne() throws Exception {
		ShapeTextInput in = new ShapeTextInput(15, 10, 20);
		// The text is changed on the Swing event thread; the lone first digit 1 lies below the
		// positive minimum, yet it must be accepted so that 12 can be typed.
		SwingUtilities.invokeAndWait(() -> {
			in.setValue("");
			in.control.replaceSelection("1");
			in.control.replaceSelection("2");
		});
		assertEquals(12, in.getIntValue());
	}

	@Test
	void textInputWithoutModeTakesAnyText() {
		ShapeTextInput in = new ShapeTextInput(5, 0, 10);
		in.setMode(ShapeTextInput.NONE);
		in.setValue("abc");
		assertEquals("abc", in.getValue());
		assertEquals(ShapeTextInput.NONE, in.getMode());
	}

	@Test
	void textReadsBackTheBooleanItWasSetTo() {
		ShapeText t = new ShapeText();
		t.setText(true);
		assertTrue(t.getBoolean());
		t.setText(false);
		assertFalse(t.getBoolean());
	}

	@Test
	void iconWithoutActiveObjectHasNoSize() {
		ShapeIcon icon = new ShapeIcon();
		icon.update();
		// Without an active object there is nothing to size, so getSize is null and the width is
		// 0.
		assertNull(icon.getSize());
		assertEquals(0, icon.getWidth());
	}

	/**
	 * Draws the shape on a white 200 x 100 image and returns the pixel's RGB without alpha; 0
	 * means black.
	 */
	static int drawnAt(ShapeBase s, int x, int y) {
		BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 200, 100);
		s.draw(g);
		return img.getRGB(x, y) & 0xffffff;
	}

	@Test
	void thickLineRedrawnToItsEndWhenTheArrowIsRemoved() {
		ShapeLine line = new ShapeLine(10, 50, 110, 50);
		line.setLineWidth(5);
		line.setEndStyle(ShapeLine.STYLE_ARROW);
		// This first draw, with the arrow, is kept only for its effect on the shape; the pixel at
		// x 105, five short of the end at 110, must then be drawn black once the arrow is gone.
		drawnAt(line, 0, 0);
		line.setEndStyle(ShapeLine.STYLE_NONE);
		assertEquals(0, drawnAt(line, 105, 50));
	}

	@Test
	void lineIsHitBesideItsCentre() {
		ShapeLine line = new ShapeLine(0, 0, 30, 10);
		line.setLineWidth(4);
		// The centre of (0,0)-(30,10) is (15,5); (15,6) lies one unit off it, within the half
		// width 2, while (15,20) lies far outside.
		assertTrue(line.contains(15, 6));
		assertFalse(line.contains(15, 20));
	}
}
