package com.xj.anylogic.animation;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.xj.anylogic.ActiveObject;
import com.xj.anylogic.Engine;
import com.xj.anylogic.StaticTimer;

import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A model run as its main would: the animation window opens with the root group, the group is
 * updated as the model runs, and a slider moved by the user reaches the model's action().
 */
class AnimationWindowTest {
	static class Model extends ActiveObject {
		/**
		 * Written by the slider and engine threads, read by the test thread.
		 */
		volatile double k = 0.1;
		volatile int ticks, updates;
		ShapeSlider slider;

		public void create() {
			new StaticTimer(this) {
				public void action() { ticks++; restart(); }
			}.restart(1);
		}

		public Group createAnimation() {
			return new Group() {
				ShapeOval ball = new ShapeOval(20, 100, 10);

				public void setup() {
					super.setup();
					setSize(400, 300);
					add(new ShapeRect(10, 10, 120, 60));
					add(ball);
					slider = new ShapeSlider() {
						public void action() { k = getDoubleValue(); }
					};
					slider.setPos(20, 140);
					slider.setSize(150, 30);
					slider.setBounds(0, 1);
					add(slider);
				}

				public void update() {
					super.update();
					ball.setX(20 + ticks % 300);
					updates++;
				}
			};
		}
	}

	static void waitFor(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(c.getAsBoolean());
	}

	@Test
	void windowShowsModelAndSliderReachesIt() throws Exception {
		// under a child class loader the engine takes itself for a viewer's guest and shows no window
		assumeTrue(Engine.class.getClassLoader() == ClassLoader.getSystemClassLoader());
		Model m = new Model();
		Engine.setRoot(m);
		Engine.setStopConditionTime(1e6);
		Engine.setRealTimeMode(true);
		Engine.setRealTimeScale(50);
		// Engine.start blocks until the run ends, so it runs on its own thread while the test
		// drives the window.
		Thread main = new Thread(() -> Engine.start(new String[0]));
		main.start();
		try {
			waitFor(() -> Engine.getAnimation() != null && Engine.getAnimation().isShowing());
			AnimationPanel p = Engine.getAnimation();
			assertSame(m.getAnimation(), p.mainGroup);
			assertTrue(p.getToolbar().isShowing());
			assertSame(p, m.slider.getControl().getParent());
			int u = m.updates;
			// A few more updates show the running model is updating the group.
			waitFor(() -> m.updates > u + 2);

			SwingUtilities.invokeAndWait(() -> {
				// The drag marks the change as the user's, so setValue reaches action(): 80 on the
				// control is 0.8 in bounds 0 to 1.
				m.slider.control.dispatchEvent(new MouseEvent(m.slider.control, MouseEvent.MOUSE_DRAGGED,
						System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 0, false));
				m.slider.control.setValue(80);
			});
			waitFor(() -> m.k == 0.8);
		}
		finally {
			// Stops the run and clears the engine so later tests start a fresh one.
			Engine.terminate();
			main.join(10000);
			Engine.deleteEngine();
		}
	}
}
