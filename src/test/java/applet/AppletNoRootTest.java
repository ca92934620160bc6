package applet;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Without a "Root" parameter the applet shows its own error text. */
class AppletNoRootTest {
	@Test
	void showsErrorWithoutRoot() throws Exception {
		// A null root name stands for an applet started with no Root parameter.
		AppletHost h = new AppletHost(null);
		AppletHostTest.waitFor(() -> AppletHostTest.text(h.applet.getContentPane()).contains("root object is not specified"));
		AppletHostTest.close(h);
	}
}
