package com.xj.anylogic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.junit.jupiter.api.Test;

/**
 * External numerical method through the nmwrap library: the test's own Euler procedure (libnmtest,
 * step 0.01, built beside libnmwrap in the first java.library.path entry) registered by a spec
 * string and chosen by its signature.
 */
public class NativeMethodTest {
  static { System.setProperty("java.awt.headless", "true"); }

  /**
   * Order and pass mode (val or ref) of the procedure's parameters and of its FEX and SOLOUT
   * callbacks; each test appends methodlib and procName.
   */
  static final String SPEC = "name=Test+Euler&callconv=C&param=NY:val&param=T:val&param=TOUT:val"
      + "&param=Y:ref&param=IER:ref&param=FEXProc:val&param=SOLOUTProc:val"
      + "&fexparam=T:val&fexparam=Y:ref&fexparam=YOUT:ref&soloutparam=T:val&soloutparam=Y:ref";

  /** x' = -x, x(0) = 1; the chart records when x falls below 0.5. */
  public static class Decay extends ActiveObject {
    /**
     * tHalf stays -1 if the chart never fires.
     */
    public double x, tHalf = -1, xHalf;
    VariableRefDouble xRef = new VariableRefDouble() {
      public double getDoubleValue() { return x; }
      public void setDoubleValue(double v) { x = v; } };
    public void create() { x = 1; xRef.setup(this, "x", false); startThread(new Chart(), "chart"); }
    protected void getEquations() {
      addDE(xRef, new DoubleFunction() { public double value() { return -x; } }); }
    class Chart extends Statechart {
      protected Node[] getNodes() { return new Node[] {
        new Node(0, eInitialMarker, "init", eRoot, -1, 1), new Node(1, eState, "Full", eRoot),
        new Node(2, eState, "Half", eRoot), new Node(3, eTransition, "half", eRoot, 1, 2) }; }
      protected void calculate(int node, int kind) {
        // A change event on the condition, so the transition fires at the first step where x <
        // 0.5.
        if (kind == eTrigger && node == 3) nodeTriggerChangeEvent(x < 0.5);
        if (kind == eAction && node == 3) { tHalf = getTime(); xHalf = x; }
      }
    }
  }

  /** Runs Decay to t=1 with the method registered (URL-encoded signature) as the viewer does. */
  static Decay run(String signature, String spec) {
    // libnmtest and libnmwrap are built in the first java.library.path entry.
    String dir = System.getProperty("java.library.path").split(File.pathSeparator)[0];
    Engine.deleteEngine();
    Decay model = new Decay();
    Engine.setRoot(model);
    Engine.setStopConditionTime(1);
    Engine.setSysVar("BinPath", dir + File.separator);
    Engine.setSysVar("NativeNumLibsPath", dir);
    // coarse switching tolerances: the switch point is where the solver stopped on SOLOUT
    Engine.setSysVar("TTOL", "1"); Engine.setSysVar("ATOL", "1"); Engine.setSysVar("RTOL", "1");
    // Spaces are URL-encoded as the viewer sends them: "ODE.Native Euler" becomes
    // "ODE.Native%20Euler".
    Engine.engine.stub.setExMethod(signature.replace(" ", "%20"), spec);
    // The method is then chosen by its plain signature.
    Engine.setNumericalMethod(signature);
    Engine.start(new String[0]);
    return model;
  }

  @Test
  void nativeEulerSolvesDecay() {
    Decay model = run("ODE.Native Euler", SPEC + "&methodlib=nmtest&procName=euler");
    assertNotEquals(Engine.STATUS_ERROR, Engine.engine.status, Engine.engine.message);
    // With step 0.01, x after n steps is 0.99^n: 0.99^68 ≈ 0.505 and 0.99^69 ≈ 0.4998, so the
    // switch is at step 69, t = 0.69.
    assertEquals(0.69, model.tHalf, 1e-9);
    assertEquals(Math.pow(0.99, 69), model.xHalf, 1e-12);
    assertEquals(Math.pow(0.99, 100), model.x, 1e-12); // Euler's value, not exp(-1)
  }

  @Test
  void missingLibraryOrProcedureIsNumericalMethodError() {
    // A library that does not exist, then an existing library without the named procedure; both
    // must fail the same way.
    String[] specs = { "&methodlib=nosuchlib&procName=euler", "&methodlib=nmtest&procName=nosuchproc" };
    for (int i = 0; i < specs.length; i++) {
      // Each case registers under its own signature, "ODE.Missing0" and "ODE.Missing1".
      Decay model = run("ODE.Missing" + i, SPEC + specs[i]);
      assertEquals(Engine.STATUS_ERROR, Engine.engine.status);
      assertTrue(Engine.engine.message.contains("Initialization of native library failed"), Engine.engine.message);
      // x still holds its initial 1, so no step ran.
      assertEquals(1, model.x);
    }
  }
}
