package com.xj.anylogic.animation;

import javax.media.j3d.Appearance;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TransparencyAttributes;

/**
 * Base class for 3D shapes, which drawing may be expressed via ImageComponent (texture).
 *
 */
public abstract class Shape3DTextureDrawing extends Shape3DBase
{
  /**
   * Constructor. Sets some important appearance attributes:
   * 1. No face culling.
   * 2. Transparency attributes.
   * 3. Disables lighting for drawn image.
   */
  public Shape3DTextureDrawing()
  {
    // Configure transparency attributes
    TransparencyAttributes transpAttrib = new TransparencyAttributes();

    // Transparency comes from the texture's alpha; the base transparency is zero, so clear pixels
    // in the image show through.
    transpAttrib.setTransparencyMode(TransparencyAttributes.BLENDED);
    transpAttrib.setTransparency(0.0f);
    
    Material material = new Material();
    
    // Lighting is off so the image shows in its own colours no matter what light hits it.
    material.setLightingEnable(false);
    
    // Lets visibility be changed while the shape is live.
    m_renderingAttributes.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
    // No culling, so the quad can be seen from behind as well.
    m_polygonAttrib.setCullFace(PolygonAttributes.CULL_NONE);

    m_appearance.setPolygonAttributes(m_polygonAttrib);
    m_appearance.setTransparencyAttributes(transpAttrib);
    m_appearance.setRenderingAttributes(m_renderingAttributes);
    m_appearance.setMaterial(material);
    // Lets the texture be replaced after the appearance is live, as updateDrawing does.
    m_appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);

    // Maps the image corners to the quad vertices in order, with the image top at vertex 1, whose
    // y equals the height.
    float textureCoordinates[] = 
      new float[] {0.0f, 1.0f,
                   0.0f, 0.0f,
                   1.0f, 0.0f,
                   1.0f, 1.0f};

    m_geometry = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
    m_geometry.setTextureCoordinates(0, 0, textureCoordinates);
    // Lets the corner coordinates be rewritten when the image size changes.
    m_geometry.setCapability(QuadArray.ALLOW_COORDINATE_WRITE);

    addToShapeBranch(new Shape3D(m_geometry, m_appearance));
  }

  /**
   * Hide or show this shape
   * @param isVisible - true for showing, false for hiding
   */
  public void setVisible(boolean isVisible)
  {
    if (isVisible != isVisible())
    {
      // Visibility is applied to the rendering attributes as well as the base flag, so the quad
      // really stops rendering.
      m_renderingAttributes.setVisible(isVisible);
      super.setVisible(isVisible);
    }
  }

  /**
   * needs be called when the image is changed
   */
  protected void updateDrawing()
  {
    Texture2D     texture = null;
    ImageComponent image = prepareDrawing();
    
    // With no image the texture is set to null and the quad keeps its old size.
    if (image != null)
    {
      // create texture which will use image
      texture = setupTexture(image);
    
      // change shape dimensions according to image size
      updateGeometry(image.getWidth(), image.getHeight());
    }

    // set texture (which now uses image) as texture for the shape
    m_appearance.setTexture(texture);
  }
  
  protected void updateGeometry(int width, int height)
  {
    float coords[] =
      new float[] {0, 0, 0.0f, 
                   0, height, 0.0f, 
                   width, height, 0.0f, 
                   width, 0, 0.0f};


    m_geometry.setCoordinates(0, coords); 
  }
  
  protected Texture2D setupTexture(ImageComponent image)
  {
    Texture2D texture = new Texture2D(Texture2D.BASE_LEVEL, 
                                      Texture2D.RGBA, 
                                      image.getWidth(), 
                                      image.getHeight());

    texture.setMinFilter(Texture2D.BASE_LEVEL_LINEAR);
    texture.setMagFilter(Texture2D.BASE_LEVEL_LINEAR);
    texture.setImage(0, image);
    texture.setEnable(true);
    
    texture.setCapability(Texture2D.ALLOW_IMAGE_WRITE);
    texture.setCapability(Texture2D.ALLOW_SIZE_READ);
    texture.setCapability(Texture2D.ALLOW_ENABLE_READ);
    texture.setCapability(Texture2D.ALLOW_BOUNDARY_MODE_READ);
    texture.setCapability(Texture2D.ALLOW_FILTER_READ);
    texture.setCapability(Texture2D.ALLOW_BOUNDARY_COLOR_READ);
    texture.setCapability(Texture2D.ALLOW_ANISOTROPIC_FILTER_READ);
    texture.setCapability(Texture2D.ALLOW_FILTER4_READ);
    
    return texture;
  }
  
  protected abstract ImageComponent prepareDrawing();

  /** Used for rendering */
  private Appearance          m_appearance = new Appearance();
  /** Geometry used by this shape */
  private QuadArray                m_geometry = null;
  /** Specifies rendering attributes */
  private RenderingAttributes m_renderingAttributes = new RenderingAttributes();
  /** Specifies polygon attributes */
  private PolygonAttributes   m_polygonAttrib = new PolygonAttributes();
}
