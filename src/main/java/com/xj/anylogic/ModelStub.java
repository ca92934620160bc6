/*
 * Connects a controlling client to the simulation engine singleton, turning client requests into
 * engine calls and engine state into line-oriented text replies. Query methods resolve
 * dot-separated paths that start at the root object's name, then read threads, datasets, logs and
 * optimizer results. Command methods wrap engine changes between lockUpdates and unlockUpdates,
 * releasing the lock in finally blocks. Most calls reset resCode to 100 first and report failure
 * by setting resCode and resErrorString, which the caller reads after the call returns.
 * updateFields copies engine status into package fields, and the nested Event class carries
 * run-status and restart signals between threads.
 */
package com.xj.anylogic;

import com.xj.anylogic.animation.AnimationPanel;
import Jama.Matrix;
import com.xj.optimization.MIPOptimizer;
import com.xj.optimization.ModelOptimizer;
import com.xj.optimization.Optimizer;
import com.xj.statechart.EventDescr;
import com.xj.statechart.TimeEventDescr;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;

public class ModelStub {

	// Вид статуса
	private static final int RES_NOT_CHANGED = 104;
	/**
	 * Failure codes stored in resCode; 100 is the success value that most commands start from, and
	 * 104 tells a polling client that a statechart has not changed since its stamp.
	 */
	private static final int RES_ERROR = 400;
	private static final int RES_ERROR_NO_OBJ = 401;

	// run status
	private static final int STATUS_RUNNING = 0;
	/**
	 * Values that updateFields writes to status; they are mapped from the engine's own status
	 * constants rather than copied.
	 */
	private static final int STATUS_PAUSED = 4;
	private static final int STATUS_BREAKPOINT = 1;
	private static final int STATUS_FINISHED = 2;
	private static final int STATUS_ERROR = 3;

	/**
	 * Optimizer states reported both in optStatus and in the header line of getOptimizationString.
	 */
	private static final int OPTSTATUS_NONE = 0;
	private static final int OPTSTATUS_RUNNING = 1;
	private static final int OPTSTATUS_FINISHED = 2;
	private static final int OPTSTATUS_ERROR = 3;

	private static final String lineSeparator = "\r\n";

	// chart modes of getDataSetPoints
	static final int chartOneRun = 0;
	/**
	 * In chartByRuns mode getDataSetPoints reads its lastPointNumber argument as the index of the
	 * first run to return.
	 */
	static final int chartByRuns = 1;

	public static ModelStub get() {
		// The stub instance is owned by the engine singleton, so all stub state lives as long as
		// that engine.
		return Engine.engine.stub;
	}

	boolean lockUpdates() {
		return Engine.engine.lockUpdates();
	}

	boolean isModelStarted() {
		return Engine.engine.modelStarted;
	}

	boolean unlockUpdates() {
		return Engine.engine.unlockUpdates();
	}

	void notifyModelSetupDone() {
		Engine.engine.setupDoneEvent.set(0);
	}

	/**
	 * Descends from the root through child objects for as long as each token names a child.
	 * Returns the deepest object found and puts the first unresolved token, plus any tokens after
	 * it joined by dots, into restPath[0]. Example: for "root.a.x.y", where root has child a but a
	 * has no child x, it returns a with restPath[0] = "x.y". It returns null, leaving restPath
	 * untouched, when the path is empty or the first token is not the root's name. restPath needs
	 * at least one slot.
	 */
	ActiveObject extractObject(String path, String restPath[]) {
		ActiveObject curObj;
		StringTokenizer tokenizer = new StringTokenizer(path, ".");
		if (!tokenizer.hasMoreTokens()) {
			return null;
		}
		curObj = Engine.getRoot();
		if (curObj == null || !tokenizer.nextToken().equals(curObj.getName())) {
			return null;
		}
		// Cleared before the descent so that a path naming an object exactly gives an empty rest,
		// which callers test with length() == 0.
		restPath[0] = "";
		for (;;) {
			ActiveObject nextObj;
			if (tokenizer.hasMoreTokens()) {
				String name = tokenizer.nextToken();
				nextObj = curObj.findObjectByName(name);
				if (nextObj == null) {
					restPath[0] = name;
					break;
				}
				curObj = nextObj;
			} else {
				break;
			}
		}
		// Tokens after the unresolved one are kept with their dots, so the rest can name a member
		// such as "thread.event".
		while (tokenizer.hasMoreTokens()) {
			restPath[0] += "." + tokenizer.nextToken();
		}
		return curObj;
	}

	/**
	 * Unlike the two-argument form, every token must resolve to a child; a single missing step
	 * makes the result null.
	 */
	ActiveObject extractObject(String path) {
		ActiveObject curObj;
		StringTokenizer tokenizer = new StringTokenizer(path, ".");
		if (!tokenizer.hasMoreTokens()) {
			return null;
		}
		curObj = Engine.getRoot();
		if (curObj == null || !tokenizer.nextToken().equals(curObj.getName())) {
			return null;
		}
		while (tokenizer.hasMoreTokens() && curObj != null) {
			String name = tokenizer.nextToken();
			curObj = curObj.findObjectByName(name);
		}
		return curObj;
	}

	/**
	 * Strips an "[i]" or "[i,j]" suffix from path[0] in place and returns how many indices it
	 * parsed (0, 1 or 2), or -1 when a number fails to parse. Example: "m[2,3]" leaves path[0] =
	 * "m", sets retInd to {2,3} and returns 2; "v[5]" gives {5,0} and 1. The name is stripped
	 * before parsing, so even a -1 result leaves path[0] without its bracket. Without a closing
	 * bracket, everything after '[' is parsed.
	 */
	static int getIndicies(String path[], int retInd[]) {
		int startInd;
		int endInd;
		String indStr;
		retInd[0] = 0;
		retInd[1] = 0;
		// No bracket means a plain member name, and both indices stay at zero.
		startInd = path[0].indexOf('[');
		if (startInd < 0) {
			return 0;
		}
		indStr = path[0].substring(startInd + 1);
		endInd = indStr.indexOf(']');
		if (endInd > 0) {
			indStr = indStr.substring(0, endInd);
		}
		path[0] = path[0].substring(0, startInd);
		endInd = indStr.indexOf(',');
		try {
			if (endInd > 0) {
				retInd[0] = Integer.parseInt(indStr.substring(0, endInd));
				retInd[1] = Integer.parseInt(indStr.substring(endInd + 1));
				return 2;
			} else {
				retInd[0] = Integer.parseInt(indStr);
				return 1;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns the object's own inspect text when the path names an object exactly. Otherwise it
	 * looks up the rest as a member name, in this order: threads, datasets, static events, ports
	 * and variables; the first match wins. An indexed name is looked up only among vector
	 * variables and reads one element of their Matrix. When nothing matches, it returns null and
	 * resCode stays 100.
	 */
	String getInspectString(String path) {
		String inspect;
		ActiveObject obj;
		traceCommand("getInspectString: " + path);
		resCode = 100;
		String restPath[] = new String[1];
		obj = extractObject(path, restPath);
		if (obj == null) {
			return null;
		}
		try {
			if (restPath[0].length() == 0) {
				return obj.getInspect();
			}

			int index[] = new int[2];
			int indNum;
			indNum = getIndicies(restPath, index);
			if (indNum < 0) {
				return null;
			}
			if (indNum == 0) {
				// Statechart threads supply their own inspect text; other threads fall back to
				// toString.
				for (ThreadBase thr : (List<ThreadBase>) obj.threads) {
					if (restPath[0].equals(thr.getName())) {
						if (thr instanceof ThreadStatechart) {
							return ((ThreadStatechart) thr).getStatechart().getThreadInspect();
						} else {
							return thr.toString();
						}
					}

				}
				for (DataSetBase d : (List<DataSetBase>) obj.datasets) {
					if (restPath[0].equals(d.getName())) {
						return d.toString();
					}
				}
				for (Object o : obj.staticEvents) {
					StaticEvent evt = (StaticEvent) o;
					if (restPath[0].equals(evt.getName())) {
						return evt.toString();
					}
				}
				for (Port port : (List<Port>) obj.ports) {
					if (restPath[0].equals(port.getName())) {
						return port.toString();
					}
				}
				for (VariableRef var : (List<VariableRef>) obj.variables) {
					if (restPath[0].equals(var.getName()))
						return var.getInspect();
				}
			} else if (indNum == 1 || indNum == 2) {
				// A single index leaves index[1] at 0, so "v[3]" reads matrix element (3,0).
				for (VariableRef var : (List<VariableRef>) obj.variables) {
					if ((var instanceof VariableRefVector) && restPath[0].equals(var.getName())) {
						try {
							return Double.toString(((Matrix) var.get()).get(index[0], index[1]));
						} catch (Exception e) {
							processError("getInspectString", RES_ERROR, "Wrong variable indicies");
							return null;
						}
					}
				}
			}
		} catch (Throwable th) {
			Engine.traceException(th);
			Engine.setError("Error in the inspect code of '" + path + "': " + th);
		}
		return null;
	}

	/**
	 * Loads a class by name with this class's loader; returns null if it cannot be loaded.
	 */
	Class findClass(String class_name) {
		// The calling thread is renamed and stays renamed after return; any Throwable during
		// loading, not only a missing class, gives null.
		Thread.currentThread().setName("ModelStub.findClass");
		try {
			return getClass().getClassLoader().loadClass(class_name);
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Builds one or more lines per engine thread. Statechart threads add the lines returned by
	 * getStringArrayForState. Other threads give "type status name when", where type is d, s or n
	 * (? for other kinds), status is R when ready and S otherwise, and when is the ready time.
	 * Example: a ready dynamic timer root.t due at 12.5 gives "d R root.t 12.5". Threads of other
	 * kinds keep S and an empty time.
	 */
	String[] getEventsArray() {
		resCode = 100;
		Vector<String> v = new Vector<String>();
		// format is fixed at 0 here, so full names are always used.
		int format = 0;
		Iterator t = Engine.get().threads();
		while (t.hasNext()) {
			ThreadBaseImpl thr = (ThreadBaseImpl) t.next();
			int stat;
			int type;
			String when;
			String name;
			stat = 'S';
			type = '?';
			when = "";
			name = (format != 0) ? thr.getName() : thr.getFullName();
			if (thr instanceof ThreadStatechart) {
				// events are added to the vector
				String sa[] = ((ThreadStatechart) thr).getStatechart().getStringArrayForState();
				for (int i = 0; i < sa.length; i++)
					v.add(sa[i]);
			} else {
				if (thr instanceof DynamicTimer) {
					type = 'd';
					stat = (thr.isReady()) ? 'R' : 'S';
					when = "" + thr.getReadyTime();
				} else if (thr instanceof StaticTimer) {
					type = 's';
					stat = (thr.isReady()) ? 'R' : 'S';
					when = "" + thr.getReadyTime();
				} else if (thr instanceof ThreadNative) {
					type = 'n';
					stat = (thr.isReady()) ? 'R' : 'S';
					when = "" + thr.getReadyTime();
				}
				// The engine's chosen thread is marked C, which overrides R or S.
				if (Engine.engine.chosenThread == thr)
					stat = 'C';
				v.add("" + (char) type + ' ' + (char) stat + ' ' + name + ' ' + when);
			}
		}
		String[] b = new String[v.size()];
		for (int i = 0; i < v.size(); i++)
			b[i] = v.get(i);
		return b;
	}

	/**
	 * Finds the named thread in obj and replies "stamp S class currentState chosen readyEvent...".
	 * Node names have spaces replaced by '+' so the client can split the reply on spaces. The
	 * stamp check comes before the statechart check, so a caller holding the current stamp gets
	 * RES_NOT_CHANGED even for a non-statechart thread. The chosen event is shown only when this
	 * thread is the engine's chosen one, and it is left out of the ready list; otherwise the
	 * chosen slot is "-".
	 */
	String getStatechartString(ActiveObject obj, String name, long stamp) {
		resCode = 100;
		ThreadBase thr = null;
		for (ThreadBase t : (List<ThreadBase>) obj.threads)
			if (name.equals(t.getName())) {
				thr = t;
				break;
			}
		if (thr == null) {
			resCode = RES_ERROR_NO_OBJ;
			return null;
		}
		if (thr.getStamp() == stamp) {
			resCode = RES_NOT_CHANGED;
			return null;
		}
		if (!(thr instanceof ThreadStatechart)) {
			resCode = RES_ERROR_NO_OBJ;
			return null;
		}
		Statechart statechart = ((ThreadStatechart) thr).getStatechart();
		String chosen = "-";
		String currentStamp = "" + thr.getStamp() + ' ' + 'S' + ' ' + statechart.getClass().getName();
		String response = currentStamp;
		// If a node lookup throws, the reply built so far is returned, which is at least the stamp
		// header.
		try {
			if (Engine.engine.chosenThread == thr && statechart.getSelectedEvent() >= 0)
				chosen = statechart.getNodeName(statechart.getReadyEventNode(statechart.getSelectedEvent())).replace(
						' ', '+');
			response = currentStamp + ' ' + statechart.getNodeName(statechart.getCurrentState()).replace(' ', '+') + ' '
					+ chosen;
			int readyEventNum = statechart.getReadyEvents();
			for (int j = 0; j < readyEventNum; j++) {
				String eventName = statechart.getNodeName(statechart.getReadyEventNode(j)).replace(' ', '+');
				if (!eventName.equals(chosen))
					response += ' ' + eventName;
			}
		} catch (Throwable th) {
		}
		return response;
	}

	String getRootString() {
		ActiveObject root;
		resCode = 100;
		root = Engine.getRoot();
		if (root != null) {
			// Reply is "rootName className"; a missing root sets RES_ERROR_NO_OBJ and a message.
			return "" + root.getName() + " " + root.getClass().getName();
		} else {
			resCode = RES_ERROR_NO_OBJ;
			resErrorString = "Root object has not been set";
			return null;
		}
	}

	/**
	 * restore is the number of characters the client already holds. The reply is the buffer's
	 * total length, a CRLF, and the text from that offset on. Example: a 120-character buffer with
	 * restore 100 gives "120\r\n" plus the last 20 characters, and the client then passes 120. A
	 * negative restore is clamped to 0, and a null obj selects the engine-wide log.
	 */
	String getLogString(ActiveObject obj, long restore) {
		String substring;
		StringBuffer str; // one of these two is used below
		if (obj != null)
			str = obj.logBuffer.getBuffer();
		else
			str = Engine.logBuffer.getBuffer();
		substring = str.substring(Math.max(0, (int) restore));
		return str.length() + "\r\n" + substring;
	}

	/**
	 * The header line holds objective, the literal "max", the literal 500, steps done, best
	 * objective, a 1/0 feasibility flag followed by two spaces, and the status. After it comes one
	 * "p" line per optimizer variable, with name, "double", four fixed literals, the best value
	 * and the current value. Parameter lines appear only when both value arrays exist. The status
	 * prefers running over finished over error, and the reply is "-" when optimization is
	 * disabled.
	 */
	String getOptimizationString() {
		resCode = 100;
		Engine engine = Engine.get();
		String response;
		if (engine.isOptimizationEnabled()) {
			final OptimizationExperiment opt = (OptimizationExperiment) engine.experiment;
			Optimizer optimizer = opt.getOptimizer();
			int status = OPTSTATUS_NONE;
			if (optimizer.inProgress())
				status = OPTSTATUS_RUNNING;
			else if (optimizer.isFinished())
				status = OPTSTATUS_FINISHED;
			else if (optimizer.errorOccured())
				status = OPTSTATUS_ERROR;
			response = "" + opt.objective() + " " + "max" + " " + 500 + " " + opt.stepsDone() + " "
					+ opt.getOptimizer().bestObjective() + " " + ((opt.feasible()) ? "1 " : "0 ") + " " + status + "\r\n";
			double[] cur_val = opt.parameters();
			double[] best_val = opt.getOptimizer().bestSolution();
			Vector s = opt.getParameterNames();
			int nvars = opt.getOptimizer().getVariablesNumber();
			if (best_val != null && cur_val != null) {
				for (int i = 0; i < nvars; ++i) {
					response = response + "p " + (String) s.get(i) + " double" + " 0" + " 1" + " 0" + " 0.1" + " "
							+ best_val[i] + " " + cur_val[i] + "\r\n";
				}
			}
		} else {
			response = "-";
		}
		return response;
	}

	/**
	 * One "value 1|0" line per recorded best objective, with 1 meaning feasible; an empty string
	 * when optimization is off. resCode is not reset here.
	 */
	String getOptimizationResultString() {
		Engine engine = Engine.get();
		String response = "";
		if (engine.isOptimizationEnabled()) {
			final OptimizationExperiment opt = (OptimizationExperiment) engine.experiment;
			Vector objectives = opt.bestObjectives;
			for (int i = 0; i < objectives.size(); ++i) {
				OptimizationExperiment.Objective objective = (OptimizationExperiment.Objective) objectives.get(i);
				response = response + objective.value + (objective.feasible ? " 1" : " 0") + "\r\n";
			}
		}
		return response;
	}

	/**
	 * One "id title" line per integration method. Without an IntegratorManager it returns null
	 * with RES_ERROR; a null method list also gives null, but with resCode 100.
	 */
	String getMethodsString() {
		resCode = 100;
		String response = null;
		IntegratorManager mgr;
		if (!(Engine.engine.timeManager instanceof IntegratorManager)) {
			resCode = RES_ERROR;
			resErrorString = "No continuous time manager available";
			return response;
		}
		mgr = (IntegratorManager) Engine.engine.timeManager;
		String methods[] = mgr.getMethods();
		if (methods != null) {
			response = "";
			for (int i = 0; i < methods.length; ++i)
				response += methods[i] + " " + mgr.getMethodTitle(methods[i]) + "\r\n";
		}
		return response;
	}

	String getDataSetsString() {
		resCode = 100;
		return getDataSetsString(Engine.getRoot());
	}

	/**
	 * Walks the object tree depth-first, parent before children, and tags each line with a leading
	 * digit: 0 for a dataset, 1 for a double variable, 2 for a double getter found by reflection.
	 * Example line: "1root.a.x".
	 */
	String getDataSetsString(ActiveObject root) {
		resCode = 100;
		String r = "";
		for (DataSetBase dataset : (List<DataSetBase>) root.datasets) {
			r += '0' + dataset.getFullName() + "\r\n";
		}
		for (VariableRef ref : (List<VariableRef>) root.variables) {
			if (ref instanceof VariableRefDouble) {
				r += '1' + ref.getFullName() + "\r\n";
			}
		}
		r += getObjectSimpleParameters(root);
		for (Object child : root.children) {
			r += getDataSetsString((ActiveObject) child);
		}
		return r;
	}

	/**
	 * Scans only the methods declared on the object's own class, not inherited ones, that are
	 * named get_ something, take no arguments and return primitive double; the name after the
	 * "get_" prefix is reported. The order follows getDeclaredMethods, which Java leaves
	 * unspecified. It returns nothing while the engine has no root, even though o is given.
	 */
	String getObjectSimpleParameters(ActiveObject o) {
		String r = "";

		ActiveObject root = Engine.getRoot();
		if (root == null)
			return r;
		Method methods[] = o.getClass().getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			String methodName = method.getName();
			if (methodName.startsWith("get_") && method.getParameterTypes().length == 0) {
				Class resType = method.getReturnType();
				if (double.class.isAssignableFrom(resType)) {
					r += '2' + o.getFullName() + '.' + methodName.substring(4) + "\r\n";
				}
			}
		}

		return r;
	}

	/**
	 * PhaseDataSet is tested first, so it gives 2 even if the object is also a TimedDataSet.
	 */
	int getDataSetType(Object ds) {
		if (ds instanceof PhaseDataSet)
			return 2;
		if (ds instanceof TimedDataSet)
			return 1;
		return 0;
	}

	/**
	 * In chartOneRun mode, runNumber counts from 1 and a negative value means the latest run. The
	 * reply holds the dataset tail points after lastPointNumber plus the tail's total count, which
	 * the client passes back next time. In chartByRuns mode it returns (runIndex, lastSample)
	 * pairs starting at run lastPointNumber, using 0 when a run has no such dataset or no samples.
	 * Example: 5 runs, engine not finished, first index 2 gives runs 2 and 3, points [2,v2,3,v3]
	 * and next index 4.
	 */
	DataSetPointsUpdate getDataSetPoints(String dataSetName, int mode, int runNumber, int lastPointNumber) {
		try {
			Engine engine = Engine.get();
			List<RunResults> runResults = engine.runResults;
			RunResults res;
			switch (mode) {
			case chartOneRun:
				if (runNumber >= 0 && runNumber > runResults.size())
					return new DataSetPointsUpdate(new double[0], 0);
				res = runResults.get(runNumber >= 0 ? runNumber - 1 : runResults.size() - 1);
				DataSetBase ds = (DataSetBase) res.datasets.get(dataSetName);
				if (ds != null) {
					double[] points = ds.tail.getPoints(lastPointNumber);
					int pointNumber = ds.tail.getCount();
					return new DataSetPointsUpdate(points, pointNumber);
				}
				// A dataset missing from the selected run falls through to the trace and the empty
				// reply below.
				break;
			case chartByRuns:
				int firstRunNumber = lastPointNumber;
				if (firstRunNumber < 0)
					firstRunNumber = 0;
				int lastRunNumber = runResults.size() - 1;
				// While the engine has not finished, the newest run is left out.
				if (!engine.isFinished())
					--lastRunNumber;
				int n = lastRunNumber - firstRunNumber + 1;
				if (n < 0)
					n = 0;
				double[] points = new double[2 * n];
				for (int i = 0; i < n; ++i) {
					int runNum = firstRunNumber + i;
					points[2 * i] = runNum;
					points[2 * i + 1] = 0.;
					res = runResults.get(runNum);
					ds = (DataSetBase) res.datasets.get(dataSetName);
					if (ds != null) {
						double[] lastPoint = ds.getSamples().getLastPoints(1);
						if (lastPoint.length > 0)
							points[2 * i + 1] = lastPoint[lastPoint.length - 1];
					}
				}
				return new DataSetPointsUpdate(points, firstRunNumber + n);
			}

		} catch (Throwable t) {
			Engine.traceException(t);
		}
		Engine.debugTrace("Error: no such dataset: " + dataSetName);
		return new DataSetPointsUpdate(new double[0], 0);
	}

	int getNumberOfRuns() {
		return Engine.get().runResults.size();
	}

	/**
	 * Copies a consistent snapshot of engine state into the package fields and always returns
	 * true. selected is the chosen thread's full name followed by ".#n" for a native thread or
	 * ".nodeName" for a statechart. Other thread kinds give the bare full name, and "<timeout>" is
	 * used when nothing is selected.
	 */
	boolean updateFields() {
		resCode = 100;
		Engine engine = Engine.engine;
		selected = "";
		ThreadBase thr = engine.chosenThread;
		if (thr != null && thr.getSelectedEvent() >= 0) {
			selected = thr.getFullName();
			if (thr instanceof ThreadNative) {
				selected += ".#" + thr.getSelectedEvent();
			} else if (thr instanceof ThreadStatechart) {
				Statechart sc = ((ThreadStatechart) thr).getStatechart();
				int node = sc.getReadyEventNode(sc.getSelectedEvent());
				selected += '.' + sc.getNodeName(node);
			}
		} else
			selected = "<timeout>";

		step = Engine.getStep();
		time = Engine.getTime();
		repetition = engine.repetition;
		runNumber = engine.runResults.size();
		// Infinite or NaN time is reported as 0, so the time field is always finite.
		if (Double.isInfinite(time))
			time = 0;
		if (Double.isNaN(time))
			time = 0;
		// Engine error, breakpoint and finished map to the same statuses; otherwise the running
		// flag picks running or paused.
		if (engine.status == Engine.STATUS_ERROR) {
			status = STATUS_ERROR;
			message = engine.message;
		} else if (engine.status == Engine.STATUS_BREAKPOINT)
			status = STATUS_BREAKPOINT;
		else if (engine.status == Engine.STATUS_FINISHED)
			status = STATUS_FINISHED;
		else if (engine.running == true)
			status = STATUS_RUNNING;
		else
			status = STATUS_PAUSED;
		equationsType = engine.timeManager.getSystemType();
		if (engine.experiment instanceof OptimizationExperiment) {
			OptimizationExperiment exp = (OptimizationExperiment) engine.experiment;
			Optimizer optimizer = exp.getOptimizer();
			// Same priority as getOptimizationString: running, then finished, then error.
			optStatus = optimizer.inProgress() ? OPTSTATUS_RUNNING : optimizer.isFinished() ? OPTSTATUS_FINISHED
					: optimizer.errorOccured() ? OPTSTATUS_ERROR : OPTSTATUS_NONE;
			optEvalsDone = exp.stepsDone();
		} else {
			optStatus = OPTSTATUS_NONE;
			optEvalsDone = 0;
		}
		return true;
	}

	void setReplicationStopConditions(int condType, String sValue, int nValue, double dValue) {
	}

	/**
	 * The name is used only for the trace. Nothing changes when the engine has no stop condition
	 * yet; the early return still releases the lock through finally. SSC_NUMREPL installs a new
	 * replication-count condition. SSC_DATASET only checks that the root owns the named dataset
	 * and reports RES_ERROR_NO_OBJ if it does not. Other types are ignored.
	 */
	void setSimulationStopConditions(int condType, String sValue, int nValue, double dValue) {
		String name;
		switch (condType) {
		case Engine.SSC_NUMREPL:
			name = "Number of replications";
			break;
		case Engine.SSC_DATASET:
			name = "Dataset";
			break;
		default:
			name = "Unknown";
			break;
		}
		traceCommand("setSimulationStopConditions: " + "type: " + name + ", " + "sValue: " + sValue + ", "
				+ "nValue: " + nValue + ", " + "dValue: " + dValue);
		resCode = 100;
		lockUpdates();
		try {
			if (Engine.engine.simulStopCond == null)
				return;
			switch (condType) {
			case Engine.SSC_NUMREPL:
				Engine.engine.simulStopCond = new Engine.StopConditionReplNumber(nValue);
				break;
			case Engine.SSC_DATASET:
				if (Engine.getRoot().getDataSet(sValue) == null)
					processError("setSimulationStopConditions", RES_ERROR_NO_OBJ, "Dataset '" + sValue
							+ "' not found in the root object");
				break;
			}
		} finally {
			unlockUpdates();
		}
	}

	/**
	 * An unknown name gives RES_ERROR, with the message naming the variable.
	 */
	void setSysVar(String name, String value) {
		traceCommand("setSysVar: name: " + name + ", value:" + value);
		resCode = 100;
		lockUpdates();
		try {
			if (!Engine.setSysVar(name, value)) {
				resCode = RES_ERROR;
				resErrorString = "Unknown variable '" + name + "'";
			}
		} finally {
			unlockUpdates();
		}
	}

	// passes the license level to all optimizers
	static void setOptimizationLicense(int licenseType) {
		Optimizer.setLicense(licenseType);
		ModelOptimizer.setLicense(licenseType);
		MIPOptimizer.setLicense(licenseType);
	}

	/**
	 * Decodes '+' to space and %XX sequences as UTF-8; Java requires UTF-8 support, so the empty
	 * fallback would apply only if that charset were missing.
	 */
	private String decodeURL(String str) {
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Accepted only with an IntegratorManager; the description is URL-decoded before it is passed
	 * on, and again for the trace and the message.
	 */
	void setMethod(String methodDescription) {
		traceCommand("setMethod: " + decodeURL(methodDescription));
		resCode = 100;
		lockUpdates();
		try {
			if (!(Engine.engine.timeManager instanceof IntegratorManager)) {
				processError("setMethod", RES_ERROR, "No continuous time manager available");
				return;
			}
			if (!Engine.engine.timeManager.setMethod(decodeURL(methodDescription)))
				processError("setMethod", RES_ERROR, "Cannot set method " + decodeURL(methodDescription));
		} finally {
			unlockUpdates();
		}
	}

	/**
	 * Only the method signature is URL-decoded; params goes to addExMethod unchanged.
	 */
	void setExMethod(String method, String params) {
		traceCommand("setExMethod: " + "signature: " + method + ", " + "spec: " + params);
		resCode = 100;
		lockUpdates();
		try {
			if (!(Engine.engine.timeManager instanceof IntegratorManager)) {
				processError("setExMethod", RES_ERROR, "No continuous time manager available");
				return;
			}
			if (!Engine.engine.timeManager.addExMethod(decodeURL(method), params))
				processError("setExMethod", RES_ERROR, "Cannot set method " + decodeURL(method));
		} finally {
			unlockUpdates();
		}
	}

	// conditions multiple lines separated by '\n'
	void setBreakConditions(String conditions) {
		// Each line is applied with locked=false, so no update lock is taken. Processing stops at
		// the first line that fails, and lines already applied stay in effect; for example, with
		// "t 10\nq\ns 5" the time break stays set and "s 5" is never read.
		resCode = 100;
		StringTokenizer st = new StringTokenizer(conditions, "\n");
		while (st.hasMoreTokens()) {
			setBreakCondition(st.nextToken(), false);
			if (resCode != 100)
				return;
		}
		return;
	}

	void setBreakCondition(String condition) {
		setBreakCondition(condition, true);
	}

	/**
	 * Accepted commands, first token case-insensitive: "t x" sets a time break and "ta x" a
	 * repeating one; "s n" and "sa n" do the same for steps; "o path" adds a break object and a
	 * bare "o" removes them all; "*" clears every breakConds slot but not the break objects. A "t"
	 * or "s" with no argument clears that slot. A bad number becomes "Bad argument", and an empty
	 * command fails before any lock is taken.
	 */
	void setBreakCondition(String condition, boolean locked) {
		resCode = 100;
		String command[] = parseCommand(condition);
		if (command.length < 1) {
			resCode = RES_ERROR;
			resErrorString = "Wrong number of arguments";
			return;
		}
		String stc = command[0].toLowerCase();
		if (locked)
			lockUpdates();
		try {
			Engine.BreakCondition bc = null;
			// Time breaks use slot BC_TIME and step breaks slot BC_STEP, and an "a" suffix marks a
			// repeated break. Without an argument the slot is cleared.
			if (stc.equals("t") || stc.equals("ta")) {
				// indexOf("a") > 0 is true only for the two-letter forms "ta" and "sa".
				boolean repeated = stc.indexOf("a") > 0;
				if (command.length > 1)
					bc = new Engine.BreakTimeExceeded(Double.valueOf(command[1]), repeated);
				Engine.engine.breakConds[Engine.BC_TIME] = bc;
			} else if (stc.equals("s") || stc.equals("sa")) {
				boolean repeated = stc.indexOf("a") > 0;
				if (command.length > 1)
					bc = new Engine.BreakStepExceeded(Long.valueOf(command[1]), repeated);
				Engine.engine.breakConds[Engine.BC_STEP] = bc;
			} else if (stc.equals("o")) {
				if (command.length <= 1) {
					Engine.engine.removeBreakObjects();
				} else
					Engine.engine.addBreakObject(command[1]);
			} else if (stc.equals("*")) {
				for (int i = 0; i < Engine.engine.breakConds.length; i++) {
					Engine.engine.breakConds[i] = null;
				}
			} else {
				resCode = RES_ERROR;
				resErrorString = "Bad breakpoint type";
			}

		} catch (Exception e) {
			resCode = RES_ERROR;
			resErrorString = "Bad argument";
		} finally {
			if (locked)
				unlockUpdates();
		}
	}

	/**
	 * Tries a parameter first and a variable second; only after a successful set does the engine's
	 * selectPath run. obj must be non-null because the trace already calls getInspect on it.
	 */
	void setParameter(ActiveObject obj, String paramName, String value) {
		traceCommand("setParameter: object: " + obj.getInspect() + ", name: " + paramName + ", value: " + value);
		resCode = 100;
		lockUpdates();
		try {
			if (!obj.setObjectParam(paramName, value) && !obj.setObjectVar(paramName, value)) {
				resCode = RES_ERROR_NO_OBJ;
				resErrorString = "Parameter not found in the object '" + obj.getFullName() + "'";
			} else {
				Engine.engine.selectPath();
			}
		} finally {
			unlockUpdates();
		}
	}

	void setAnimationSettings(boolean antialias, boolean auto, int smoothness, int fps) {
		traceCommand("setAnimationSettings: " + "antiAliasing=" + antialias + " " + "autoFPS=" + auto + " "
				+ "adaptiveRate=" + smoothness + " " + "fixedRate=" + fps);
		resCode = 100;
		AnimationPanel animation = Engine.getAnimation();
		// Without an animation panel the settings are dropped and resCode stays 100.
		if (animation == null)
			return;
		animation.setAntiAliasingEnabled(antialias);
		animation.setAutoFPS(auto);
		animation.setSmoothness(smoothness);
		animation.setFPS(fps);
	}

	boolean isAnimationCreated() {
		return Engine.getAnimation() != null;
	}

	/**
	 * The time scale is read from the engine only on the first call, when it still holds -1, and a
	 * 0 scale becomes 1000. A speed at or below 0 switches to virtual time; otherwise real-time
	 * mode gets scale/speed. For example, scale 1000 and speed 2 give 500. Because scale is
	 * cached, later changes to the engine's real-time setting do not reach this stub. The engine
	 * time is reset in every case.
	 */
	void setModelSpeed(double speed) {
		traceCommand("setModelSpeed: " + speed);
		resCode = 100;
		lockUpdates();
		try {
			if (scale == -1.) {
				scale = Engine.getRealTimeMode();
			}
			if (scale == 0.)
				scale = 1000.;
			if (speed <= 0.) {
				Engine.setVirtualTimeMode();
			} else {
				if (scale == 0.)
					scale = 1000.;
				Engine.setRealTimeMode(scale / speed);
			}
			Engine.resetTime();
		} finally {
			unlockUpdates();
		}
	}

	JFrame getAnimationFrame() {
		return Engine.getAnimationFrame();
	}

	void showAnimationFrame(boolean show) {
		Engine.showAnimationFrame(show);
	}

	JFrame getStructureFrame(String name) {
		return Engine.engine.getStructureFrame(name);
	}

	void showStructureFrame(String name, boolean show) {
		Engine.engine.showStructureFrame(name, show);
	}

	void setPanelScale(String name, int scale) {
		Engine.engine.setPanelScale(name, scale);
	}

	/**
	 * '+' in the path stands for a space. The rest after the object is "thread" or "thread.event".
	 * For example, "root.a.sc.t1" selects thread sc and event node t1. A statechart thread needs
	 * t1 to name one of its ready events, and that event's index is passed on; any other thread is
	 * selected with index -1.
	 */
	void setChosen(String fullName) {
		traceCommand("setChosen: " + fullName);
		resCode = 100;
		lockUpdates();
		try {
			fullName = fullName.replace('+', ' ');
			String[] path = new String[1];
			ActiveObject obj = extractObject(fullName, path);
			if (obj == null) {
				processError("setChosen", RES_ERROR_NO_OBJ, "Object " + fullName + " not found");
				return;
			}
			int dotpos = path[0].indexOf('.');
			String eventName = (dotpos >= 0) ? path[0].substring(0, dotpos) : path[0];
			String stateName = (dotpos >= 0) ? path[0].substring(dotpos + 1) : "";
			for (ThreadBase thr : (List<ThreadBase>) obj.threads) {
				if (thr.getName().equals(eventName)) {
					int chosenNum = -1;
					if (thr instanceof ThreadStatechart) {
						ThreadStatechart thread = (ThreadStatechart) thr;
						Statechart sc = thread.getStatechart();
						int count = sc.getReadyEvents();
						for (int i = 0; i < count; ++i) {
							if (stateName.equals(sc.getNodeName(sc.getReadyEventNode(i)))) {
								chosenNum = i;
								break;
							}
						}
						if (chosenNum < 0) {
							resCode = RES_ERROR_NO_OBJ;
							resErrorString = "Event " + fullName + " not found";
							return;
						}
					}
					Engine.engine.setSelectedPath(thr, chosenNum);
					return;
				}
			}
			processError("setChosen", RES_ERROR_NO_OBJ, "Event " + fullName + " not found");
		} finally {
			unlockUpdates();
		}
	}

	/**
	 * The rest of the path names "thread.event" for a statechart or just the timer thread. A
	 * statechart event is matched against ready-event node names with spaces shown as '+', and it
	 * must be a time event: it is restarted with length and the statechart is notified. A timer
	 * thread gets ready time now plus length; for example, time 100 and length 5 give 105. A
	 * thread with a matching name that is neither kind is skipped and the search goes on.
	 */
	void setTimer(String path, double length) {
		resCode = 100;
		lockUpdates();
		try {
			String restPath[] = new String[1];
			ActiveObject obj = extractObject(path, restPath);
			if (obj == null) {
				resCode = RES_ERROR_NO_OBJ;
				resErrorString = "Object '" + path + "' not found";
				return;
			}
			Iterator<ThreadBase> threads = obj.threads.iterator();
			String tname, tpath;
			int pos;
			pos = restPath[0].indexOf('.');
			if (pos < 0) {
				tpath = restPath[0];
				tname = "";
			} else {
				tpath = restPath[0].substring(0, pos);
				tname = restPath[0].substring(pos + 1);
			}
			ThreadBase thr;
			while (threads.hasNext()) {
				thr = threads.next();
				if (!thr.getName().equals(tpath))
					continue;
				if (thr instanceof ThreadStatechart) {
					ThreadStatechart scThr = (ThreadStatechart) thr;
					Statechart sc = scThr.getStatechart();
					int eventNum = sc.getReadyEvents();
					EventDescr evt = null;
					for (int i = 0; i < eventNum; ++i) {
						evt = sc.getReadyEventDescr(i);
						String evtName = sc.getNodeName(sc.getReadyEventNode(i)).replace(' ', '+');
						if (evtName.equals(tname)) {
							if (evt instanceof TimeEventDescr) {
								((TimeEventDescr) evt).restart(length);
								sc.notifyEvent();
							} else {
								resCode = RES_ERROR;
								resErrorString = "Specified event is not a timeout";
							}
							return;
						}
					}
					resCode = RES_ERROR_NO_OBJ;
					resErrorString = "Specified timeout is not found";
					return;
				} else if (thr instanceof TimerBase) {
					TimerBase timer = (TimerBase) thr;
					timer.setReadyTime(Engine.getTime() + length);
					return;
				}
			}
			resCode = RES_ERROR_NO_OBJ;
			resErrorString = "Specified timeout is not found";
		} finally {
			unlockUpdates();
		}
	}

	/**
	 * Takes no update lock; an unknown variable name is ignored and resCode stays 100. Engine
	 * precision is recalculated only when the value actually changes.
	 */
	void setDataSetPrec(ActiveObject obj, String name, double precision) {
		resCode = 100;
		VariableRef ref = null;
		for (Iterator<VariableRef> it = obj.variables.iterator(); it.hasNext();) {
			ref = it.next();
			if (ref.getName().equals(name))
				break;
			ref = null;
		}
		if (ref != null) {
			if (ref.datasetPrecision != precision) {
				ref.setPrecision(precision);
				Engine.engine.recalcPrecision();
			}
			return;
		}
		return;
	}

	/**
	 * An empty rest toggles the object's own breakpoint. Otherwise every port with that name is
	 * toggled, since the loop does not stop at the first match. If no port matches, "thread.event"
	 * selects a thread, with '+' in the event name turned into spaces, and a null event name is
	 * passed when there is no dot.
	 */
	void setBreakpoint(String path, boolean enable) {
		traceCommand("setBreakpoint: " + "name: " + path + ", " + "set: " + enable);
		resCode = 100;
		lockUpdates();
		try {
			String restPath[] = new String[1];
			ActiveObject obj = extractObject(path, restPath);
			if (obj == null) {
				processError("setBreakpoint", RES_ERROR_NO_OBJ, "Object '" + path + "' not found");
				return;
			}
			boolean objFound = false;
			if (restPath[0].length() == 0) {
				obj.setBreakpoint(enable);
				objFound = true;
			} else {
				Iterator it = obj.ports.iterator();
				while (it.hasNext()) {
					Port port = (Port) it.next();
					if (port.getName().equals(restPath[0])) {
						port.setBreakpoint(enable);
						objFound = true;
					}
				}
				if (!objFound) {
					int dotpos = restPath[0].indexOf('.');
					String tname = (dotpos >= 0) ? restPath[0].substring(0, dotpos) : restPath[0];
					String evtName = (dotpos >= 0) ? restPath[0].substring(dotpos + 1) : null;
					for (Iterator<ThreadBase> thr_it = obj.threads.iterator(); thr_it.hasNext();) {
						ThreadBase thr = thr_it.next();
						if (thr.getName().equals(tname)) {
							if (evtName != null)
								evtName = evtName.replace('+', ' ');
							if (enable)
								thr.bpSet(evtName);
							else
								thr.bpReset(evtName);
							objFound = true;
							break;
						}
					}
				}
			}
			if (!objFound)
				processError("setBreakpoint", RES_ERROR_NO_OBJ, "Object '" + path + "' not found");
		} finally {
			unlockUpdates();
		}
	}

	void clearBreakpoints() {
		resCode = 100;
		lockUpdates();
		try {
			// Requires the root object to be set; all breakpoints are cleared from there.
			Engine.getRoot().bpClearAll();
		} finally {
			unlockUpdates();
		}
	}

	void run() {
		resCode = 100;
		lockUpdates();
		try {
			Engine.simpleRun();
		} finally {
			unlockUpdates();
		}
	}

	void step() {
		resCode = 100;
		// Unlike run and stop, step calls the engine without taking the update lock.
		Engine.step();
	}

	void stop() {
		resCode = 100;
		lockUpdates();
		try {
			Engine.simpleStop();
		} finally {
			unlockUpdates();
		}
	}

	void terminate() {
		resCode = 100;
		lockUpdates();
		try {
			Engine.terminate();
		} finally {
			unlockUpdates();
		}
	}

	void restart() {
		resCode = 100;
		lockUpdates();
		try {
			Engine.restart();
		} finally {
			unlockUpdates();
		}
		// The wait starts only after the update lock is released and is skipped when the engine
		// has finished. waitEvent() with no timeout blocks until the restart signals.
		if (Engine.engine.status != Engine.STATUS_FINISHED) {
			Engine.engine.restartDoneEvent.waitEvent();
		}
	}

	/**
	 * One-shot signal that carries an integer result between threads. While a negative result is
	 * pending, later set calls are ignored until a waiter consumes it. notify wakes only one
	 * waiting thread.
	 */
	static final class Event {
		public synchronized void set(int result) {
			if (signalled == true && this.result < 0)
				return;
			this.result = result;
			signalled = true;
			notify();
		}

		public int waitEvent() {
			return waitEvent(0);
		}

		/**
		 * A timeout of 0 waits until signalled; a timeout without a signal returns 0. An interrupt
		 * ends the wait early and is otherwise ignored.
		 */
		public synchronized int waitEvent(long timeout) {
			if (!signalled) {
				try {
					// Zeroed before waiting so that a timeout reports 0 instead of the last
					// result.
					result = 0;
					wait(timeout);
				} catch (InterruptedException ex) {
				}
			}
			// Consuming the signal makes the next waitEvent block again until the next set.
			signalled = false;
			return result;
		}

		boolean signalled = false;
		int result = 0;
	}

	/**
	 * Carries status values from notifyRun to the thread polling in waitForRunNotify.
	 */
	private Event statusChangedEvent = new Event();

	int waitForRunNotify() {
		synchronized (statusChangedEvent) {
			// Waits at most 200 ms and returns the status passed to notifyRun, or 0 on timeout.
			// The outer block locks the same monitor the Event methods use, and wait still
			// releases it.
			return statusChangedEvent.waitEvent(200);
		}
	}

	void notifyRun(int status) {
		synchronized (statusChangedEvent) {
			statusChangedEvent.set(status);
		}
	}

	private String[] parseCommand(String command) {
		// Splits on the default whitespace delimiters; blank input gives an empty array.
		StringTokenizer st = new StringTokenizer(command);
		String[] sa = new String[st.countTokens()];
		int k = 0;
		while (st.hasMoreTokens()) {
			sa[k++] = st.nextToken();
		}
		return sa;
	}

	private void traceCommand(String message) {
		Engine.debugTrace(message);
	}

	private void processError(String where, int errorCode, String errorMessage) {
		Engine.debugTrace(where + ": ERROR: " + errorMessage);
		resCode = errorCode;
		resErrorString = errorMessage;
	}

	// public variables describing the state of the model

	// response enabler
	int resCode = 100;
	/**
	 * Valid only while resCode is not 100; resetting resCode does not clear it, so an older
	 * message can remain.
	 */
	String resErrorString = "";

	// model interface state
	String selected = null;
	/**
	 * One of the stub's STATUS_ values, written only by updateFields.
	 */
	int status;
	long step;
	long repetition;
	int equationsType;
	int optStatus;
	long optEvalsDone;
	int runNumber;

	String message = null;
	private double time;
	/**
	 * -1 means the scale has not yet been read from the engine; setModelSpeed fills it on first
	 * use.
	 */
	private double scale = -1.;
}
