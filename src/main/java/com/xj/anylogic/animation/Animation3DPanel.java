package com.xj.anylogic.animation;

import com.sun.j3d.utils.behaviors.mouse.MouseRotate;
import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;
import com.sun.j3d.utils.behaviors.mouse.MouseZoom;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.xj.anylogic.Engine;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Locale;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Animation3DPanel extends JPanel 
{
	//fields
	//root 3D group of the model
	private Group3D mainGroup3D = null;	
	private VirtualUniverse universe = null;
	private View view = null;	

	public Animation3DPanel(Group3D group)
	{
		mainGroup3D = group;
	}

	/**
	 * helper method: builds the view subgraph
	 */
	private TransformGroup createViewTransform(Canvas3D canvas) 
	{
		ViewPlatform vp = new ViewPlatform();
		TransformGroup vpt = new TransformGroup();
		vpt.addChild(vp); 
		//make a view
		View view = new View();
		view.setPhysicalBody(new PhysicalBody());
		view.setPhysicalEnvironment(new PhysicalEnvironment());
		view.addCanvas3D(canvas);
		view.attachViewPlatform(vp);
		// Kept so destroy can stop the view and release its canvases.
		this.view = view;
		
		mainGroup3D.initView(view);
		
		mainGroup3D.initViewTransform(vpt);
		return vpt;
	}

	/**
	 * helper method: setup mouse behaviours to move objects on stage.
	 */
	private void setupBehaviours(javax.media.j3d.Group viewGroup, TransformGroup tg)
	{
		// Create behaviours for mouse handling and add needed objects.
		MouseRotate orbitBehaviour = new MouseRotate();
		MouseTranslate translateBehaviour = new MouseTranslate();
		MouseZoom zoomBehaviour = new MouseZoom();
		orbitBehaviour.setTransformGroup(tg);
		translateBehaviour.setTransformGroup(tg);
		zoomBehaviour.setTransformGroup(tg);
		// The negative Y factor makes dragging up move content up, since screen Y grows downward.
		translateBehaviour.setFactor(1.0,-1.0);
		zoomBehaviour.setFactor(2.0);
		// Negating only the X factor flips left-right orbiting and keeps vertical rotation as the
		// library gives it.
		orbitBehaviour.setFactor(-orbitBehaviour.getXFactor(), orbitBehaviour.getYFactor()); //invert horizontal rotation
		BoundingSphere bounds = new BoundingSphere();
		orbitBehaviour.setSchedulingBounds(bounds);
		translateBehaviour.setSchedulingBounds(bounds);
		zoomBehaviour.setSchedulingBounds(bounds);
		// Must exist before update is called; update relies on it and init3D creates it here.
		updater = new Animation3DUpdateBehavior();
		updater.panel = this;
		updater.setSchedulingBounds(bounds);
		viewGroup.addChild(updater);			
		viewGroup.addChild(orbitBehaviour);
		viewGroup.addChild(translateBehaviour);
		viewGroup.addChild(zoomBehaviour);
	}

	public void init3D()
	{
		//content transform group
		TransformGroup contentTransformGroup = new TransformGroup();
		// The transform read and write capabilities are set so the mouse behaviours may read and
		// write this group's transform while the scene is live.
		contentTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);	
		contentTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		mainGroup3D.attachDefaultLight();
		mainGroup3D.attachToSceneGraph(contentTransformGroup);
		
		//make canvas
		GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
		if (config == null)
		{
			// Without a 3D configuration no canvas can be made, so initialization stops here
			// before any scene graph is attached.
			throw new Animation3DInitException(this); 
		}
		Animation3DCanvas canvas = new Animation3DCanvas(config);
		TransformGroup viewInput = createViewTransform(canvas);
		
		Background background = new Background();
		background.setApplicationBounds(new BoundingSphere());
		mainGroup3D.initBackground(background);
		viewInput.addChild(background);
				
		//set stuff up
		setupBehaviours(viewInput, contentTransformGroup);
		VirtualUniverse universe = new VirtualUniverse();
		this.universe = universe;		
		Locale locale = new Locale(universe);
		BranchGroup superRoot = new BranchGroup();
		// Set before the branch is added to the locale, since capabilities cannot be changed on a
		// live node.
		viewInput.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);	
		viewInput.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		superRoot.addChild(contentTransformGroup);
		superRoot.addChild(viewInput);
		locale.addBranchGraph(superRoot);
		
		setLayout(new BorderLayout());
		add(canvas, BorderLayout.CENTER);
		
		// Texture loaders made after this point use the canvas as image observer; isReady stays
		// false until init3D has run.
		Animation3DTextureLoader.setObserver(canvas);
	}

	Animation3DUpdateBehavior updater = null;

	//update of 3D shapes is performed inside Java3D thread (processStimulus method)
	public void update(boolean fFull)
	{
		if (!isShown())
			return;
		try 
		{
			updater.invokeAndWait(new Runnable(){
				public void run()
				{
					//call 3D container update
					mainGroup3D.update();
				}
			});
		} 
		catch (InvocationTargetException e) 
		{
			// The cause is reported because the wrapper only carries the error thrown inside the
			// update.
			Engine.traceException(e.getCause());
			Engine.setError("Exception during 3D animation update: "+e.getCause());
		} 
		catch (Throwable e)
		{
			Engine.traceException(e);
			Engine.setError("Exception during 3D animation update: "+e);
		}
	}
	
	// Java3D runs no behaviour for a closed or minimized window, so no update is waited for then.
	boolean isShown()
	{
		Window w = SwingUtilities.getWindowAncestor(this);
		return isShowing() && !(w instanceof Frame && (((Frame) w).getExtendedState() & Frame.ICONIFIED) != 0);
	}

	//detach from scene graph, destroy structures
	public void destroy()
	{
		// Order matters: the view is stopped and its canvases removed before the universe drops
		// its locales.
		mainGroup3D = null;
		if (view != null)
		{
			view.stopView();
			view.removeAllCanvas3Ds();
			// Detaching the platform lets the view subgraph be released.
			view.attachViewPlatform(null);
			view = null;
		}
		if (universe != null)
		{
			universe.removeAllLocales();
			universe = null;
		}
	}
}
