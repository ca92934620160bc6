package com.xj.anylogic.animation;

/**
 * Thrown when no suitable graphics configuration for 3D animation is available.
 */
class Animation3DInitException extends RuntimeException
{
	//fields

	private final Animation3DPanel panel;
	
	//init
	
	Animation3DInitException(Animation3DPanel panel)
	{
		// The panel is kept with the exception; the message itself does not depend on it.
		this.panel = panel;
	}
	
	//aux

	public String toString()
	{
		return "Failed to initialize 3D animation. Please contact technical support at www.vendor.example";
	}	
}
