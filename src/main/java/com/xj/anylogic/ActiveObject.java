/*
 * Models one node in a tree of simulation objects. Each node owns lists of children, threads,
 * ports, variables, datasets and static events, and its parent attaches it through register(),
 * which names it, links its animation groups, runs create and onCreate, and then records it. run()
 * walks the tree depth first: it probes for equations, runs the children, calls startup and marks
 * setup done. Equations come from getEquations overrides that call the add* helpers, which in
 * probe mode only set a flag and otherwise push into the engine's solver lists. Reflection on
 * get_/set_/onChange_ methods lets string values be read, written and loaded from a database. A
 * group of methods also renders the node's contents as string arrays.
 */
package com.xj.anylogic;

import com.xj.anylogic.animation.Group;
import com.xj.anylogic.animation.Group3D;
import Jama.Matrix;
import com.xj.solvers.BaseFunction;
import com.xj.solvers.Link;

import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/** Основной класс для описания активных объектов. */
public class ActiveObject extends Func implements Runnable {

	/**
	 * Пустой конструктор.
	 */
	protected ActiveObject() {
	}

	/**
	 * Вызывается для создания дочерних объектов в случае сложной архитектуры, в
	 * простейших случаях перегрузке не подлежит. При выполнении
	 * {@link ActiveObject#register} для каждого дочернего объекта
	 * автоматически вызывается его метод create.
	 */
	public void create() {
	}

	/**
	 * Tears down the whole subtree. cleanup runs first, while all state is still intact. If this
	 * object, or any of its statechart threads, contributed equations, the engine is told its
	 * equation set changed. Then threads are stopped, children are destroyed recursively, port and
	 * variable links are broken, every collection is cleared, onDestroy is called and the log is
	 * flushed.
	 */
	public void destroy() {
		cleanup();
		// hasEquations reflects the last probe done in run(); when it is false, only statechart
		// threads with active equations trigger the change notice.
		if (!hasEquations) {
			boolean hasActive = false;
			int len = threads.size(), i;
			for (i = 0; i < len; i++) {
				Object o = threads.get(i);
				if (o instanceof ThreadStatechart) {
					if (((ThreadStatechart) o).hasActiveEquations()) {
						hasActive = true;
						break;
					}
				}
			}
			if (hasActive)
				Engine.engine.setEquationsChanged();
		} else
			Engine.engine.setEquationsChanged();
		// The loop rereads the size and takes the current first element on each pass, so it ends
		// only once the stop() calls have emptied threads.
		while (threads.size() > 0)
			((ThreadBase) threads.iterator().next()).stop();
		Iterator it = children.iterator();
		while (it.hasNext())
			((ActiveObject) it.next()).destroy();
		it = ports.iterator();
		while (it.hasNext())
			((Port) it.next()).breakLinks();
		it = variables.iterator();
		while (it.hasNext())
			((VariableRef) it.next()).breakLinks();
		// Dropping the owner and the cached animation groups, and resetting setupCalled, leaves a
		// destroyed object unreachable from its tree; onChangeParam then ignores it.
		owner = null;
		inspect = null;
		children.clear();
		threads.clear();
		staticEvents.clear();
		datasets.clear();
		ports.clear();
		variables.clear();
		replicaIndex = -1;
		stepStamp = 0;
		destroyed = true;
		setupCalled = false;
		animationGroup = null;
		animationGroup3D = null;
		structureGroup = null;
		iconGroup = null;
		// onDestroy runs after all state has been cleared, whereas cleanup ran before any of it.
		onDestroy();
		// A failure while flushing is swallowed, so destroy always returns normally.
		try {
			logBuffer.flush();
		} catch (Throwable e) {
		}
	}

	/**
	 * Вызывается сразу после создания объекта.
	 */
	public void onCreate() {
	}

	protected void onDestroy() {
	}

	/**
	 * Вызывается в начале запуска модели или репликации.
	 */
	protected void startup() {
	}

	/**
	 * Вызывается при уничтожении объекта.
	 */
	protected void cleanup() {
	}

	protected final void onChangeParams() {
	}

	/**
	 * Dispatches to a public no-argument method named onChange_ plus the parameter name; for
	 * example, "speed" calls onChange_speed(). Nothing happens until run() has set setupCalled. If
	 * the method is missing, the call returns silently. Failures inside the handler are reported
	 * through Engine.setError and are not rethrown.
	 */
	protected void onChangeParam(String paramName) {
		if (!setupCalled)
			return;
		Method m;
		try {
			Class[] types = {};
			// getMethod sees only public methods, inherited ones included, so a handler that is
			// not public is simply not found.
			m = this.getClass().getMethod("onChange_" + paramName, types);
		} catch (Throwable e1) {
			return;
		}
		try {
			Object objects[] = {};
			m.invoke(this, objects);
		} catch (IllegalAccessException e2) {
			Engine.traceException(e2);
			Engine.setError("Exception in onChange_" + paramName
					+ " method of " + getFullName()
					+ ". Make sure the method has public access modifier. "
					+ e2);
		} catch (Throwable e3) {
			Engine.traceException(e3);
			Engine.setError("Exception in onChange_" + paramName + " method of "
					+ getFullName() + ": " + e3);
		}
	}

	/**
	 * The default accepts every value by returning true.
	 */
	protected boolean onRTViolation(double value) {
		return true;
	}

	/**
	 * Возвращает 2D-анимацию объекта, создавая ее при первом вызове.
	 * 
	 * @return 2D-анимация, соответствующая объекту
	 */
	public Group getAnimation() {
		// The result is cached only when it is non-null; if createAnimation returns null, it is
		// called again on every later request.
		if (animationGroup != null)
			return animationGroup;
		animationGroup = createAnimation();
		return animationGroup;
	}

	/**
	 * Вызывается для создания 2D анимации объекта. По умолчанию анимации нет.
	 */
	public Group createAnimation() {
		return null;
	}

	/**
	 * Возвращает 3D анимацию объекта, создавая ее при первом вызове и
	 * кэшируя. Для объектов, не имеющих 3D анимацию, возвращается null.
	 */
	public Group3D getAnimation3D() {
		// Same caching rule as the 2D case: a null result is not cached, so createAnimation3D runs
		// again next time.
		if (animationGroup3D != null)
			return animationGroup3D;
		animationGroup3D = createAnimation3D();
		return animationGroup3D;
	}

	public Group3D createAnimation3D() {
		return null;
	}

	/**
	 * Never returns null. When createStructure yields nothing, an empty Group is cached instead,
	 * so createStructure runs at most once.
	 */
	public Group getStructure() {
		if (structureGroup != null)
			return structureGroup;
		structureGroup = createStructure();
		if (structureGroup == null) {
			structureGroup = new Group();
		}
		return structureGroup;
	}

	public Group createStructure() {
		return null;
	}

	/**
	 * Same rule as getStructure: an empty Group is used and cached when createIcon returns null.
	 */
	public Group getIcon() {
		if (iconGroup != null)
			return iconGroup;
		else
			iconGroup = createIcon();
		if (iconGroup == null) {
			iconGroup = new Group();
		}
		return iconGroup;
	}

	public Group createIcon() {
		return null;
	}

	public void callAnimationSetup() {
	}

	/**
	 * Включает ActiveObject в состав текущего объекта.
	 * 
	 * @param ao
	 *            Регистрируемый объект
	 * @param name
	 *            Имя регистрирумого объекта
	 */
	public void register(ActiveObject ao, String name) {
		// setup comes first, so the child's name and full name are valid for the animation key and
		// for error messages below.
		ao.setup(name, this);
		// The child's 2D group is set up and added under the child's name only when both the child
		// and this object have an animation.
		Group ag = ao.getAnimation();
		if (ag != null) {
			ag.callSetup();
			Group myag = getAnimation();
			if (myag != null) {
				myag.addGroup(ao.getName(), ag);
			}
		}
		if (ao.getAnimation3D() != null && getAnimation3D() != null) {
			ao.getAnimation3D().callSetup();
			getAnimation3D().addGroup(ao.getName(), ao.getAnimation3D());
		}
		// create and onCreate are guarded separately, so a failing create still lets onCreate run
		// and registration finish.
		try {
			ao.create();
		} catch (Throwable e) {
			Engine.traceException(e);
			Engine.setError("Exception during structure creation of "
					+ ao.getFullName() + ": " + e);
		}
		try {
			ao.onCreate();
		} catch (Throwable e) {
			Engine.traceException(e);
			Engine.setError("Exception during " + ao.getFullName()
					+ ".onCreate(): " + e);
		}
		// The child joins children only after create/onCreate, so it is not yet visible to
		// findObjectByName on this parent during those calls. children is a set, so registering
		// the same object twice keeps one entry but repeats setup and create.
		children.add(ao);
		setModified();
	}

	/**
	 * Reverses register: animation groups are detached, the child destroys its own subtree, and
	 * then it is removed from children. A null argument is ignored.
	 */
	public void unregister(ActiveObject ao) {
		if (ao == null) {
			return;
		}
		Group ag = ao.getAnimation();
		Group myag = getAnimation();
		if (ag != null && myag != null) {
			myag.removeGroup(ag);
			ag.removeAll();
		}
		if (ao.getAnimation3D() != null && getAnimation3D() != null)
			getAnimation3D().removeGroup(ao.getAnimation3D());
		ao.destroy();
		children.remove(ao);
		setModified();
	}

	/**
	 * The list-based registers below accept duplicates, and each unregister removes one
	 * occurrence. Every change calls setModified.
	 */
	public void register(StaticEvent ev) {
		staticEvents.add(ev);
		setModified();
	}

	public void unregister(StaticEvent ev) {
		if (ev == null) {
			return;
		}
		staticEvents.remove(ev);
		setModified();
	}

	public void register(Port port) {
		ports.add(port);
		setModified();
	}

	public void unregister(Port port) {
		if (port == null) {
			return;
		}
		ports.remove(port);
		setModified();
	}

	public void register(VariableRef v) {
		variables.add(v);
		setModified();
	}

	public void unregister(VariableRef v) {
		if (v == null) {
			return;
		}
		variables.remove(v);
		setModified();
	}

	public void register(DataSetBase ds) {
		datasets.add(ds);
		setModified();
	}

	public void unregister(DataSetBase v) {
		if (v == null) {
			return;
		}
		datasets.remove(v);
		setModified();
	}

	/**
	 * Включает данную нить в список текущего объекта и назначает текущий
	 * объект ее владельцем.
	 * 
	 * @param t
	 *            Регистрируемая нить
	 */
	public void register(ThreadBase t) {
		// Besides listing the thread, registration makes this object its owner.
		threads.add(t);
		t.setOwner(this);
		setModified();
	}

	public void unregister(ThreadBase t) {
		if (t == null) {
			return;
		}
		threads.remove(t);
		setModified();
	}

	/**
	 * Runs getEquations in probe mode: while checkingEquations is true, the add* helpers only set
	 * hasEquations and leave the engine lists untouched. The flag is reset afterwards so that
	 * collectEquations adds real equations.
	 */
	private void checkHasEquations() {
		checkingEquations = true;
		hasEquations = false;
		getEquations();
		checkingEquations = false;
		if (hasEquations)
			Engine.engine.setEquationsChanged();
	}

	/**
	 * Order per node is: probe equations, run all children recursively, then this object's
	 * startup. Children therefore start up before their parent. setupCalled becomes true even if
	 * startup threw.
	 */
	public void run() {
		checkHasEquations();
		Iterator it = children.iterator();
		while (it.hasNext())
			((ActiveObject) it.next()).run();
		try {
			startup();
		} catch (Throwable e) {
			Engine.traceException(e);
			Engine.setError("Exception during " + getFullName() + " startup: "
					+ e);
		}
		setupCalled = true;
	}

	/**
	 * With no engine stop condition, the default reduces to the viewer state:
	 * checkSimulationStopCondition returns !viewerActive, so needRepeat returns viewerActive, and
	 * the loop repeats while a viewer is active.
	 */
	public boolean needRepeat() {
		if (Engine.engine.simulStopCond == null)
			return !checkSimulationStopCondition();
		return !Engine.engine.simulStopCond.isActive();
	}

	/**
	 * Находится в состоянии ожидания (waiting) до наступления указанного
	 * события.
	 * 
	 * @param e
	 *            Событие
	 */
	public static int waitEvent(StaticEvent e) {
		return Engine.waitEvent(e);
	}

	/**
	 * Находится в состоянии ожидания (waiting) до наступления указанного
	 * события с тайм-аутом.
	 * 
	 * @param e
	 *            Событие
	 * @param maxTime
	 *            Интервал времени
	 */
	public static int waitEvent(StaticEvent e, double maxTime) {
		return Engine.waitEvent(e, maxTime);
	}

	/**
	 * Находится в состоянии задержки (delay) в течение указанного интервала.
	 * 
	 * @param dt
	 *            Интервал времени
	 */
	public static void delay(double dt) {
		Engine.delay(dt);
	}

	/**
	 * The engine-side name gets a per-object counter suffix: "worker" becomes "worker-0", then
	 * "worker-1". Here the thread is registered before the engine starts it, and its ready time is
	 * set to the current model time afterwards.
	 */
	public void startThread(String name) {

		ThreadBase t = new ThreadNative(name);
		register(t);

		Engine.engine.startThread(t, name + "-" + (threadId++));
		t.setReadyTime(Engine.getTime());
	}

	/**
	 * Unlike the name-based variant, the engine starts the thread before it is registered.
	 */
	public void startThread(ThreadBase t) {
		Engine.engine.startThread(t);
		register(t);
	}

	public void startThread(ThreadBase t, String fname) {
		Engine.engine.startThread(t, fname);
		register(t);
	}

	public void startThread(Statechart st, String fname) {
		startThread(new ThreadStatechart(st), fname);
	}

	public static void trace(String s) {
		Engine.log.print(s);
		System.out.print(s);
	}

	public static void traceln(String s) {
		Engine.engine.log.println(s);
		System.out.println(s);
	}

	public static void traceln() {
		Engine.log.println();
		System.out.println();
	}

	public final ActiveObject getOwner() {
		return owner;
	}

	/**
	 * Unreplicated objects (index below 0) return the plain name; replica 3 of "queue" returns
	 * "queue-3".
	 */
	public final String getName() {
		if (replicaIndex < 0)
			return name;
		return name + '-' + String.valueOf(replicaIndex);
	}

	/**
	 * Built once from the owner chain with dots, such as "root.line-2.queue", and cached until
	 * setName or setReplication clears it.
	 */
	public final String getFullName() {
		if (fullName == null)
			fullName = (owner != null) ? owner.getFullName() + '.' + getName()
					: getName();
		return fullName;
	}

	/**
	 * owner is assigned before setName, which clears the cached full name, so the next getFullName
	 * uses the new owner.
	 */
	public final void setup(String _name, ActiveObject _owner) {
		owner = _owner;
		setName(_name);
	}

	public final void setName(String _name) {
		name = _name;
		fullName = null;
	}

	public final void setReplication(int index) {
		replicaIndex = index;
		fullName = null;
	}

	public final int getIndex() {
		return replicaIndex;
	}

	public String toString() {
		return getFullName();
	}

	public void setInspect(String s) {
		inspect = s;
	}

	/**
	 * Falls back to the full name when no inspect text has been set.
	 */
	public String getInspect() {
		return inspect != null ? inspect : toString();
	}

	public final void setLogSize(int n) {
	}

	public static void assert_(boolean b, String msg) {
		Engine.assert_(b, msg);
	}

	/**
	 * Signals every owned thread that something changed.
	 */
	void notifyChangeEvent() {
		int i, len = threads.size();
		for (i = 0; i < len; i++) {
			((ThreadBase) threads.get(i)).notifyChangeEvent();
		}
	}

	public Collection getChildren() {
		return children;
	}

	/**
	 * True only while the engine's currently chosen thread belongs to this object.
	 */
	boolean isActive() {
		ThreadBase t = Engine.engine.chosenThread;
		return t != null && t.getThreadOwner() == this;
	}

	/**
	 * Searches direct children only and returns the first match in registration order. The
	 * comparison uses getName, so a replica must be looked up with its suffix, such as "queue-3".
	 */
	public ActiveObject findObjectByName(String name) {
		Iterator it = children.iterator();
		while (it.hasNext()) {
			ActiveObject o = (ActiveObject) it.next();
			if (o.getName().equals(name))
				return o;
		}
		return null;
	}

	/**
	 * Runs at most once per engine stamp. Further calls with the same stamp return immediately, so
	 * several registrations in one step wake threads and update datasets only once. Breakpoint
	 * notification happens only when the engine has break objects.
	 */
	public void setModified() {
		long stamp = Engine.getStamp();
		if (stamp == stepStamp) {
			return;
		}
		stepStamp = stamp;
		notifyChangeEvent();
		Iterator it = variables.iterator();
		while (it.hasNext()) {
			VariableRef v = (VariableRef) it.next();
			v.autoDataSet();
		}
		if (Engine.engine.breakObjects.size() > 0) {
			Engine.engine.breakSetObjectChange(getFullName());
		}
	}

	final void setBreakpoint(boolean b) {
		breakpoint = b;
	}

	final boolean isBreakpoint() {
		return breakpoint;
	}

	/**
	 * Clears breakpoints on this object, recursively on children, and on its threads and ports.
	 */
	final void bpClearAll() {
		breakpoint = false;
		Iterator it = children.iterator();
		while (it.hasNext()) {
			((ActiveObject) it.next()).bpClearAll();
		}
		it = threads.iterator();
		while (it.hasNext()) {
			((ThreadBase) it.next()).bpClearAll();
		}
		it = ports.iterator();
		while (it.hasNext()) {
			((Port) it.next()).setBreakpoint(false);
		}
	}

	/**
	 * Real collection pass: this object's getEquations adds to the engine lists (checkingEquations
	 * is false here), variable links go to mathFL, then children recurse, and statechart threads
	 * add their own equations into the DL, AL and FL lists.
	 */
	void collectEquations() {
		getEquations();
		Iterator it = variables.iterator();
		while (it.hasNext()) {
			Link l = ((VariableRef) it.next()).makeLink();
			if (l != null)
				Engine.engine.mathFL.add(l);
		}
		it = children.iterator();
		while (it.hasNext())
			((ActiveObject) it.next()).collectEquations();
		it = threads.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof ThreadStatechart) {
				((ThreadStatechart) o).collectEquations(Engine.engine.mathDL,
						Engine.engine.mathAL, Engine.engine.mathFL);
			}
		}
	}

	/**
	 * Override hook in which a subclass calls the add* helpers; it is called both in probe mode
	 * and in collection mode.
	 */
	protected void getEquations() {
	}

	/**
	 * In probe mode this only records that equations exist; otherwise it appends an
	 * EquationFormula to mathDL. The three helpers below follow the same rule for mathAL, mathFL
	 * and mathIL.
	 */
	protected final void addDE(VariableRef v, BaseFunction f) {
		if (checkingEquations)
			hasEquations = true;
		else
			Engine.engine.mathDL.add(new EquationFormula(v, f));
	}

	protected final void addAE(VariableRef v, BaseFunction f) {
		if (checkingEquations)
			hasEquations = true;
		else
			Engine.engine.mathAL.add(new EquationFormula(v, f));
	}

	protected final void addFE(VariableRef v, BaseFunction f, boolean fc,
			VariableRef g[]) {
		if (checkingEquations)
			hasEquations = true;
		else
			Engine.engine.mathFL.add(new EquationFormula(v, f, fc, g));
	}

	protected final void addIE(VariableRef v, BaseFunction f, VariableRef g[]) {
		if (checkingEquations)
			hasEquations = true;
		else
			Engine.engine.mathIL.add(new EquationFormula(v, f, g));
	}

	void updateDiscrVars() {
		Iterator it = variables.iterator();
		while (it.hasNext()) {
			((VariableRef) it.next()).autoDataSet();
		}
	}

	void setEventOccured() {
		Iterator it = threads.iterator();
		while (it.hasNext()) {
			ThreadBase t = (ThreadBase) it.next();
			t.notifyChangeEvent();
		}
	}

	/**
	 * Looks for a public void set_<param> taking one argument and converts sval according to that
	 * argument's type. For example, "rate"="2.5" calls set_rate(double) with 2.5. For boolean, any
	 * text other than "true" (case ignored) gives false. char takes the first character, so an
	 * empty string fails. A type not listed leaves the argument null. On a conversion or
	 * invocation failure, the error is reported and false is returned, without trying other
	 * overloads.
	 */
	boolean setObjectParam(String param, String sval) {
		Method m[];
		m = this.getClass().getMethods();
		int i, n = m.length;
		for (i = 0; i < n; i++) {
			if (!m[i].getName().equals("set_" + param))
				continue;
			Method mm = m[i];
			if (!mm.getReturnType().getName().equals("void"))
				continue;
			Class args[] = mm.getParameterTypes();
			if (args.length != 1)
				continue;
			try {
				String t = args[0].getName();
				Object[] oo = new Object[1];
				if (t.equals("double"))
					oo[0] = new Double(sval);
				else if (t.equals("int"))
					oo[0] = new Integer(sval);
				else if (t.equals("long"))
					oo[0] = new Long(sval);
				else if (t.equals("short"))
					oo[0] = new Short(sval);
				else if (t.equals("float"))
					oo[0] = new Float(sval);
				else if (t.equals("byte"))
					oo[0] = new Byte(sval);
				else if (t.equals("char"))
					oo[0] = new Character(sval.charAt(0));
				else if (t.equals("boolean"))
					oo[0] = new Boolean(sval);
				else if (t.equals("java.lang.String"))
					oo[0] = new String(sval);
				mm.invoke(this, oo);
				setModified();
				return true;
			} catch (Throwable e) {
				Engine.setError("Exception during parameter assignment ("
						+ param + "=" + sval + "): " + e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Looks only at methods declared by this exact class, not inherited ones. Returns the return
	 * type name of a no-argument get_<param>, such as "double" or "java.lang.String", or null if
	 * there is none; if several match, the last one wins.
	 */
	String getParamType(String param) {
		String type = null;
		Method methods[] = this.getClass().getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if (m.getName().equals("get_" + param)
					&& m.getParameterTypes().length == 0) {
				type = m.getReturnType().getName();
			}
		}
		return type;
	}

	/**
	 * Returns the getter's value as text. Arrays render as "{1,2,3}", a null value as "null", and
	 * a failing getter gives null.
	 */
	String getObjectParam(String param) {
		Method methods[] = this.getClass().getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if (m.getName().equals("get_" + param)
					&& m.getParameterTypes().length == 0) {
				try {
					Object val = m.invoke(this, null);
					String str = null;
					if (val != null && val.getClass().isArray()) {
						str = "{";
						for (int k = 0; k < Array.getLength(val); k++) {
							str += Array.get(val, k);
							if (k < Array.getLength(val) - 1)
								str += ",";
						}
						str += "}";
					} else {
						str = "" + val;
					}
					return str;
				} catch (Throwable e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Collects every public get_ method, inherited ones included, as entries like "rate 2.5",
	 * using the same array format. A single failing getter makes the whole result null, and having
	 * no getters also yields null rather than an empty array.
	 */
	String[] getObjectParams() {
		Method methods[] = this.getClass().getMethods();
		List params = new ArrayList();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if (m.getName().startsWith("get_")) {
				try {
					Object val = m.invoke(this, null);
					String str = null;
					if (val != null && val.getClass().isArray()) {
						str = "{";
						for (int k = 0; k < Array.getLength(val); k++) {
							str += Array.get(val, k);
							if (k < Array.getLength(val) - 1)
								str += ",";
						}
						str += "}";
					} else {
						str = "" + val;
					}
					params.add(m.getName().substring(4) + " " + str);
				} catch (Throwable e) {
					return null;
				}
			}
		}
		if (params.isEmpty())
			return null;
		else
			return (String[]) params.toArray(new String[0]);
	}

	/**
	 * Accepts "x", "x[4]" or "x[2,3]". "x[4]" parses to iv=4, jv=0, and "x[2,3]" to iv=2, jv=3.
	 * The indices apply only to a VariableRefVector; other variables receive the whole value. A
	 * bracket must follow at least one name character, and bad index text returns false. A
	 * successful set marks the object modified and raises an external event.
	 */
	boolean setObjectVar(String var, String sval) {
		if (var == null)
			return false;
		String key;
		int i = var.indexOf('['), iv = -1, jv = -1;
		if (i > 0) {
			key = var.substring(i + 1);
			var = var.substring(0, i);
			i = key.indexOf(']');
			if (i > 0)
				key = key.substring(0, i);
			i = key.indexOf(',');
			try {
				if (i > 0) {
					iv = Integer.parseInt(key.substring(0, i));
					jv = Integer.parseInt(key.substring(i + 1));
				} else {
					iv = Integer.parseInt(key);
					jv = 0;
				}
			} catch (Throwable ex) {
				return false;
			}
		}
		Iterator it = variables.iterator();
		while (it.hasNext()) {
			VariableRef v = (VariableRef) it.next();
			if (!var.equals(v.getName()))
				continue;
			try {
				if (iv >= 0 && jv >= 0 && (v instanceof VariableRefVector)) {
					VariableRefVector vv = (VariableRefVector) v;
					vv.set(iv, jv, sval);
				} else {
					v.set(sval);
				}
				setModified();
				Engine.externalEvent();
				return true;
			} catch (Throwable ex) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Recursively purges variable datasets through the whole subtree.
	 */
	void purgeDatasets() {
		Iterator it = variables.iterator();
		while (it.hasNext())
			((VariableRef) it.next()).purgeDataset();
		it = children.iterator();
		while (it.hasNext())
			((ActiveObject) it.next()).purgeDatasets();
	}

	/**
	 * Lowers the engine's datasetPrecision to the smallest positive precision found in the
	 * subtree; values of zero or below are ignored. It never raises the engine value, so that
	 * value must be reset beforehand to get a fresh minimum.
	 */
	void recalcPrecision() {
		Iterator it = variables.iterator();
		while (it.hasNext()) {
			VariableRef v = (VariableRef) it.next();
			double p = v.datasetPrecision;
			if (p > 0 && p < Engine.engine.datasetPrecision)
				Engine.engine.datasetPrecision = p;
		}
		it = children.iterator();
		while (it.hasNext())
			((ActiveObject) it.next()).recalcPrecision();
	}

	/**
	 * Sets every precision in the subtree to 0, which recalcPrecision then skips.
	 */
	void clearPrecision() {
		Iterator it = variables.iterator();
		while (it.hasNext()) {
			VariableRef v = (VariableRef) it.next();
			v.datasetPrecision = 0;
		}
		it = children.iterator();
		while (it.hasNext())
			((ActiveObject) it.next()).clearPrecision();
	}

	/**
	 * Всегда возвращает false.
	 */
	public final boolean needRepeat(long simulTime) {
		return false;
	}

	/**
	 * Управляет многократным вызовом функции {@link Engine#execute}. По
	 * умолчанию цикл повторяется, пока запрошен перезапуск или метод
	 * {@link ActiveObject#needRepeat} возвращает true, однако можно
	 * перегрузить данный метод и использовать свое условие прекращения
	 * выполнения. В простейшем случае метод выглядит следующим образом.
	 * 
	 * <code><pre>
	 * public void executionControl() {
	 * 	do {
	 * 		Engine.execute();
	 * 	} while (needRepeat());
	 * }
	 * </pre></code>
	 * 
	 * @see Engine#execute
	 * @see ActiveObject#needRepeat()
	 */
	public void executionControl() {
		// Executes at least once, then repeats while a user restart is pending or needRepeat()
		// holds.
		do {
			Engine.execute();
		} while (Engine.get().userRestart || needRepeat());
	}

	public void engineControl() {
	}

	public void onEngineCreate() {
	}

	public double getOptObjectiveValue() {
		return 0;
	}

	/**
	 * Maps parameter names to "DataSource.Table.Field" strings; the default null disables
	 * loadDependentParams.
	 */
	protected Hashtable getDataBaseAssociation() {
		return null;
	}

	/**
	 * Selectors for the three dot-separated parts returned by parseField.
	 */
	private static int PARSE_DATA_SOURCE_NAME = 0;
	private static int PARSE_TABLE_NAME = 1;
	private static int PARSE_FIELD_NAME = 2;

	/*
	 * Parses string given in the form "DataSourceName.TableName.FieldName"
	 */
	private String parseField(String fieldAndTable, int whatToParse) {
		// Missing parts stay empty strings and extra tokens are ignored; for example,
		// "Src.T^orders.id" yields "Src", "T^orders" and "id". StringTokenizer skips empty tokens,
		// so "A..B" parses as "A", "B", "".
		String result = "";
		String dataSourceName = "";
		String tableName = "";
		String field = "";
		StringTokenizer tok = new StringTokenizer(fieldAndTable, ".");
		try {
			dataSourceName = tok.nextToken();
			tableName = tok.nextToken();
			field = tok.nextToken();
		} catch (NoSuchElementException ex) {
		}
		if (whatToParse == PARSE_DATA_SOURCE_NAME)
			result = dataSourceName;
		else if (whatToParse == PARSE_TABLE_NAME)
			result = tableName;
		else if (whatToParse == PARSE_FIELD_NAME)
			result = field;

		return result;
	}

	/*
	 * Adjusts a value to the given Java type: booleans are normalized to
	 * "true"/"false", integer types get the digits after the decimal point cut
	 */
	private String adjustValueToJavaType(String value, String javaTypeName) {
		// For boolean, "0" or "false" (any case) gives "false" and anything else "true". For
		// integer types, the text is cut at the dot: "12.9" becomes "12" and "-3.5" becomes "-3".
		// Other types pass through unchanged.
		String newStringValue = value;

		if (javaTypeName.equals("boolean")) {
			if (!value.equals("0") && (value.compareToIgnoreCase("false") != 0))
				newStringValue = "true";
			else
				newStringValue = "false";
		}
		if ((javaTypeName.equals("byte") || javaTypeName.equals("short")
				|| javaTypeName.equals("int") || javaTypeName.equals("long"))
				&& value.indexOf('.') != -1) {
			newStringValue = value.substring(0, value.indexOf('.'));
		}

		return newStringValue;
	}

	/**
	 * Returns 0 when nothing was loaded, 1 when the dependent parameters were set, and -1 on
	 * error. The loadingInProgress flag makes nested calls, for example from the setters invoked
	 * below, return 0 at once.
	 */
	protected final int loadDependentParams(String currParam, String currValue) {
		// if loading is not allowed or it is already in progress
		if (!this.loadingAllowed || loadingInProgress)
			return 0;

		int result = 0; // 0 - nothing loaded; 1 - loaded; -1 - error
		Hashtable dbAssoc = getDataBaseAssociation();
		String currDSField = null;
		if (dbAssoc != null && dbAssoc.get(currParam) != null)
			currDSField = dbAssoc.get(currParam).toString();

		if (currDSField == null) // nothing to do
			return result;

		String currDataSourceName = parseField(currDSField,
				PARSE_DATA_SOURCE_NAME);
		String currTableName = parseField(currDSField, PARSE_TABLE_NAME);
		String currFieldName = parseField(currDSField, PARSE_FIELD_NAME);

		String dependentFields = "";

		// Gathers the fields of every other parameter mapped to the same data source and table.
		// For the map {id:"S.T^t.id", w:"S.T^t.weight", h:"S.T^t.height"} with currParam id, this
		// gives "weight, height, " (in hashtable order) before the trim below.
		for (Enumeration e = dbAssoc.keys(); e.hasMoreElements();) {
			String param = e.nextElement().toString();
			String paramDSField = dbAssoc.get(param).toString();
			if (param.equals(currParam))
				continue;
			if (currDataSourceName.equals(parseField(paramDSField,
					PARSE_DATA_SOURCE_NAME))
					&& currTableName.equals(parseField(paramDSField,
							PARSE_TABLE_NAME))) {
				dependentFields += parseField(paramDSField, PARSE_FIELD_NAME)
						+ ", ";
			}
		} // for

		if (dependentFields.length() == 0) // nothing to do
			return result;

		try {
			dependentFields = dependentFields.substring(0, dependentFields
					.length() - 2);
		} catch (IndexOutOfBoundsException ex) {

		}

		// The flag is set here, and every exit path below clears it again.
		this.loadingInProgress = true;

		try {
			// find class object
			Class currDataSourceClass = Class.forName(this.getClass()
					.getPackage().getName()
					+ "." + currDataSourceName);
			Method universalQuery = null;

			boolean universalQueryUsed = true;

			// Tables prefixed "T^" or "V^" go through the static getTableResultSet(table, fields,
			// keyField, keyValue). Any other table name selects a static method named by the text
			// after its first two characters, taking (fields, keyField, keyValue). Both kinds are
			// invoked with a null target.
			if (currTableName.indexOf("T^") == 0
					|| currTableName.indexOf("V^") == 0) {
				universalQueryUsed = false;
				universalQuery = currDataSourceClass.getMethod(
						"getTableResultSet", Class
								.forName("java.lang.String"), Class
								.forName("java.lang.String"), Class
								.forName("java.lang.String"), Class
								.forName("java.lang.String"));
			} else {
				universalQuery = currDataSourceClass.getMethod(currTableName
						.substring(2), Class.forName("java.lang.String"), Class
						.forName("java.lang.String"), Class
						.forName("java.lang.String"));
			}

			// check if primary key value from primary field is in table
			ResultSet testPKey = null;

			// A first query reads only the key column, with no filter, to check that the source
			// has any row and to learn the key's column type.
			if (universalQueryUsed) {
				Object[] params = { currFieldName, null, null };
				testPKey = (ResultSet) universalQuery.invoke(null, params);
			} else {
				Object[] params = { currTableName.substring(2), currFieldName,
						null, null };
				testPKey = (ResultSet) universalQuery.invoke(null, params);
			}

			if (!testPKey.next()) {
				testPKey.close();
				loadingInProgress = false;
				return 0;
			} else {
				String pKeyValue = currValue;
				// A VARCHAR key is quoted with its inner quotes doubled, so O'Brien becomes
				// 'O''Brien'; other types are passed raw.
				if (testPKey.getMetaData().getColumnType(1) == Types.VARCHAR)
					pKeyValue = "'" + pKeyValue.replace("'", "''") + "'";
				testPKey.close();

				ResultSet resultSet = null;

				if (universalQueryUsed) {
					Object[] params = { dependentFields, currFieldName,
							pKeyValue };
					resultSet = (ResultSet) universalQuery.invoke(null, params);
				} else {
					Object[] params = { currTableName.substring(2),
							dependentFields, currFieldName, pKeyValue };
					resultSet = (ResultSet) universalQuery.invoke(null, params);
				}

				if (!resultSet.next()) {
					resultSet.close();
					loadingInProgress = false;
					return 0;
				} else {
					// Each dependent parameter is read by field name from the first matching row,
					// converted and assigned. The first failed assignment returns -1. Parameters
					// without a declared get_ method, or whose value is SQL NULL, are skipped.
					for (Enumeration e = dbAssoc.keys(); e.hasMoreElements();) {
						String param = e.nextElement().toString();
						String paramDSField = dbAssoc.get(param).toString();
						if (param.equals(currParam))
							continue;

						if (currDataSourceName.equals(parseField(paramDSField,
								PARSE_DATA_SOURCE_NAME))
								&& currTableName.equals(parseField(paramDSField,
										PARSE_TABLE_NAME))) {
							String outputValue = resultSet
									.getString(parseField(paramDSField,
											PARSE_FIELD_NAME));
							String javaType = getParamType(param);
							if (javaType != null && outputValue != null) {
								outputValue = adjustValueToJavaType(
										outputValue, javaType);
								if (setObjectParam(param, outputValue) == false) {
									resultSet.close();
									loadingInProgress = false;
									return -1;
								}
							}
						} // if
					} // for
					resultSet.close();
					result = 1;
				} // else if (resultSet.next())
			} // else if (testPKey.next())
		} catch (Throwable ex) {
			loadingInProgress = false;
			return -1;
		}
		loadingInProgress = false;
		return result;
	}

	/**
	 * Parses "v[2,3]" to i=2, j=3 and "v[4]" to i=4, j=1; a missing column defaults to 1 here,
	 * unlike the 0 used in setObjectVar. Registered datasets are searched by plain name first.
	 * Otherwise the matching variable has auto dataset collection switched on, and its dataset is
	 * returned. Unparsable indices, or no match, give null.
	 */
	DataSetBase getDataSet(String name) {
		int i = 1, j = 1;
		int pos = name.indexOf('[');
		if (pos >= 0) {
			String key = name.substring(pos + 1);
			name = name.substring(0, pos);
			pos = key.indexOf(']');
			if (pos > 0)
				key = key.substring(0, pos);
			pos = key.indexOf(',');
			try {
				if (pos > 0) {
					int iv = Integer.parseInt(key.substring(0, pos));
					int jv = Integer.parseInt(key.substring(pos + 1));
					i = iv;
					j = jv;
				} else
					i = Integer.parseInt(key);
			} catch (Exception ex) {
				return null;
			}
		}
		Iterator it = datasets.iterator();
		DataSetBase dset = null;
		while (it.hasNext()) {
			dset = (DataSetBase) it.next();
			if (dset.getName().equals(name))
				break;
			dset = null;
		}
		if (dset == null) {
			it = variables.iterator();
			while (it.hasNext()) {
				VariableRef v = (VariableRef) it.next();
				if (v.getName().equals(name)) {
					v.getDataSet();
					if (v instanceof VariableRefVector) {
						VariableRefVector vv = (VariableRefVector) v;
						vv.setAutoDataSet(true, i, j);
						dset = vv.getDataSet(i, j);
					} else {
						v.setAutoDataSet(true);
						dset = v.getDataSet();
					}
					break;
				}
			}
		}
		return dset;
	}

	/**
	 * Each entry reads "name I|O dims inspect", for example "level O S 12.5". dims is "S" for a
	 * scalar, "M[3]" for a 3x1 matrix, "M[3,4]" otherwise, or "M" when the matrix is null. A hyper
	 * array gives "A[...]" listing its dimensions. The inspect text is cut to 200 characters and
	 * newlines become spaces.
	 */
	String[] getVariablesArray() {
		Iterator it = variables.iterator();
		String[] list = new String[variables.size()];
		int i = 0;
		while (it.hasNext()) {
			VariableRef v = (VariableRef) it.next();
			String dims = "S";
			if (v instanceof VariableRefVector) {
				Matrix m = (Matrix) v.get();
				dims = m == null ? "M"
						: "M["
								+ m.getRowDimension()
								+ ((m.getColumnDimension() == 1) ? "" : ","
										+ m.getColumnDimension()) + "]";
			}
			if (v instanceof VariableRefHyper) {
				HyperArray h = (HyperArray) v.get();
				dims = "A";
				if (h != null) {
					dims += "[";
					EnumIndex indexes[] = h.getDimensions();
					for (int k = 0; k < indexes.length; k++) {
						dims += indexes[k];
						if (k < indexes.length - 1)
							dims += ",";
					}
					dims += "]";
				}
			}

			String inspect = "";

			if (v instanceof VariableRefDouble)
				inspect = v.getInspect();

			if (v instanceof VariableRefVector && v.get() != null) {
				inspect = "[";
				Matrix m = (Matrix) v.get();
				double[][] values = m.getArray();
				// Rows are joined by ";" and columns by ",", so a 2x2 matrix gives
				// "[1.0,2.0;3.0,4.0]".
				double rows = m.getRowDimension();
				double columns = m.getColumnDimension();
				for (int j = 0; j < rows; j++) {
					for (int k = 0; k < columns; k++) {
						inspect += values[j][k];
						if (k != columns - 1)
							inspect += ",";
					}
					if (j != rows - 1)
						inspect += ";";
				}
				inspect += "]";
			} else if (v instanceof VariableRefObject) {
				try {
					inspect = "" + v.get();
				} catch (Throwable e) {
					inspect = "Exception in " + v.getFullName()
							+ " variable inspect: " + e.toString();
				}
			}
			if (inspect.length() > 200)
				inspect = inspect.substring(0, 200);
			inspect = inspect.replace('\n', ' ');
			list[i] = v.getName() + " " + (v.isInput ? "I" : "O") + " " + dims
					+ " " + inspect;
			i++;
		}
		return list;
	}

	/**
	 * Prefixes are S for statechart, N for native thread and T for timer. The array keeps the full
	 * thread count, so other thread types leave trailing null entries.
	 */
	String[] getActivitiesArray() {
		Iterator it = threads.iterator();
		String[] list = new String[threads.size()];
		int i = 0;
		while (it.hasNext()) {
			ThreadBase p = (ThreadBase) it.next();
			if (p instanceof ThreadStatechart) {
				list[i] = "S " + p.getName();
				i++;
			} else if (p instanceof ThreadNative) {
				list[i] = "N " + p.getName();
				i++;
			} else if (p instanceof TimerBase) {
				list[i] = "T " + p.getName();
				i++;
			}
		}
		return list;
	}

	String[] getObjectsArray() {
		Iterator it = children.iterator();
		String[] list = new String[children.size()];
		int i = 0;
		while (it.hasNext()) {
			ActiveObject child = (ActiveObject) it.next();
			list[i] = child.getName();
			i++;
		}
		return list;
	}

	/**
	 * Queuing ports append their current length, as in "in QueueSize=3".
	 */
	String[] getPortsArray() {
		Iterator it = ports.iterator();
		String[] list = new String[ports.size()];
		int i = 0;
		while (it.hasNext()) {
			Port child = (Port) it.next();
			String add = "";
			if (child instanceof PortQueuing) {
				add += " QueueSize=" + ((PortQueuing) child).size();
			}
			list[i] = child.getName() + add;
			i++;
		}
		return list;
	}

	String[] getDataSetsArray() {
		Iterator it = datasets.iterator();
		String[] list = new String[datasets.size()];
		int i = 0;
		while (it.hasNext()) {
			DataSetBase child = (DataSetBase) it.next();
			list[i++] = child.getName();
		}
		return list;
	}

	String[] getStaticEventsArray() {
		Iterator it = staticEvents.iterator();
		String[] list = new String[staticEvents.size()];
		int i = 0;
		while (it.hasNext()) {
			StaticEvent child = (StaticEvent) it.next();
			list[i] = child.getName();
			i++;
		}
		return list;
	}

	/**
	 * Lists the non-empty queuing ports of this object as "in" and those of its direct children as
	 * "child.in", separated by spaces; the result is "" when there are none.
	 */
	String getStructureInfo() {
		String res = "";
		int i;
		for (i = 0; i < ports.size(); i++) {
			Port p = (Port) ports.get(i);
			if (p instanceof PortQueuing && ((PortQueuing) p).size() > 0)
				res += " " + p.getName();
		}
		Iterator it = children.iterator();
		while (it.hasNext()) {
			ActiveObject child = (ActiveObject) it.next();
			for (i = 0; i < child.ports.size(); i++) {
				Port p = (Port) child.ports.get(i);
				if (p instanceof PortQueuing && ((PortQueuing) p).size() > 0)
					res += " " + child.getName() + "." + p.getName();
			}
		}
		return res.trim();
	}

	/**
	 * Statechart threads contribute their own state strings. Every other thread gives "ev st name
	 * time": ev is 'd' for a dynamic timer, 's' for a static timer or '?' otherwise, and st is 'R'
	 * when ready or 'S' otherwise, replaced by 'C' for the engine's chosen thread. Example: "d R
	 * timeout 12.0". For '?' entries the time is empty.
	 */
	String[] getEventsArray() {
		List list = new ArrayList();
		char ev, st;
		String time, name;
		boolean shortName = true;
		Iterator it = threads.iterator();
		while (it.hasNext()) {
			ThreadBase p = (ThreadBase) it.next();
			ev = '?';
			st = 'S';
			time = "";
			name = shortName ? p.getName() : p.getFullName();
			if (p instanceof ThreadStatechart) {
				String trs[] = ((ThreadStatechart) p).getStatechart()
						.getStringArrayForState();
				for (int i = 0; i < trs.length; i++) {
					list.add(trs[i]);
				}
			} else {
				if (p instanceof DynamicTimer) {
					ev = 'd';
					st = p.isReady() ? 'R' : 'S';
					time = "" + p.getReadyTime();
				} else if (p instanceof StaticTimer) {
					ev = 's';
					st = p.isReady() ? 'R' : 'S';
					time = "" + p.getReadyTime();
				}
				if (Engine.engine.chosenThread == p)
					st = 'C';
				String result = "" + ev + ' ' + st + ' ' + name + ' ' + time;
				list.add(result);
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	public String getType() {
		return "<unknown>";
	}

	public boolean checkReplicationStopCondition() {
		return false;
	}

	/**
	 * By default the simulation counts as stopped once no viewer is active.
	 */
	public boolean checkSimulationStopCondition() {
		return !Engine.isViewerActive();
	}

	public void onBeforeReplication() {
	}

	public void onAfterReplication() {
	}

	/**
	 * Setting this to false makes loadDependentParams return 0 without doing anything.
	 */
	public boolean loadingAllowed = true;
	private boolean loadingInProgress = false;

	public List getPorts() {
		return ports;
	}

	/**
	 * Returns a fresh Vector copy, whereas getChildren and getPorts return the live collections.
	 */
	public Vector getObjects() {
		return new Vector(children);
	}

	List ports = new ArrayList(0);
	/**
	 * A LinkedHashSet keeps registration order, which findObjectByName and the string arrays
	 * follow, and holds each child once.
	 */
	Collection children = new LinkedHashSet(0);
	private static final String unnamed = "<unnamed>";

	ActiveObject owner = null;
	List threads = new ArrayList(0);
	List staticEvents = new ArrayList(0);
	List datasets = new ArrayList(0);
	List variables = new ArrayList(0);
	String inspect = null;
	String name = unnamed;
	/**
	 * -1 marks an object that is not a replica; see getName.
	 */
	int replicaIndex = -1;
	/**
	 * Engine stamp of the last setModified that did its work; destroy resets it to 0.
	 */
	long stepStamp = 0;
	boolean breakpoint = false;
	/**
	 * Per-object counter for the suffix of engine thread names in startThread(String).
	 */
	int threadId = 0;
	boolean destroyed = false;
	boolean setupCalled = false;
	Group animationGroup = null;
	Group3D animationGroup3D = null;
	Group structureGroup = null;
	Group iconGroup = null;
	/**
	 * True only while checkHasEquations is probing.
	 */
	private boolean checkingEquations = false;
	private boolean hasEquations = false;

	private String fullName = null;

	/**
	 * The log writer sends its output through this buffer, which destroy flushes.
	 */
	NotifyingWriter logBuffer = new NotifyingWriter(this);
	public PrintWriter log = new PrintWriter(logBuffer);

}
