package applet;

import org.junit.jupiter.api.Test;

/** A root class whose main fails: the applet shows the model's error (an applet of its own, one per Java VM). */
class AppletMainErrorTest {
	public static class Failing {
		public static void main(String[] args) {
			// Main throws at once, so the applet's only message is this exception's text.
			throw new IllegalStateException("model main failed");
		}
	}

	@Test
	void showsErrorOfFailingMain() throws Exception {
		AppletHost h = new AppletHost(Failing.class.getName());
		AppletHostTest.waitFor(() -> AppletHostTest.text(h.applet.getContentPane()).contains("model main failed"));
		AppletHostTest.close(h);
	}
}
