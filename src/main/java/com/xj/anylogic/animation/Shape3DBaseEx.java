/*
 * Builds one Java 3D Appearance per shape. The constructor wires transparency, rendering,
 * coloring, polygon and material attribute objects into it and grants the capabilities that later
 * setters need to change them once the shape is in a live scene graph. Each setter writes straight
 * into the matching attribute object. The colour is kept in one field, and updateColor sends it
 * either to the material (lighting on) or to the coloring attributes (lighting off), so toggling
 * lighting pushes it again. Subclasses attach the shared appearance to their geometry through
 * getAppearance.
 */
package com.xj.anylogic.animation;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

public abstract class Shape3DBaseEx extends Shape3DBase {
    /**
     * Draw shape in the line mode.
     */
    public static int POLYGON_LINE   = PolygonAttributes.POLYGON_LINE;
    /**
     * Draw shape in the point mode.
     */
    public static int POLYGON_POINT  = PolygonAttributes.POLYGON_POINT;
    /**
     * Fill shape in the polygon mode.
     */
    public static int POLYGON_FILL   = PolygonAttributes.POLYGON_FILL;

    /**
     * Render polygons whichever way they face; pass this or the two cull constants below to
     * setCullFace.
     */
    public static int POLYGON_CULL_NONE  = PolygonAttributes.CULL_NONE;
    /**
     * Do not render polygons facing towards the viewer.
     */
    public static int POLYGON_CULL_FRONT = PolygonAttributes.CULL_FRONT;
    /**
     * Do not render polygons facing away from the viewer.
     */
    public static int POLYGON_CULL_BACK  = PolygonAttributes.CULL_BACK;


    /**
     * Shape's color.
     */
    private Color3f                 color = null;
    /**
     * Shape's coloring attributes.
     */
    private ColoringAttributes      coloringAttributes = new ColoringAttributes();
    /**
     * Shape's rendering attributes.
     */
    private RenderingAttributes     renderingAttributes = new RenderingAttributes();
    /**
     * Shape's material.
     */
    private Material                material = new Material();
    /**
     * Lighting flag.
     */
    private boolean                 enableLighting = true;
    /**
     * Shape's appearance.
     */
    private Appearance              appearance = new Appearance();
    /**
     * Shape's polygon attributes.
     */
    private PolygonAttributes       polygonAttributes = new PolygonAttributes();
    /**
     * Shape's tranparency attributes.
     */
    private TransparencyAttributes  transparencyAttributes = new TransparencyAttributes();

    /**
     * Create a new shape
     */
    public Shape3DBaseEx() {
        super();

        // Runs right after the superclass constructor, so a subclass constructor that calls
        // getAppearance already gets a fully wired appearance.
        initShapeAppearance();
    }

    /**
     * Initialize shape appearance
     */
    private final void initShapeAppearance() {
        // Each attribute object is attached once; the setters below change these same instances,
        // so the appearance never has to be set again.
        appearance.setTransparencyAttributes(transparencyAttributes);
        appearance.setRenderingAttributes(renderingAttributes);
        appearance.setColoringAttributes(coloringAttributes);
        appearance.setPolygonAttributes(polygonAttributes);
        appearance.setMaterial(material);

        // Java 3D requires capabilities before an object goes live or is compiled; without them
        // the matching getters and setters below throw once the shape is in a live scene.
        transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_MODE_READ);
        transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
        transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
        transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);

        // Visibility write is the only rendering capability, since setVisible is the only code
        // that changes these attributes.
        renderingAttributes.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);

        // Colour write matches the single coloringAttributes.setColor call in updateColor.
        coloringAttributes.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);

        polygonAttributes.setCapability(PolygonAttributes.ALLOW_MODE_READ);
        polygonAttributes.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
        polygonAttributes.setCapability(PolygonAttributes.ALLOW_CULL_FACE_READ);
        polygonAttributes.setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);

        // Component read and write cover the lighting flag, shininess, colour target and the four
        // material colours used by updateColor.
        material.setCapability(Material.ALLOW_COMPONENT_READ);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
    }

    /**
     * Return J3D shape appearance.
     */
    public Appearance getAppearance() {
        return appearance;
    }

    /**
     * Set shape's visibility.
     *
     * @param vis visibility boolean value
     */
    public void setVisible(boolean vis) {
        // An unchanged value does no scene-graph write; the rendering attributes hide the drawn
        // geometry while the base class keeps the flag.
        if (vis != isVisible()) {
            renderingAttributes.setVisible(vis);
            super.setVisible(vis);
        }
    }

    // -- Transparency properties --

    public void setTransparency(float transparency) {
        // In mode NONE the transparency value is not applied, so the first call switches to
        // FASTEST; the mode is never switched back, even when 0 is set later.
        if (transparencyAttributes.getTransparencyMode() == TransparencyAttributes.NONE) {
            transparencyAttributes.setTransparencyMode(TransparencyAttributes.FASTEST);
        }
        transparencyAttributes.setTransparency(transparency);
    }
    public float getTransparency() {
        // Reads the stored value whatever the mode is, so before any setTransparency it returns
        // the attribute default.
        return transparencyAttributes.getTransparency();
    }

    // -- Polygon properties --

    public void setPolygonMode(int mode) {
        // Expects POLYGON_LINE, POLYGON_POINT or POLYGON_FILL; the value is passed through without
        // a check here.
        polygonAttributes.setPolygonMode(mode);
    }
    public int getPolygonMode() {
        return polygonAttributes.getPolygonMode();
    }
    /**
     * Expects one of the POLYGON_CULL constants, passed through unchanged.
     */
    public void setCullFace(int face) {
        polygonAttributes.setCullFace(face);
    }
    public int getCullFace() {
        return polygonAttributes.getCullFace();
    }

    // -- Coloring properties --

    protected void updateLightingEnabled() {
        // The colour goes to the material or to the coloring attributes depending on this flag, so
        // it is pushed again after every toggle, once one has been set.
        material.setLightingEnable(enableLighting);
        // Before the first setColor the field is null and nothing is pushed, so the material and
        // coloring attributes keep their own default colours.
        if (color != null)
            updateColor();
    }
    public boolean isLightingEnabled() {
        return enableLighting;
    }
    public void setLightingEnabled(boolean b) {
        // The field starts as true, so only a real change calls updateLightingEnabled.
        if (enableLighting != b) {
            enableLighting = b;
            updateLightingEnabled();
        }
    }

    public void setShininess(float shininess) {
        material.setShininess(shininess);
    }
    public float getShininess() {
        return material.getShininess();
    }

    /**
     * Update shape color.
     */
    protected void updateColor() {
        // With lighting on, the material decides the visible colour, so the colour goes to
        // whichever component getColorTarget names: with the default DIFFUSE target only the
        // diffuse colour changes, and with AMBIENT_AND_DIFFUSE both change.
        if (isLightingEnabled()) {
            switch (material.getColorTarget()) {
                case Material.AMBIENT:
                    material.setAmbientColor(color);
                    break;
                case Material.EMISSIVE:
                    material.setEmissiveColor(color);
                    break;
                case Material.DIFFUSE:
                    material.setDiffuseColor(color);
                    break;
                case Material.SPECULAR:
                    material.setSpecularColor(color);
                    break;
                case Material.AMBIENT_AND_DIFFUSE:
                    material.setAmbientColor(color);
                    material.setDiffuseColor(color);
                    break;
                // Any other target leaves the material colours as they are.
                default:
            }
        }
        else {
            // With lighting off the material is left untouched, so its earlier colour is still
            // there if lighting is turned back on; updateLightingEnabled then pushes the current
            // colour again.
            coloringAttributes.setColor(color);
        }
    }

    /**
     * Get default shape color (white).
     *
     * @return white color
     */
    public Color3f getDefaultColor() {
        // A new object on each call, because setColor stores the reference it is given.
        return new Color3f(1.0f, 1.0f, 1.0f);
    }

    public void setColor(javax.vecmath.Color3f c) {
        // A null argument falls back to getDefaultColor, so the field is never null after any
        // setColor call; subclasses may override the default.
        if (c == null) {
            setColor(getDefaultColor());
            return;
        }
        // Color3f.equals compares components, so an equal colour in a new object does no update;
        // the argument is stored as given, and later changes made to it by the caller are not
        // pushed until setColor runs again.
        if ((color == null) || (!c.equals(color))) {
            color = c;
            updateColor();
        }
    }
    public void setColor(java.awt.Color c) {
        // Converts the AWT colour into float components; null passes through so the default path
        // in the other overload applies.
        setColor((c == null) ? null : new javax.vecmath.Color3f(c));
    }

    public java.awt.Color getAWTColor() {
        // Builds an AWT Color from the stored float components; null until the first setColor.
        return (color == null) ? null : color.get();
    }

    public javax.vecmath.Color3f get3DColor() {
        // Returns the stored object itself, not a copy.
        return color;
    }
}
