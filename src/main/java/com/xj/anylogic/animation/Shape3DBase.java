/*
 * Base for 3D shapes: each owns a detachable branch group holding one transform group, and its
 * content goes under that transform. Position, three rotation angles and a scale vector are kept
 * in fields. Each setter writes only its own part into the shared transform and keeps the other
 * parts, so setters work in any order. Group3D attaches the branch to its own node and sets the
 * parent link, and update runs init once on its first call.
 */
package com.xj.anylogic.animation;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

public abstract class Shape3DBase
{
	private boolean visible = true;

	private Vector3d position = new Vector3d();

	private double rotationX = 0.0; //in radians

	private double rotationY = 0.0; //in radians

	private double rotationZ = 0.0; //in radians
	
	private Vector3d scale = new Vector3d( 1, 1, 1 );

	/**
	 * Holds the shape's combined scale, rotation and translation. The read and write capabilities
	 * let the setters change it after the scene is live.
	 */
	private TransformGroup transformGroup = new TransformGroup();

	/**
	 * Top node that parents attach. ALLOW_DETACH lets it be removed from a live scene.
	 */
	private BranchGroup branchGroup = new BranchGroup();

	private Group3D parent = null;

	public Shape3DBase()
	{
		super();
		transformGroup.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE );
		transformGroup.setCapability( TransformGroup.ALLOW_TRANSFORM_READ );
		branchGroup.setCapability( BranchGroup.ALLOW_DETACH );
		branchGroup.addChild( transformGroup );
	}

	/**
	 * Content added here sits under the transform, so it follows the shape's position, rotation
	 * and scale.
	 */
	protected void addToShapeBranch( Node child )
	{
		transformGroup.addChild( child );
	}
	
	public void setPos( double x, double y, double z )
	{
		// Position setters rewrite the transform even when the value is unchanged, and only the
		// translation part is replaced.
		position.x = x;
		position.y = y;
		position.z = z;
		updatePos();
	}

	public void setPosX( double x )
	{
		position.x = x;
		updatePos();
	}

	public void setPosY( double y )
	{
		position.y = y;
		updatePos();
	}

	public void setPosZ( double z )
	{
		position.z = z;
		updatePos();
	}

	public double getPosX()
	{
		return position.x;
	}

	public double getPosY()
	{
		return position.y;
	}

	public double getPosZ()
	{
		return position.z;
	}

	/**
	 * Rotation is rebuilt from the three stored angles, about x, then y, then z (Rx * Ry * Rz), so
	 * the orientation matches the getters whatever order the angles were set in.
	 */
	public void setRotX( double rotX )
	{
		rotationX = rotX;
		updateRotation();
	}

	public void setRotY( double rotY )
	{
		rotationY = rotY;
		updateRotation();
	}

	public void setRotZ( double rotZ )
	{
		rotationZ = rotZ;
		updateRotation();
	}
	
	public double getRotX()
	{
		return rotationX;
	}

	public double getRotY()
	{
		return rotationY;
	}

	public double getRotZ()
	{
		return rotationZ;
	}
	
	public void setScale( double scale )
	{
		setScale( scale, scale, scale );
	}
	
	public void setScale( double x, double y, double z )
	{
		scale.x = x;
		scale.y = y;
		scale.z = z;
		updateScale();
	}

	public void setScaleX( double x )
	{
		scale.x = x;
		updateScale();
	}

	public void setScaleY( double y )
	{
		scale.y = y;
		updateScale();
	}

	public void setScaleZ( double z )
	{
		scale.z = z;
		updateScale();
	}
	
	public double getScaleX()
	{
		return scale.x;
	}
	
	public double getScaleY()
	{
		return scale.y;
	}
	
	public double getScaleZ()
	{
		return scale.z;
	}
	
	protected void updateScale()
	{
		// Only the scale part is replaced. With setScale(2), all three axes become 2.
		Transform3D toWorld = new Transform3D();
		transformGroup.getTransform( toWorld );
		toWorld.setScale( scale );
		transformGroup.setTransform( toWorld );
	}

	/**
	 * Replaces the rotation part of the current transform with the stored angles, keeping scale
	 * and translation.
	 */
	protected void updateRotation()
	{
		Transform3D toWorld = new Transform3D();
		transformGroup.getTransform( toWorld );
		Transform3D rotation = new Transform3D();
		rotation.rotX( rotationX );
		Transform3D ry = new Transform3D();
		ry.rotY( rotationY );
		rotation.mul( ry );
		Transform3D rz = new Transform3D();
		rz.rotZ( rotationZ );
		rotation.mul( rz );
		// The composed rotation is taken out as a 3x3 matrix because only that part of the
		// transform is replaced.
		Matrix3d m = new Matrix3d();
		rotation.get( m );
		toWorld.setRotation( m );
		transformGroup.setTransform( toWorld );
	}

	protected void updatePos()
	{
		Transform3D toWorld = new Transform3D();
		transformGroup.getTransform( toWorld );
		toWorld.setTranslation( position );
		transformGroup.setTransform( toWorld );
	}

	public void setVisible( boolean flag )
	{
		// Only records the flag; nothing in this class shows or hides scene nodes based on it.
		if( visible != flag )
		{
			visible = flag;
		}
	}
	
	public boolean isVisible()
	{
		return visible;
	}

	void setParent( Group3D group )
	{
		parent = group;
	}

	public Group3D getParent()
	{
		return parent;
	}

	public void setup()
	{
	}

	public void update()
	{
		// The first call runs init and sets the flag. Later calls do nothing at this level.
		if( !updateCalled )
		{
			init();
			updateCalled = true;
		}
	}

	private boolean updateCalled = false;

	public void init()
	{
	}

	protected void attachToSceneGraph( Group group )
	{
		// Java 3D lets a node have only one parent, so a shape's branch can be attached to one
		// group at a time.
		group.addChild( branchGroup );
	}
	
	protected void detachFromSceneGraph( Group group )
	{
		group.removeChild( branchGroup );
	}
}
