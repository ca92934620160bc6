package com.xj.anylogic.animation;

import com.sun.j3d.utils.image.TextureLoader;

import java.awt.Component;
import java.awt.Image;

/**
 * TextureLoader that uses a shared AWT component as image observer.
 */
public class Animation3DTextureLoader extends TextureLoader{
	
	//image observer shared by all texture loaders
	private static Component observer = null;
	
	//define image observer for all texture loaders
	static void setObserver(Component component)
	{
		// Static, so one component serves every loader; calling this again replaces it for loaders
		// made afterwards.
		observer = component;
	}
	
	//returns whether the image observer has been set
	public static boolean isReady()
	{
		return observer != null;
	}
	
	//constructors
	
    public Animation3DTextureLoader(Image image) 
    {
		// If the observer has not been set yet, a null observer is passed on.
		super(image, observer);
    }	
    
    public Animation3DTextureLoader(String fileName) 
    {
		super(fileName, observer);
    }

}
