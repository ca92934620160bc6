/*
 * Groups 3D shapes under one Java 3D branch and also holds the settings of the scene it roots: the
 * camera, the background and the default lights. Children passed to add are kept in a list, and
 * their branches are attached under a shared branch group. Visibility, setup and update calls walk
 * that list in order. Camera and background values are stored in fields and pushed into Java 3D
 * only once initView, initViewTransform or initBackground hands in the matching node, so their
 * setters work before or after those hooks. The camera either looks at a target point or is placed
 * by a position and three rotation angles, as chosen by setCameraTargetUsed.
 */
package com.xj.anylogic.animation;

import com.xj.anylogic.Engine;

import java.awt.Color;
import java.awt.Dimension;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class Group3D
	extends Shape3DBase
{
	/**
	 * Direct children in insertion order, which every walk over the children follows. getShapes
	 * returns this list itself, so changes made through it skip the attach and detach steps that
	 * add and remove perform.
	 */
	private java.util.List shapes3D = new java.util.LinkedList();

	/**
	 * Parent node of every child's branch and of the default lights. It sits under this shape's
	 * own transform, so the group's position, rotation and scale carry over to all children.
	 */
	private BranchGroup shapeGroup = new BranchGroup();

	public Group3D()
	{
		super();
		// The TransformGroup constants are inherited from Group, so they apply to this
		// BranchGroup. They let children and lights be added and removed after the scene is live,
		// which Java 3D otherwise refuses.
		shapeGroup.setCapability( TransformGroup.ALLOW_CHILDREN_EXTEND );
		shapeGroup.setCapability( TransformGroup.ALLOW_CHILDREN_WRITE );
		addToShapeBranch( shapeGroup );
	}

	public void setVisible( boolean flag )
	{
		// Children are touched only when the flag actually changes. Each child then gets the same
		// flag, overriding whatever visibility it had on its own.
		if( flag != isVisible() )
		{
			super.setVisible( flag );
			for( java.util.Iterator it = shapes3D.iterator(); it.hasNext(); )
			{
				Shape3DBase shape = (Shape3DBase)it.next();
				shape.setVisible( flag );
			}
		}
	}

	public void add( Shape3DBase shape )
	{
		// A null shape is ignored. Otherwise the shape is listed, its branch is hung under
		// shapeGroup, and this group is recorded as its parent.
		if( shape != null )
		{
			shapes3D.add( shape );
			shape.attachToSceneGraph( shapeGroup );
			shape.setParent( this );
		}
	}

	public void remove( Shape3DBase shape )
	{
		// Null is ignored. List.remove drops only the first occurrence of the shape.
		if( shape != null )
		{
			shapes3D.remove( shape );
			shape.detachFromSceneGraph( shapeGroup );			
			shape.setParent( null );			
		}
	}

	public void removeAll()
	{
		// Each child is detached and unparented before the list is cleared in one step, because
		// removing entries inside this loop would break the iterator.
		for( java.util.Iterator it = shapes3D.iterator(); it.hasNext(); )
		{
			Shape3DBase shape = (Shape3DBase)it.next();
			shape.detachFromSceneGraph( shapeGroup );
			shape.setParent( null );			
		}
		shapes3D.clear();
	}

	public java.util.List getShapes()
	{
		return shapes3D;
	}

	public void update()
	{
		// The base update runs init on its first call only, which here loads the background image.
		// Children are then updated in list order.
		super.update();
		for( java.util.Iterator it = shapes3D.iterator(); it.hasNext(); )
		{
			Shape3DBase shape = (Shape3DBase)it.next();
			shape.update();
		}
	}

	/**
	 * Retries the background image load on the first update, for the case where setBackgroundImage
	 * ran before the texture loader was ready or before initBackground supplied the node.
	 */
	public void init()
	{
		loadBackgroundImage();
	}

	public void setup()
	{
		// setupCalled is set only after every child's setup returns. If one of them throws, the
		// flag stays false and the next callSetup runs the whole setup again, including children
		// already set up.
		super.setup();
		for( java.util.Iterator it = shapes3D.iterator(); it.hasNext(); )
		{
			Shape3DBase shape = (Shape3DBase)it.next();
			shape.setup();
		}
		setupCalled = true;
	}

	private boolean setupCalled = false;

	/**
	 * Any Throwable from setup, errors included, is traced and reported through Engine as an error
	 * message instead of reaching the caller.
	 */
	public void callSetup()
	{
		if( !setupCalled )
			try
			{
				setup();
			}
			catch( Throwable ex )
			{
				Engine.traceException( ex );
				Engine.setError( "Exception during 3D animation setup: " + ex );
			}
	}

	/**
	 * The search result is dropped, so the caller is not told whether any placeholder took the
	 * group.
	 */
	public void addGroup( String animationName, Group3D group )
	{
		addGroupAtPlaceholder( animationName, group );
	}

	/**
	 * Depth-first search in list order: each placeholder child is offered the group, and each
	 * nested Group3D is searched before the next sibling. The first placeholder whose addGroup
	 * returns true ends the search, so at most one placeholder receives the group.
	 */
	private boolean addGroupAtPlaceholder( String animationName, Group3D group )
	{
		for( java.util.Iterator it = shapes3D.iterator(); it.hasNext(); )
		{
			Object shape = it.next();
			if( shape instanceof Shape3DGroupPlaceholder
				&& ( (Shape3DGroupPlaceholder)shape ).addGroup( animationName, group ) ) //If placeholder is found and group was added - return true
				return true;
			if ( shape instanceof Group3D && ( (Group3D)shape ).addGroupAtPlaceholder( animationName, group ) ) //If subgroup found placeholder - return true
				return true;
		}
		return false;
	}

	public void removeGroup( Group3D group )
	{
		removeGroupAtPlaceholder( group );
	}

	/**
	 * Uses the same depth-first order as the add search and stops at the first placeholder that
	 * reports it removed the group.
	 */
	private boolean removeGroupAtPlaceholder( Group3D group )
	{
		for( java.util.Iterator it = shapes3D.iterator(); it.hasNext(); )
		{
			Object shape = it.next();
			if( shape instanceof Shape3DGroupPlaceholder && ( (Shape3DGroupPlaceholder)shape ).removeGroup( group ) )
				return true;
			if( shape instanceof Group3D && ( (Group3D)shape ).removeGroupAtPlaceholder( group ) )
				return true;
		}
		return false;
	}

	private Shape3DGroupPlaceholder placeholder = null;

	public Shape3DGroupPlaceholder getGroupPlaceholder()
	{
		return placeholder;
	}

	void setGroupPlaceholder( Shape3DGroupPlaceholder placeholder )
	{
		this.placeholder = placeholder;
	}
	
	/**
	 * Maps model values to animation values: a length is only scaled, while a coordinate is scaled
	 * and then shifted by the offset on its axis. With scale 2 and x offset 10, m2a_x(3) gives 3 *
	 * 2 + 10 = 16, and m2a_s(3) gives 6.
	 */
	public double m2a_s(double val) { return val * model2AnimationCoordScale; }
	public double m2a_x(double val) { return val * model2AnimationCoordScale + model2AnimationCoordOffset.x; }
	public double m2a_y(double val) { return val * model2AnimationCoordScale + model2AnimationCoordOffset.y; }
	public double m2a_z(double val) { return val * model2AnimationCoordScale + model2AnimationCoordOffset.z; }
	
	public void setModelXform(double scale, double x, double y, double z)
	{
		model2AnimationCoordScale = scale; 
		model2AnimationCoordOffset.set(x, y, z);
	}

	private Background background = null;

	private Color3f backgroundColor = null;

	private String backgroundImage = null;

	private int backgroundImageScaleMode = 0;

	/**
	 * The name and mode are kept so init can retry the load. The image is applied now only if the
	 * loader is ready and a background node exists.
	 */
	public void setBackgroundImage( String anyLogicName, int scaleMode )
	{
		backgroundImage = anyLogicName;
		backgroundImageScaleMode = scaleMode;

		loadBackgroundImage();
	}

	private void loadBackgroundImage()
	{
		// Does nothing while the name is null or empty, while the loader is not ready, or before
		// initBackground has run.
		if( backgroundImage != null && backgroundImage.length() > 0 && Animation3DTextureLoader.isReady() && background != null )
		{
			Animation3DTextureLoader loader = new Animation3DTextureLoader( backgroundImage );
			background.setImageScaleMode( backgroundImageScaleMode );
			background.setImage( loader.getImage() );
		}
	}

	/**
	 * The color is stored so initBackground can apply it if the node is not yet known; if the node
	 * exists, the color is applied at once.
	 */
	public void setBackgroundColor( Color3f color )
	{
		backgroundColor = color;
		if( background != null )
			background.setColor( backgroundColor );
	}

	public void setBackgroundColor( Color color )
	{
		setBackgroundColor( color == null ? null : new Color3f( color ) ); 
	}

	public Color getBackgroundColor()
	{
		return backgroundColor == null ? null : backgroundColor.get();
	}
	
	public void setCameraPos( double x, double y, double z )
	{
		// The camera is moved only when some coordinate changes.
		if( x != cameraPos.x || y != cameraPos.y || z != cameraPos.z )
		{
			cameraPos.set( x, y, z );
			updateCameraPos();
		}
	}

	public void setCameraPosX( double x )
	{
		if( x != cameraPos.x )
		{
			cameraPos.x = x;
			updateCameraPos();
		}		
	}	

	public void setCameraPosY( double y )
	{
		if( y != cameraPos.y )
		{
			cameraPos.y = y;
			updateCameraPos();
		}		
	}

	public void setCameraPosZ( double z )
	{
		if( z != cameraPos.z )
		{
			cameraPos.z = z;
			updateCameraPos();
		}		
	}

	public double getCameraPosX()
	{
		return cameraPos.x;
	}

	public double getCameraPosY()
	{
		return cameraPos.y;
	}

	public double getCameraPosZ()
	{
		return cameraPos.z;
	}

	/**
	 * Does nothing until initViewTransform has supplied the camera's transform group; until then
	 * the values stay stored and are applied at that point.
	 */
	protected void updateCameraPos()
	{
		if( cameraTransformGroup != null )
		{
			Transform3D toWorld = new Transform3D();
			cameraTransformGroup.getTransform( toWorld );
			if( isCameraTargetUsed() )
			{
				// lookAt builds the transform from world to eye, while the view platform's
				// transform places the eye in the world, so it is inverted. The rotation angles
				// play no part in this mode.
				toWorld.lookAt( cameraPos, cameraTarget, cameraUpDir );
				toWorld.invert();
			}
			else
			{
				// Keeps the current rotation, so position and angles can be set independently.
				toWorld.setTranslation( new Vector3d( cameraPos ) );
			}
			cameraTransformGroup.setTransform( toWorld );
		}
	}

	public boolean isCameraTargetUsed()
	{
		return useCameraTarget;
	}

	/**
	 * Switching on recomputes the view from position, target and up direction. Switching off first
	 * re-sets the translation, which leaves the lookAt rotation in place, so the rotation is then
	 * rebuilt from the stored angles.
	 */
	public void setCameraTargetUsed( boolean flag )
	{
		if( flag != useCameraTarget )
		{
			useCameraTarget = flag;
			updateCameraPos();
			if( !flag )
				updateCameraRotation( null );
		}
	}

	public double getCameraFOV()
	{
		return cameraFOV;
	}

	/**
	 * In radians, as View.setFieldOfView expects. Unlike the other setters, this one applies the
	 * value even when it has not changed.
	 */
	public void setCameraFOV( double fov )
	{
		cameraFOV = fov;
		updateCameraFOV();
	}

	protected void updateCameraFOV()
	{
		if( cameraView != null )
			cameraView.setFieldOfView( cameraFOV );
	}

	public void setCameraTarget( double x, double y, double z )
	{
		if( x != cameraTarget.x || y != cameraTarget.y || z != cameraTarget.z )
		{
			cameraTarget.set( x, y, z );
			updateCameraTarget();
		}
	}

	public void setCameraTargetX( double x )
	{
		if( x != cameraTarget.x )
		{
			cameraTarget.x = x;
			updateCameraTarget();
		}		
	}	

	public void setCameraTargetY( double y )
	{
		if( y != cameraTarget.y )
		{
			cameraTarget.y = y;
			updateCameraTarget();
		}		
	}

	public void setCameraTargetZ( double z )
	{
		if( z != cameraTarget.z )
		{
			cameraTarget.z = z;
			updateCameraTarget();
		}		
	}

	public double getCameraTargetX()
	{
		return cameraTarget.x;
	}

	public double getCameraTargetY()
	{
		return cameraTarget.y;
	}

	public double getCameraTargetZ()
	{
		return cameraTarget.z;
	}


	/**
	 * A target change matters only in target mode. Otherwise the value is just stored and is used
	 * once setCameraTargetUsed(true) is called.
	 */
	protected void updateCameraTarget()
	{
		if( isCameraTargetUsed() )
			updateCameraPos();
	}

	public void setUpDir( double x, double y, double z )
	{
		if( x != cameraUpDir.x || y != cameraUpDir.y || z != cameraUpDir.z )
		{
			cameraUpDir.set( x, y, z );
			updateUpDir();
		}
	}

	public void setUpDirX( double x )
	{
		if( x != cameraUpDir.x )
		{
			cameraUpDir.x = x;
			updateUpDir();
		}		
	}	

	public void setUpDirY( double y )
	{
		if( y != cameraUpDir.y )
		{
			cameraUpDir.y = y;
			updateUpDir();
		}		
	}

	public void setUpDirZ( double z )
	{
		if( z != cameraUpDir.z )
		{
			cameraUpDir.z = z;
			updateUpDir();
		}		
	}

	public double getUpDirX()
	{
		return cameraUpDir.x;
	}

	public double getUpDirY()
	{
		return cameraUpDir.y;
	}

	public double getUpDirZ()
	{
		return cameraUpDir.z;
	}


	/**
	 * The up direction feeds only lookAt, so it is handled like a target change.
	 */
	protected void updateUpDir()
	{
		updateCameraTarget();
	}

	public void setCameraBackClipDistance( double dist )
	{
		if( dist != cameraBackClipDistance )
		{
			cameraBackClipDistance = dist;
			updateCameraClipDistance();
		}
	}

	public void setCameraFrontClipDistance( double dist )
	{
		if( dist != cameraFrontClipDistance )
		{
			cameraFrontClipDistance = dist;
			updateCameraClipDistance();
		}
	}

	/**
	 * Does nothing until initView supplies the view. Both distances are pushed together whenever
	 * either one changes.
	 */
	protected void updateCameraClipDistance()
	{
		if( cameraView != null )
		{
			cameraView.setBackClipDistance( cameraBackClipDistance );
			cameraView.setFrontClipDistance( cameraFrontClipDistance );
		}
	}


	/**
	 * The rotation setters rebuild the rotation from the three stored angles, so the orientation
	 * matches the getters whatever order the angles were set in.
	 */
	public void setCameraRotX( double rot )
	{
		if( rot != cameraRotX )
		{
			cameraRotX = rot;
			updateCameraRotation( null );
		}
	}


	public void setCameraRotY( double rot )
	{
		if( rot != cameraRotY )
		{
			cameraRotY = rot;
			updateCameraRotation( null );
		}
	}

	public void setCameraRotZ( double rot )
	{
		if( rot != cameraRotZ )
		{
			cameraRotZ = rot;
			updateCameraRotation( null );
		}
	}

	public double getCameraRotX()
	{
		return cameraRotX;
	}

	public double getCameraRotY()
	{
		return cameraRotY;
	}

	public double getCameraRotZ()
	{
		return cameraRotZ;
	}

	/**
	 * Does nothing in target mode, where lookAt owns the rotation. A delta is multiplied on the
	 * right of the current transform, so it turns the camera about its own axes. Without a delta,
	 * the transform is rebuilt as a translation to cameraPos followed by rotations about x, then
	 * y, then z.
	 */
	protected void updateCameraRotation( Transform3D delta )
	{
		if( cameraTransformGroup != null && !isCameraTargetUsed() )
		{
			Transform3D toWorld = new Transform3D();
			cameraTransformGroup.getTransform( toWorld );
			if( delta != null )
			{
				toWorld.mul( delta );
			}
			else
			{
				toWorld.setIdentity();
				toWorld.setTranslation( new Vector3d( cameraPos ) );
				Transform3D rx = new Transform3D();
				rx.rotX( cameraRotX );
				toWorld.mul( rx );
				Transform3D ry = new Transform3D();
				ry.rotY( cameraRotY );
				toWorld.mul( ry );
				Transform3D rz = new Transform3D();
				rz.rotZ( cameraRotZ );
				toWorld.mul( rz );
			}
			cameraTransformGroup.setTransform( toWorld );
		}
	}

	/**
	 * Both stay null until initViewTransform and initView run. The update methods check for null,
	 * so setters called before then only store values.
	 */
	private TransformGroup cameraTransformGroup = null;

	private View cameraView = null;

	private Point3d cameraPos = new Point3d(); //default is (0, 0, 0)

	private Point3d cameraTarget = new Point3d();

	private Vector3d cameraUpDir = new Vector3d( 0, 1, 0 );  //default is (0, 1, 0)

	/**
	 * Initial field of view in radians. initView applies it over the fixed value that it sets
	 * first.
	 */
	private double cameraFOV = Math.PI / 4;

	private boolean useCameraTarget = false;

	private double cameraBackClipDistance = 10;
	private double cameraFrontClipDistance = 0.1;

	private double cameraRotX = 0; //in radians
	private double cameraRotY = 0; //in radians
	private double cameraRotZ = 0; //in radians

	public void setWindowSize( int width, int height )
	{
		if( windowSize == null )
			windowSize = new Dimension();
		windowSize.setSize( width, height );
	}

	/**
	 * Returns a copy, so callers cannot change the stored size. setWindowSize must have been
	 * called first, since copying a null size fails.
	 */
	public Dimension getWindowSize()
	{
		return new Dimension( windowSize );
	}
	
	private Dimension windowSize = null;

	/**
	 * Light settings are read only by attachDefaultLight, so they must be set before it runs.
	 * Calls made afterwards change nothing already in the scene.
	 */
	public void setDefaultAmbientLight( Color color )
	{
		colorAmbientLight = color;
	}

	public void setDefaultDirectionalLight1( Color color, double x, double y, double z )
	{
		colorDirectLight1 = color;
		if( vectDirectLight1 == null )
			vectDirectLight1 = new Vector3f();
		vectDirectLight1.set( (float)x, (float)y, (float)z );
	}

	public void setDefaultDirectionalLight2( Color color, double x, double y, double z )
	{
		colorDirectLight2 = color;
		if( vectDirectLight2 == null )
			vectDirectLight2 = new Vector3f();
		vectDirectLight2.set( (float)x, (float)y, (float)z );
	}

	/**
	 * Radius of the sphere around the origin within which the default lights affect shapes.
	 */
	private double defaultLightInflueningeBoundsRadius = 500;

	public void setDefaultLightInfluencingBoundsRadius( double r )
	{
		defaultLightInflueningeBoundsRadius = r;		
	}
	
	private Color colorAmbientLight = null;
	private Color colorDirectLight1 = null;
	private Color colorDirectLight2 = null;
	private Vector3f vectDirectLight1 = null;
	private Vector3f vectDirectLight2 = null;

	/**
	 * Capabilities are set before the node is stored, so its color, image and scale mode can still
	 * be changed once the scene is live. A stored color is applied here, while the image waits for
	 * init or setBackgroundImage.
	 */
	protected void initBackground( Background background )
	{
		background.setCapability( Background.ALLOW_COLOR_WRITE );
		background.setCapability( Background.ALLOW_IMAGE_WRITE );
		background.setCapability( Background.ALLOW_IMAGE_SCALE_MODE_WRITE );
		if( backgroundColor != null )
			background.setColor( backgroundColor );

		this.background = background;
	}

	protected void initView( View view )
	{
		view.setBackClipPolicy( View.VIRTUAL_SCREEN );
		view.setFrontClipPolicy( View.VIRTUAL_SCREEN );
		view.setWindowEyepointPolicy( View.RELATIVE_TO_FIELD_OF_VIEW );

		// This fixed value is replaced at once by updateCameraFOV with the stored field of view.
		// The clip distances likewise come from the stored fields.
		view.setFieldOfView( Math.PI / 2 );

		cameraView = view;

		updateCameraFOV();

		updateCameraClipDistance();
	}

	protected void initViewTransform( TransformGroup viewTransformGroup )
	{
		// Read and write capabilities must be in place before the node goes live, since both
		// camera update paths read the current transform and write it back.
		viewTransformGroup.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE );
		viewTransformGroup.setCapability( TransformGroup.ALLOW_TRANSFORM_READ );
		
		cameraTransformGroup = viewTransformGroup;
		
		updateCameraPos();
		
		if( !isCameraTargetUsed() )
			updateCameraRotation( null ); //otherwise is done in updateCameraPos
	}

	/**
	 * Each call adds three new lights under shapeGroup, so a second call adds three more. A color
	 * or direction left unset keeps Java 3D's default for that light.
	 */
	protected void attachDefaultLight()
	{
		AmbientLight ambientLight = new AmbientLight();
		if( colorAmbientLight != null )
			ambientLight.setColor( new Color3f( colorAmbientLight ) );

		DirectionalLight directLight1 = new DirectionalLight();
		if( colorDirectLight1 != null )
			directLight1.setColor( new Color3f( colorDirectLight1 ) );
		if( vectDirectLight1 != null )
			directLight1.setDirection( vectDirectLight1 );

		DirectionalLight directLight2 = new DirectionalLight();
		if( colorDirectLight2 != null )
			directLight2.setColor( new Color3f( colorDirectLight2 ) );
		if( vectDirectLight2 != null )
			directLight2.setDirection( vectDirectLight2 );

		// All three lights share one bounds object, so shapes outside this sphere around the
		// origin get none of their light.
		BoundingSphere bounds = new BoundingSphere( new Point3d( 0, 0, 0 ), defaultLightInflueningeBoundsRadius );
		ambientLight.setInfluencingBounds( bounds );
		directLight1.setInfluencingBounds( bounds );
		directLight2.setInfluencingBounds( bounds );

		shapeGroup.addChild( ambientLight );
		shapeGroup.addChild( directLight1 );
		shapeGroup.addChild( directLight2 );
	}
	
	/**
	 * The default scale of 1 and zero offset make the m2a methods return their input unchanged.
	 */
	private Vector3d model2AnimationCoordOffset = new Vector3d(0, 0, 0);
	private double model2AnimationCoordScale = 1;
}
