/*
 * Draws a dial gauge as the upper slice of a circle whose size follows the indicator's width and
 * height. setSize turns the box into a radius and sweep angle. draw uses them to paint the fill, a
 * needle for the value, the outline, the value text under the chord and optional tick labels.
 * doubleToString rounds numbers for display and is also used by BarIndicator.
 */
package com.xj.anylogic.animation;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;

public class ArcIndicator extends ShapeIndicator
{
	/**
	 * Range 0 to 1 and a red needle; ticks stay hidden because the scale color is null even though
	 * showScale is true.
	 */
	public ArcIndicator() {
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

		// The circle's top touches y=0: its centre is half the width across and one radius down.
		double cx = getWidth()/2d;
		double cy = this.radius;
		int x = (int)(cx - this.radius);
		int y = (int)(cy - this.radius);
		int w = (int)(2d*this.radius);
		int h = w;
		// End angles sit symmetric about straight up, which is -90 degrees in y-down screen space;
		// both ends share ys, so the chord is horizontal.
		double a1 = (-90-this.arcAngle/2)*Math.PI/180d;
		double a2 = (-90+this.arcAngle/2)*Math.PI/180d;
		int xs = (int)(cx + this.radius*Math.cos(a1));
		int ys = (int)(cy + this.radius*Math.sin(a1));
		int xe = (int)(cx + this.radius*Math.cos(a2));
		int ye = ys;
		Shape dashClip = g.getClip(); // backup dash clip
		// Clips to the circle above the chord, so the fill and needle stop there; the old clip is
		// restored before the outline.
		g.setClip(x, y, w, ys-y); // restrict draw area to dash's rect
		
		//fill
		if (_fillColor != null) {
			g.setColor(this._fillColor);						
			// For sweeps over 180 degrees the wedge leaves out the triangle between the centre and
			// the chord ends, which fillPolygon adds; the clip trims anything below the chord.
			g.fillArc(x, y, w, h, 90-this.arcAngle/2, this.arcAngle);
			g.fillPolygon(
				new int[] { xs, (int)cx, xe+1 },
				new int[] { ys, (int)cy-1 , ye },
				3);
		}

		//value
		if (this.getValueColor() != null) {
			// Fraction of the range, clamped so out-of-range values pin the needle to an end;
			// range 0 to 1 with value 0.5 gives 0.5, an angle of -90 degrees, straight up.
			double valueDpos = (this.getValue() - this.getMinValue())/(this.getMaxValue()-this.getMinValue());
			if (valueDpos > 1) valueDpos = 1;
			if (valueDpos < 0) valueDpos = 0;
			double valueA = Math.toRadians(-90-this.arcAngle/2 + valueDpos*this.arcAngle);
			g.setColor(this.getValueColor());
			double valueLineWidth = 3d;

			// The needle starts 3 px behind the centre and ends 3 px inside the rim.
			double vxs = cx+(-valueLineWidth)*Math.cos(valueA);
			double vys = cy+(-valueLineWidth)*Math.sin(valueA);
			double vxe = cx+(this.radius-valueLineWidth)*Math.cos(valueA);
			double vye = cy+(this.radius-valueLineWidth)*Math.sin(valueA);
			if (this._lineWidth != 1d) {
				g.fill(this._stroke.createStrokedShape(new Line2D.Double(vxs, vys, vxe, vye)));
			} else {
				g.drawLine((int)(vxs), (int)(vys), (int)(vxe), (int)(vye)); 
			}
		}
		
		g.setClip(dashClip); // restore dash clip

		//outline
		if (this._lineColor != null) {
			g.setColor(this._lineColor);						 
			if (this._lineWidth != 1d) {
				g.fill(this._stroke.createStrokedShape(new Arc2D.Double(x,y,w,h,90-this.arcAngle/2,this.arcAngle,Arc2D.CHORD)));
			} else {
				g.drawArc(x, y, w, h, 90-this.arcAngle/2,this.arcAngle);
			    g.drawLine(xs, ys, xe, ye); 
			}
		}
		
		//text
		if (this.isShowScale() || this.isShowValue()) {
			if (this.getFont() != null) g.setFont(this.getFont());
			g.setColor(this._lineColor);
		}
		float fontSize = this.getFont().getSize2D();
		int textX, textY;
		if (this.isShowValue() && this.getValueColor() != null) {
			String txt = ArcIndicator.doubleToString(this.getValue(), 3);
			int txtWidth = g.getFontMetrics().stringWidth(txt);
			AffineTransform textTransform = g.getTransform();
			g.translate((float)cx-txtWidth/2, ys + fontSize+5);
			g.setColor(this.getValueColor());
			g.drawString(txt, 0, 0);
			g.setTransform(textTransform);
		}

		if (this.isShowScale() && this.getScaleColor() != null) {
			// About one tick per four font heights of arc length, made even and at least 2 so one
			// tick sits at the top. Radius 50, sweep 180 and font 10 give 157/40, so 3, raised to
			// 4: ticks every 45 degrees.
			int segments = (int)(this.radius*Math.toRadians(this.arcAngle)/(fontSize*4));
			if ((segments & 1) == 1) segments++;
			if (segments < 2) segments = 2;
			g.translate(0,cy - this.radius);
			for(int i=0; i<=segments; i++){
				double m = ((double)i)/segments;								
				double a = Math.toRadians((m - 0.5d)*this.arcAngle);
				textX = (int)(cx + (this.radius + fontSize + 2d)*Math.sin(a));
				textY = (int)(cy - (this.radius + fontSize + 2d)*Math.cos(a) + fontSize/2d - 1);
				String txt = ArcIndicator.doubleToString(m*(this.getMaxValue() - this.getMinValue()) + this.getMinValue(), 3);
				int txtWidth = g.getFontMetrics().stringWidth(txt);
				// Labels near the top or bottom are centred, left-side labels end at their tick
				// and right-side labels start at it.
				if (Math.abs(a) < 0.2d){												
					textX = textX - txtWidth/2;
				}else if (Math.abs(a) > 3d) {
					textX = textX - txtWidth/2;
				}else if (a < 0) {
					textX = textX - txtWidth+5;
				}else{
					textX = textX-5;
				}
				int xs1 = (int)(cx + this.radius*Math.sin(a));
				int ys1 = (int)(this.radius - this.radius*Math.cos(a));
				int xe1 = (int)(cx + (this.radius+3)*Math.sin(a));
				int ye1 = (int)(this.radius - (this.radius+3)*Math.cos(a));
				g.setColor(this.getScaleColor());								
				g.drawLine(xs1, ys1, xe1, ye1);
				g.drawString(txt, textX, (int)(textY - cy + this.radius));
			}
		}
		this.flipGraphics(g);
	}

	/**
	 * Rounds half up to the given number of decimals: 1.23456 with 3 gives floor(1234.56+0.5)/1000
	 * = 1.235. String.valueOf drops trailing zeros.
	 */
	static String doubleToString(double val, int digits)
	{
		double m = Math.pow(10,digits);
		return String.valueOf(Math.floor(val*m + 0.5)/m);
	}
	
	/**
	 * A height at least the width gives a full circle of radius w/2. Below w/2 the arc spans a
	 * chord w wide and h high, radius w*w/(8h)+h/2: w=100, h=20 gives 72.5 and 87 degrees.
	 * Otherwise radius is w/2 and the sweep is 180 plus twice asin(h/r-1): h=75 gives 240.
	 */
	public void setSize(double _w, double _h)
	{
		super.setSize(_w, _h);
		
		// full circle unless the height is less than the width
		int arc_angle = 360;
		double arc_radius = _w/2d;

		if (_h < _w) {
			if (_h < arc_radius) {
				arc_radius = _w*_w/(8*_h) + _h/2;
				arc_angle = (int)(2d*Math.toDegrees(Math.asin((_w/2d)/arc_radius)));
			}else {
				arc_angle = (int)(180 + 2d*Math.toDegrees(Math.asin(_h/arc_radius - 1)));
			}
		}

		// A full circle also ends up at 300 degrees.
		if (arc_angle > 300) arc_angle = 300;

		this.setGeometry(arc_radius, arc_angle);
	}
	
	private void setGeometry(double _radius, int _angle)
	{
        this.radius = _radius;
        this.arcAngle = _angle;
	}
	
	private int arcAngle = 360;
	private double radius = 1; 
}
