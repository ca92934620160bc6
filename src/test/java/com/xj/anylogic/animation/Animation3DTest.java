package com.xj.anylogic.animation;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.xj.anylogic.ActiveObject;
import com.xj.anylogic.Engine;
import com.xj.anylogic.StaticTimer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One model run with the 3D window open (under xvfb); what it shows is read back from the screen.
 * At t = 1 the model moves its box and registers a child into a placeholder of a nested group,
 * at t = 2 it unregisters the child, at t = 3 the user drags the scene with the right and middle
 * buttons and minimizes the window, at t = 4 closes it while minimized; the run ends at 6.
 */
class Animation3DTest {
	/**
	 * Shared by every test: the whole model runs once in run(), and each test only reads what that
	 * run recorded.
	 */
	static Scene model = new Scene();

	@BeforeAll
	static void run() {
		// under a child class loader the engine takes itself for a viewer's guest and waits for it
		assumeTrue(Engine.class.getClassLoader() == ClassLoader.getSystemClassLoader());
		// Stopping at 6 leaves timer ticks at 5 and 6 after the window closes at 4;
		// windowShowsShapes needs at least 5 ticks.
		Engine.setStopConditionTime(6);
		Engine.setRoot(model);
		// Engine.start returns only when the run ends, so a window or engine that never finishes
		// fails here instead of hanging the build.
		assertTimeoutPreemptively(Duration.ofSeconds(120), () -> Engine.start(new String[0]));
	}

	/** The window shows every shape, the box follows the model, and the run goes on after closing. */
	@Test
	void windowShowsShapes() {
		// seen holds five captures: at t = 1 before the move, at t = 2, at t = 3 before the drags,
		// after the right drag, after the middle drag.
		int[] p = model.seen.get(0);
		assertTrue(p[0] > 100 && p[1] > 100 && p[2] > 50 && p[3] > 100, "red box, green cylinder, blue text, dark line");
		// Index 5 is the mean x of red pixels; the box went from x = -2 to 0.5, more than 50
		// pixels in a 300-pixel window.
		assertTrue(model.seen.get(1)[5] > p[5] + 50, "box moved right");
		assertTrue(model.ticks >= 5, "ticks while minimized and after the window was closed");
	}

	/** A right drag pans the scene and a middle drag zooms it. */
	@Test
	void mousePansAndZooms() {
		assertTrue(model.seen.get(3)[5] < model.seen.get(2)[5] - 25, "right drag moved the box left");
		// Index 0 counts red pixels; a nearer box covers at least 30% more of them.
		assertTrue(model.seen.get(4)[0] > model.seen.get(3)[0] * 1.3, "middle drag brought it nearer");
	}

	/** A child's 3D group joins the placeholder of a nested group while live, and leaves it. */
	@Test
	void childJoinsPlaceholder() {
		// Index 4 counts yellow pixels, which only the child's box has: none before registering,
		// shown at t = 2 before unregistering, gone at t = 3.
		assertEquals(0, model.seen.get(0)[4]);
		assertTrue(model.seen.get(1)[4] > 100, "child shown");
		assertEquals(0, model.seen.get(2)[4], "child removed");
	}

	/** Points are kept relative to the position: a world x equal to the stored local x still moves the point. */
	@Test
	void polylinePointX() {
		Shape3DPolyLine l = new Shape3DPolyLine();
		l.setPos(10, 0, 0);
		l.addPoint(12, 0, 0);
		l.setPointX(0, 2);
		assertEquals(2, l.getPointX(0));
	}

	/** A moved vertex of a filled polygon gives what building it with that vertex gives, normals too. */
	@Test
	void polygonPointMoves() {
		Shape3DPoly p = strip(0);
		// Vertex 3 is (0, 1, 0); moving it to z = 1 gives the points of strip(1), so its normals
		// must be rebuilt to match too.
		p.setPoint(3, 0, 1, 1);
		assertEquals(vertices(strip(1)), vertices(p));
	}

	/** Lighting may be switched off before any colour is set. */
	@Test
	void lightingOffWithoutColour() {
		assertDoesNotThrow(() -> new Shape3DBox().setLightingEnabled(false));
	}

	/** After turning about x and y and back to 0 about x, shape and camera are turned about y alone. */
	@Test
	void rotationFollowsStoredAngles() {
		Group3D g = new Group3D();
		TransformGroup camera = new TransformGroup();
		g.initViewTransform(camera);
		g.setRotX(0.5);
		g.setRotY(0.5);
		g.setRotX(0);
		g.setCameraRotX(0.5);
		g.setCameraRotY(0.5);
		g.setCameraRotX(0);
		BranchGroup parent = new BranchGroup();
		g.attachToSceneGraph(parent);
		// A turn of 0.5 about y alone takes (0, 0, 1) to (sin 0.5, 0, cos 0.5).
		Point3d turned = new Point3d(Math.sin(0.5), 0, Math.cos(0.5));
		assertTrue(turned.epsilonEquals(turn((TransformGroup) ((BranchGroup) parent.getChild(0)).getChild(0)), 1e-9), "shape");
		assertTrue(turned.epsilonEquals(turn(camera), 1e-9), "camera");
	}

	/** The point (0, 0, 1) under the transform of tg. */
	static Point3d turn(TransformGroup tg) {
		Transform3D t = new Transform3D();
		tg.getTransform(t);
		Point3d p = new Point3d(0, 0, 1);
		t.transform(p);
		return p;
	}

	/**
	 * Four points of a triangle strip, two triangles over the unit square; z lifts only the last
	 * corner.
	 */
	static Shape3DPoly strip(double z) {
		Shape3DPoly p = new Shape3DPoly();
		p.setType(Shape3DPoly.TRIANGLE_STRIP_ARRAY);
		p.addPoint(0, 0, 0);
		p.addPoint(1, 0, 0);
		p.addPoint(1, 1, 0);
		p.addPoint(0, 1, z);
		return p;
	}

	/**
	 * Coordinates and normals as text, so two geometries are equal only when both match exactly.
	 */
	static List<String> vertices(Shape3DPoly p) {
		GeometryArray a = (GeometryArray) p.getGeometry();
		List<String> v = new ArrayList<>();
		for (int i = 0; i < a.getVertexCount(); i++) {
			Point3d c = new Point3d();
			Vector3f n = new Vector3f();
			a.getCoordinate(i, c);
			a.getNormal(i, n);
			v.add(c + " " + n);
		}
		return v;
	}

	static class Scene extends ActiveObject {
		double x = -2;
		int ticks;
		Shape3DBox box;
		Agent child = new Agent();
		List<int[]> seen = new ArrayList<>();

		public Group3D createAnimation3D() {
			Group3D g = new Group3D() {
				// box is assigned before the group is returned, so it is set by the first update;
				// x changes at the first tick.
				public void update() {
					box.setPosX(x);
					super.update();
				}
			};
			// 300 by 300 puts the canvas centre at (150, 150), where drag() presses.
			g.setWindowSize(300, 300);
			g.setBackgroundColor(Color.white);
			g.setCameraPos(0, 0, 10);
			g.add(box = box(Color.red, -2, 1));
			Shape3DCylinder c = new Shape3DCylinder();
			c.setRadius(0.5);
			c.setLength(1);
			c.setPos(2, 1, 0);
			c.setColor(Color.green);
			g.add(c);
			Shape3DText2D t = new Shape3DText2D();
			t.setFont("Dialog", 40);
			t.setFontColor(Color.blue);
			t.setText("Hi");
			t.setScale(0.03);
			t.setPos(-1, -2.5, 0);
			g.add(t);
			Shape3DPolyLine l = new Shape3DPolyLine();
			l.addPoint(-3, -1, 0);
			l.addPoint(3, -1, 0);
			l.setColor(Color.black);
			g.add(l);
			Group3D sub = new Group3D();
			Shape3DGroupPlaceholder ph = new Shape3DGroupPlaceholder();
			// Matches the child registered as "agent-1" below, by the name-dash-number rule.
			ph.setNamePattern("agent");
			ph.setPos(0, -1.8, 0);
			sub.add(ph);
			g.add(sub);
			return g;
		}

		public void create() {
			new StaticTimer(this) {
				public void action() {
					try {
						tick();
					} catch (Exception e) {
						// tick() throws checked exceptions, which action() cannot.
						throw new RuntimeException(e);
					}
					restart();
				}
			}.restart(1);
		}

		void tick() throws Exception {
			ticks++;
			// After the close the window is no longer showing, so frame() would fail; later ticks
			// only count.
			if (ticks > 4)
				return;
			Frame f = frame();
			if (ticks == 4) {
				EventQueue.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
				return;
			}
			Component c = ((javax.swing.JFrame) f).getContentPane().getComponent(0);
			// Captured before this tick changes the model, so each capture shows what the previous
			// tick did.
			seen.add(pixels(c));
			if (ticks == 1) {
				x = 0.5;
				register(child, "agent-1");
			} else if (ticks == 2)
				unregister(child);
			else {
				drag(((Container) c).getComponent(0), MouseEvent.BUTTON3, -1, 0);
				seen.add(pixels(c));
				drag(((Container) c).getComponent(0), MouseEvent.BUTTON2, 0, 1);
				seen.add(pixels(c));
				EventQueue.invokeAndWait(() -> {
					f.setExtendedState(Frame.ICONIFIED); // state and event as a window manager would give them
					f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_ICONIFIED));
				});
			}
		}
	}

	static class Agent extends ActiveObject {
		public Group3D createAnimation3D() {
			Group3D g = new Group3D();
			g.add(box(Color.yellow, 0, 0));
			return g;
		}
	}

	static Shape3DBox box(Color color, double x, double y) {
		Shape3DBox b = new Shape3DBox();
		b.setDim(1, 1, 1);
		b.setColor(color);
		b.setRotX(0.5); // turned so that no face catches the light's highlight head on
		b.setRotY(0.5);
		b.setPos(x, y, 0);
		return b;
	}

	/**
	 * Presses the button in the middle of the canvas, drags it by (dx, dy) three times and releases it;
	 * one event at a time, since the Java3D mouse behaviours act on the last event of each frame only.
	 */
	static void drag(Component c, int button, int dx, int dy) throws Exception {
		// Pressed and dragged events carry the button's mask; the release carries none, since no
		// button is down after it.
		int mask = InputEvent.getMaskForButton(button);
		for (int i = 0; i < 5; i++) {
			// With dx = -1: press at (150, 150), drags to 149, 148 and 147, release at 147.
			MouseEvent e = new MouseEvent(c, i == 0 ? MouseEvent.MOUSE_PRESSED : i < 4 ? MouseEvent.MOUSE_DRAGGED : MouseEvent.MOUSE_RELEASED,
					0, i < 4 ? mask : 0, 150 + Math.min(i, 3) * dx, 150 + Math.min(i, 3) * dy, 0, false, button);
			EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
			// Lets each event reach its own frame, as the method comment requires.
			Thread.sleep(300);
		}
	}

	static Frame frame() {
		for (Frame f : Frame.getFrames())
			if ("Model 3D Animation".equals(f.getTitle()) && f.isShowing())
				return f;
		throw new AssertionError("no 3D window");
	}

	/** Pixels of c that are mostly red, green, blue, dark, yellow; then the mean x of the red ones. */
	static int[] pixels(Component c) throws Exception {
		Thread.sleep(1500); // Java3D renders on its own thread
		BufferedImage im = new Robot().createScreenCapture(new Rectangle(c.getLocationOnScreen(), c.getSize()));
		int[] n = new int[6];
		for (int y = 0; y < im.getHeight(); y++)
			for (int x = 0; x < im.getWidth(); x++) {
				int v = im.getRGB(x, y), r = v >> 16 & 255, g = v >> 8 & 255, b = v & 255;
				// Yellow is tested first: it also has r > b + 60 and would otherwise be counted as
				// red.
				if (r > b + 60 && g > b + 60 && Math.abs(r - g) < 60)
					n[4]++;
				else if (r > g + 60 && r > b + 60) {
					n[0]++;
					n[5] += x;
				} else if (g > r + 60 && g > b + 60)
					n[1]++;
				else if (b > r + 60 && b > g + 60)
					n[2]++;
				else if (r + g + b < 240)
					n[3]++;
			}
		// With no red pixel the mean stays 0 instead of dividing by zero.
		n[5] /= Math.max(n[0], 1);
		return n;
	}
}
