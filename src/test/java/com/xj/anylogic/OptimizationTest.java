/*
 * Starts a model through an optimization experiment and checks that its optimizer ends in the
 * error state and is not running. Opt's runExperiment keeps the optimizer, starts the model, then
 * reads the viewer stub's optimization string and, after updateFields, its status field. The test
 * compares those readings with the optimizer, once with no arguments and once with a licence
 * argument.
 */
package com.xj.anylogic;

import static org.junit.jupiter.api.Assertions.*;

import com.xj.optimization.Optimizer;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A model started through an OptimizationExperiment subclass reaches its optimizer; with no
 * licence to be had, the viewer stub reports the optimization's error state, whatever licence
 * level is passed.
 */
class OptimizationTest {
	public static class Model extends ActiveObject {
		boolean started;
		public void startup() { started = true; }
	}

	static class Opt extends OptimizationExperiment {
		Model model = new Model();
		Optimizer optimizer;
		String optString;
		int updateStatus;

		protected Agent runModel(double[] p) { return null; }

		public void runExperiment() {
			optimizer = getOptimizer();
			runModel(model);
			ModelStub stub = ModelStub.get();
			optString = stub.getOptimizationString();
			stub.updateFields();
			// Copied after updateFields, so it holds the status that call left in the stub.
			updateStatus = stub.optStatus;
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "", "--OptQuestLicense 3" })
	void errorStateReported(String args) {
		Engine.deleteEngine();
		Opt opt = new Opt();
		Engine.setRoot(opt.model);
		Engine.setStopConditionTime(1);
		Engine.setExperiment(opt);
		// An empty string split on a space gives one empty argument, so no arguments are passed
		// instead.
		Engine.start(args.isEmpty() ? new String[0] : args.split(" "));

		assertTrue(opt.model.started);
		assertSame(opt.getOptimizer(), opt.optimizer);
		assertTrue(opt.optimizer.errorOccured());
		assertFalse(opt.optimizer.inProgress());
		// The status is the last space-separated word on the first CRLF line.
		String[] head = opt.optString.split("\r\n")[0].trim().split(" +");
		assertEquals("3", head[head.length - 1], opt.optString); // OPTSTATUS_ERROR
		assertEquals(3, opt.updateStatus);
		Engine.deleteEngine();
	}
}
