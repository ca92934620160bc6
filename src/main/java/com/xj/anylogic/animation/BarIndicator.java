/*
 * Draws a rectangular level gauge: filled box, a bar covering the fraction of the range the value
 * reaches, outline, the value under the box and an optional tick scale. The bar grows up from the
 * bottom, or right from the left when horizontal is set, which also moves the scale above the box.
 */
package com.xj.anylogic.animation;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class BarIndicator extends ShapeIndicator
{
	public BarIndicator() {
		super();
		this.setMinValue(0d);
		this.setMaxValue(1d);
		this.setShowScale(true);
		this.setShowValue(true);
		this.setValueColor(Color.red);
		this.setScaleColor(null);
		this.setFont(new Font("Tahoma", Font.PLAIN, 10));
	}
	
	public void draw(Graphics2D g)
	{
		this.preDraw(g);
		g.translate(_x, _y);
		this.flipGraphics(g);
		
		//fill
		if (_fillColor != null) {
			g.setColor(this._fillColor);						
			g.fillRect(0, 0, (int)this.getWidth(), (int)this.getHeight());
		}
		
		//value
		if (this.getValueColor() != null) {
			g.setColor(this.getValueColor());
			// A zero range gives 0 instead of dividing by zero. Vertical example: height 100 and
			// fraction 0.25 fill from y=75 with height 26, the extra pixel reaching the bottom
			// edge.
			double valueDpos = (this.getMaxValue() - this.getMinValue() != 0) ? (this.getValue() - this.getMinValue())/(this.getMaxValue()-this.getMinValue()) : 0; 
			if (valueDpos > 1) valueDpos = 1;
			if (valueDpos < 0) valueDpos = 0;
			if (!horizontal) {
				g.fillRect(0, (int)(this.getHeight()*(1d-valueDpos)), (int)(this.getWidth()), (int)(this.getHeight()*valueDpos + 1));								
			} else {
				g.fillRect(0, 0, (int)(this.getWidth()*valueDpos), (int)this.getHeight());
			}
		}
		
		//outline
		if (this._lineColor != null) {
			g.setColor(this._lineColor);						 
			if (this._lineWidth != 1d) {
				// The stroked outline is built once and reused while _shape stays set.
				if (this._shape == null) this._shape = this._stroke.createStrokedShape(new Rectangle2D.Double(0, 0, this.getWidth(), this.getHeight()));
				g.fill(this._shape);
			} else {
				g.drawRect(0, 0, (int)this.getWidth(), (int)this.getHeight());
			}
		}
		
		//text
		if (this.isShowValue() || this.isShowScale()) {
			if (this.getFont() != null) g.setFont(this.getFont());
			float fontSize = g.getFont().getSize2D();

			if (this.isShowValue() && this.getValueColor() != null) {
				String txt = ArcIndicator.doubleToString(this.getValue(), 5);
				AffineTransform textTransform = g.getTransform();
				g.setColor(this.getValueColor());
				g.translate(0, (float)(this.getHeight()+         fontSize+5));
				g.drawString(txt, 0, 0);
				g.setTransform(textTransform);
			}

			if (this.isShowScale() && this.getScaleColor() != null) {
				g.setColor(this.getScaleColor());
				if (!horizontal) {
					float fontHeight = fontSize;
					float translateX = (float)(this.getWidth()+8d);
					float translateY = +fontHeight;
					g.translate(translateX,translateY);
					float height = (float)this.getHeight();
					// One segment per font height plus 8 px, at least 1: height 100 with font 10
					// gives 5. Labels run from max at the top to min at the bottom.
					int segments = Math.max(1, (int)(height/(fontHeight+8)));
					for(int i=0; i<=segments; i++){
						double m = ((double)i)/segments;								
						// Subtracting the translation puts ticks on the bar's right edge while
						// text stays in the shifted space.
						int x1 = (int)(this.getWidth() - translateX);
						int y1 = (int)(m*this.getHeight() - translateY);
						g.drawLine(x1+3, y1, x1, y1);
						String txt = ArcIndicator.doubleToString(m*(this.getMinValue() - this.getMaxValue()) + this.getMaxValue(), 2);
						g.drawString(txt, 0, (float)(m*height - fontHeight/2 - 1));
					}
				} else {
					// Shifted up 30 px so ticks end at the bar's top edge and labels sit 5 px
					// above it, centred on each tick.
					int delta = 30;
					g.translate(0,-delta);
					FontMetrics fm = g.getFontMetrics();
					// About one tick per 50 px: width 200 gives 5 segments, 40 px apart.
					int segments = (int)(this.getWidth()/50d)+1;
					for(int i=0; i<=segments; i++){
						double m = ((double)i)/segments;
						int x1 = (int)(m*this.getWidth());
						g.drawLine(x1, delta-3, x1, delta);
						String txt = ArcIndicator.doubleToString(m*(this.getMaxValue() - this.getMinValue()) + this.getMinValue(), 2);
						g.drawString(txt, (float)(x1 - fm.stringWidth(txt)/2), (float)(delta-5));
					}
				}
			}
		}
		this.flipGraphics(g);
	}
	
	public void setHorizontal(boolean _horizontal)
	{
		this.horizontal = _horizontal;
	}

	public boolean isHorizontal()
	{
		return this.horizontal;
	}
	
	private boolean horizontal = false;

}
