package applet;

import static org.junit.jupiter.api.Assertions.*;

import com.xj.anylogic.Engine;
import com.xj.anylogic.animation.AnimationPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.util.function.BooleanSupplier;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The host runs the example model in the applet: its animation and toolbar show inside the applet
 * and the model time advances; closing the frame stops the model. A second applet in the same
 * Java VM shows its refusal.
 */
class AppletHostTest {
	/**
	 * Polls up to 200 times at 50 ms, about ten seconds in all, then asserts once more, so a
	 * condition that never holds fails the test instead of hanging it.
	 */
	static void waitFor(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(c.getAsBoolean());
	}

	/**
	 * Looks only at direct children and returns the first text area's text; with none yet it
	 * returns "", so a contains check keeps failing until the area appears.
	 */
	static String text(Container c) {
		for (Component k : c.getComponents())
			if (k instanceof JTextArea)
				return ((JTextArea) k).getText();
		return "";
	}

	static void close(AppletHost h) throws Exception {
		// The closing event is dispatched on the event thread, as a click on the close box would
		// be, and invokeAndWait returns only after the handler has run.
		SwingUtilities.invokeAndWait(() -> h.frame.dispatchEvent(new WindowEvent(h.frame, WindowEvent.WINDOW_CLOSING)));
	}

	@Test
	void runsExampleThenRefusesSecondApplet() throws Exception {
		// the example runs in virtual time and is torn down at its end at once; in real time it is
		// still running while the test looks
		Engine.get();
		Engine.setRealTimeMode(true);
		Engine.setRealTimeScale(2);
		AppletHost h = new AppletHost("Example");
		waitFor(() -> Engine.getRoot() != null && Engine.getTime() > 0);
		AnimationPanel p = Engine.getAnimation();
		Component toolbar = p.getToolbar();
		assertTrue(SwingUtilities.isDescendingFrom(p, h.applet) && p.isShowing());
		assertTrue(SwingUtilities.isDescendingFrom(toolbar, h.applet) && toolbar.isShowing());

		AppletHost second = new AppletHost("Example");
		waitFor(() -> text(second.applet.getContentPane()).contains("another copy"));
		close(second);
		close(h);
		// A frame that is no longer displayable has been disposed.
		assertFalse(h.frame.isDisplayable());
	}
}
