/*
 * Renders a data set inside a getWidth() by getHeight() rectangle at (_x, _y), in one of four
 * modes chosen by setMode: a line plot over time, a pie chart or a stacked bar of histogram
 * intervals, or a strip of colored time bands. The data comes from the VariableRef's data set when
 * one is set, otherwise from the directly set DataSetBase. Plot and band modes paint incrementally
 * into a cached image five windows wide, adding only samples newer than lastDrawnX, then draw it
 * shifted and clipped so that the latest window shows. Pie and bar modes repaint from the
 * histogram counts on every call. setOwner must come before setSize or a changing setWindowSize,
 * since both call the owner.
 */
package com.xj.anylogic.animation;

import com.xj.anylogic.DataSetBase;
import com.xj.anylogic.Engine;
import com.xj.anylogic.HistogramBase;
import com.xj.anylogic.VariableRef;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class ChartIndicator extends ShapeIndicator
{
	/**
	 * Values accepted by setMode and dispatched in draw; any other value makes draw run preDraw
	 * and paint nothing more.
	 */
	public static final int MODE_PLOT = 0;
	public static final int MODE_PIE_CHART = 1;
	public static final int MODE_BAR_CHART = 2;
	public static final int MODE_GANTT = 3;
	
	public ChartIndicator()
	{
		// defaults
		setShowScale(true);
		setShowValue(true);
		setValueColor(Color.black);
    	setScaleColor(Color.black);
		setFont(new Font("Tahoma", Font.PLAIN, 10));
		setWidth(100);
    	setHeight(100);
	}
	
	public void setObservable(DataSetBase ds)
	{
		_dataset = ds;
	}

	/**
	 * vr is dereferenced at once, so it must not be null; from then on getDataSet prefers this
	 * variable's data set over one given to the other overload.
	 */
	public void setObservable(VariableRef vr)
	{
		_variable = vr;
		_variable.setAutoDataSet(true);
	}
	
	/**
	 * _owner must already be set through setOwner, or this throws NullPointerException; a new
	 * width changes calcPrecision, which is window divided by width.
	 */
	public void setSize(double width, double height)
	{
		super.setSize(width, height);
		_owner.recalcPrecision(); // width may affect precision
	}
	
	/**
	 * The owner is notified only when the window actually changes, so repeating the same value
	 * works even before setOwner; the else branch just stores the identical value.
	 */
	public void setWindowSize(double newWindow)
	{
		if(_window != newWindow)
		{
			_window = newWindow;
			_owner.recalcPrecision(); // window may affect precision
		}
		else
			_window = newWindow;
	}
	
	public void setMode(int mode)
	{
		_mode = mode;
	}
	
	public int getMode()
	{
		return _mode;
	}

	/**
	 * preDraw runs first in every mode, and then exactly one drawing routine runs for a known
	 * mode.
	 */
	public void draw(Graphics2D g)
	{
		preDraw(g);
		
		switch(_mode)
		{
			case MODE_PLOT:
				drawPlot(g);
			break;
			case MODE_PIE_CHART:
				drawPieChart(g);
			break;
			case MODE_BAR_CHART:
				drawBarChart(g);
			break;
			case MODE_GANTT:
				drawGantt(g);
			break;
		}
	}

	/**
	 * Used by the band mode to map a value onto the two bound colors, and by the plot mode to keep
	 * the y-range covering both bounds; equal bounds turn off the plot widening.
	 */
	public void setBounds(double bMin, double bMax)
	{
		_boundsMin = bMin;
		_boundsMax = bMax;
	}
	
	/**
	 * Colors for values at or below _boundsMin and at or above _boundsMax in the band mode when no
	 * histogram colors apply.
	 */
	public void setBoundsColors(Color cMin, Color cMax)
	{
		_colorMin = cMin;
		_colorMax = cMax;
	}
	
	/**
	 * Colors the time axis: each sample's value fills the span from its timestamp up to the next
	 * sample's timestamp, and the newest one fills up to Engine.getTime(), so bands grow while
	 * simulated time passes without new samples.
	 */
	private void drawGantt(Graphics2D g)
	{
		DataSetBase ds = getDataSet();
		double[] samples = ds != null ? ds.getSamples().getPoints() : null;
		
		// Samples are interleaved time/value pairs with the newest pair last, so at least one full
		// pair is needed.
		boolean hasData = samples != null && samples.length > 1;
		
		// init x-range if needed
		if(maxX == 0)
		{
			// initial calc
			maxX = minX + _stockMult * _window;
		}
		
		// time passes the current bounds
		if(Engine.getTime() > maxX)
		{
			// Slides the cached range forward, keeping its last window: with _window 100, minX 0
			// and maxX 500, a time of 501 gives minX 400 and maxX 900.
			minX += _window * (_stockMult - 1);
			maxX = minX + _stockMult * _window;
			
			// reset to start
			lastDrawnX = minX;
		}
		
		// create cached image buffer
		imageSizeX = (int) (getWidth() * _stockMult);
		imageSizeY = (int) getHeight();
		
		// The buffer is five windows wide and is rebuilt when the shape is resized; a new one is
		// cleared to the fill color or to full transparency.
		if(cachedImage == null || cachedImage.getWidth(null) != imageSizeX 
			|| cachedImage.getHeight(null) != imageSizeY)
		{
			cachedImage = new BufferedImage(imageSizeX, imageSizeY, BufferedImage.TYPE_INT_ARGB);

			// first time init
			Graphics2D ig = (Graphics2D) cachedImage.getGraphics();

			ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			if(_fillColor != null)
				ig.setBackground(_fillColor);
			else
				ig.setBackground(new Color(0, 0, 0, 0));

			ig.clearRect(0, 0, imageSizeX, imageSizeY);
			ig.dispose();

			// the new image is blank, so it is painted again from the start of its range
			lastDrawnX = minX;
		}
		
		// create graphics context on cached image
		Graphics2D ig = (Graphics2D) cachedImage.getGraphics();
		ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		HistogramBase hist = null;
		
		// interval colors come from the histogram of a directly set data set
		if(_dataset != null && _dataset.getHistogram().getIntervalCount() > 0)
			hist = _dataset.getHistogram();
				
		// The right end of the newest band is the current engine time, not the newest sample time.
		double nextTo = Engine.getTime();

		// draw samples backwards until the already drawn region is reached
		if(hasData)
		{
			// Walks from newest to oldest; a sample older than the painted region is clipped to
			// max(minX, lastDrawnX) and ends the walk. Example: lastDrawnX 50, samples at 40 and
			// 60, time 70 paints 60..70 with the newer value, then 50..60 with the older one, and
			// stops.
			for(int i = samples.length - 2; i >= 0; i -= 2)
			{
				double timeStamp = samples[i];
				double sampleVal = samples[i + 1];

				double from = timeStamp > minX && timeStamp > lastDrawnX ? timeStamp : 
					Math.max(minX, lastDrawnX);
				double till = nextTo;

				// One window spans getWidth() pixels, so the five-window image is five widths
				// wide.
				int x1 = (int) ((from - minX) / _window * getWidth());
				int x2 = (int) ((till - minX) / _window * getWidth());

				// A band thinner than a pixel is skipped without moving nextTo, so the next older
				// sample's band stretches over it.
				if(x1 != x2)
				{
					if(hist != null)
					{
						// Values outside every histogram interval are painted black.
						int interval = hist.getIntervalFromPoint(sampleVal);

						if(interval >= 0 && interval < hist.getIntervalCount())
							ig.setColor(hist.getIntervalColor(interval));
						else
							ig.setColor(Color.black);
					}
					else
					{
						// Example: bounds 0..10 and value 2.5 give 0.25; results are clamped into
						// 0..1 before lerpColor is given the two bound colors.
						float rel = (float) ((sampleVal - _boundsMin) / (_boundsMax - _boundsMin));
						ig.setColor(lerpColor(Math.min(1, Math.max(0, rel)), _colorMin, _colorMax));
					}

					ig.fillRect(x1, 0, x2 - x1, (int) getHeight());

					if(timeStamp > minX && timeStamp > lastDrawnX)
						nextTo = timeStamp;
					else
						break;
				}
			}
		}
		ig.dispose();
		
		// Marks everything up to now as painted, so the next call only adds the time that passed
		// since.
		lastDrawnX = Engine.getTime();
		
		// prepare target graphics
		g.setStroke(_stroke1);
		g.translate(_x, _y);
		flipGraphics(g);

		// draw cached image
		double windowShiftX = Math.max(0, lastDrawnX - _window - minX);
		// Converts the time between minX and the start of the visible window into pixels: minX
		// 400, lastDrawnX 550, window 100 shifts by half a width, putting time 450 at the left
		// edge; before one window has passed the shift is 0.
		windowShiftX = windowShiftX * getWidth() / _window;

		// clamp drawing region
		Shape oldClip = g.getClip();
		// The cached image is five widths wide, so it is clipped to the chart rectangle and the
		// old clip is restored afterwards.
		g.setClip(0, 0, (int) getWidth(), (int) getHeight());

		g.drawImage(cachedImage, (int) -windowShiftX, 0, null);
		g.setClip(oldClip);

		// grid lines & axis
		drawGanttGrid(g);

		if(_lineColor != null)
		{
			g.setColor(_lineColor);
			g.drawRect(0, 0, (int) getWidth(), (int) getHeight());
		}
		
		flipGraphics(g);
	}
	
	/**
	 * Draws time labels under the strip and short ticks at the top and bottom edges in the fill
	 * color, or white without one, for the window ending at lastDrawnX.
	 */
	private void drawGanttGrid(Graphics2D g)
	{
		if(!isShowScale())
			return;
		
		if(getFont() != null)
			g.setFont(getFont());

		// distance between X labels
		double distance = calcGridDist(minX, maxX, imageSizeX / 50);
		// A first spacing aims at one label per 50 image pixels; the text width of that spacing
		// plus 20 pixels of padding then sets how many labels really fit.
		int labelWidth = 20 + g.getFontMetrics().stringWidth(distance + "");
		int labelsCount = imageSizeX / labelWidth;

		// recompute distance so that the labels fit
		distance = calcGridDist(minX, maxX, labelsCount);

		double windowMin = Math.max(lastDrawnX - _window, 0);
		// Rounds to the nearest multiple of the spacing, which may fall before windowMin, so
		// labels outside the window are skipped below.
		double startFromX = Math.rint(windowMin / distance) * distance;

		for(double i = startFromX; i <= startFromX + _window; i += distance)
		{
			if(i < windowMin || i > windowMin + _window)
				continue;
			
			int x = (int) ((i - windowMin) / _window * getWidth());
			
			g.setColor(_fillColor != null ? _fillColor : Color.white);

			// shadows
			g.drawLine(x, 0, x, 3);
			g.drawLine(x, (int) getHeight() - 3, x, (int) getHeight());

			// numbers
			g.setColor(getScaleColor());
			String str = "" + (_truncDigits(i));

			// Each label is centered on its tick, 10 pixels beyond the chart height.
			g.drawString(str, x - (g.getFontMetrics().stringWidth(str) / 2), (float) (getHeight() + 10));
		}
	}
	
	/**
	 * A variable set through setObservable(VariableRef) wins over a directly set data set.
	 */
	private DataSetBase getDataSet()
	{
		if(_variable != null)
			return _variable.getDataSet();
		else
			return _dataset;
	}
	
	private double calcGridDist(double totalLeft, double totalRight, int numOfSteps)
	{
		// this returns smallest 1-2-5-division between labels
		// i.e. 0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1.0, 2.0 etc.

		if(numOfSteps < 3)
			numOfSteps = 3;

        double ln10 = Math.log(10);
        // Span per step the caller wants; the candidates below are tested against it.
        double needed = (totalRight - totalLeft) / numOfSteps; 

		// calc power of 10
		int howMuch = (int) (Math.log(totalRight - totalLeft) / ln10 + .5);
		double powerOf10 = Math.pow(10, howMuch - 1);

		// build array
		double[] steps =  {
			powerOf10 / 5., powerOf10 / 2., powerOf10, powerOf10 * 2., powerOf10 * 5.
			};

		// Fallback when even five times powerOf10 is below the wanted step. With span 500 and 10
		// steps, needed is 50 and the loop returns 50 instead.
		double ret = needed * 3.;
		
		for(int i = 0; i < steps.length; i++)
		{
			if(steps[i] >= needed)
			{
				ret = steps[i];
				break;
			}
		}

		return ret;
	}
	
	/**
	 * Plots value against sample time; the y-range follows the values of the last _window of
	 * sample time, and the cached image is repainted whole when that range changes enough.
	 */
	private void drawPlot(Graphics2D g)
	{
		DataSetBase ds = getDataSet();
		double[] samples = ds != null ? ds.getSamples().getPoints() : null;
		
		boolean hasData = samples != null && samples.length > 1;
		boolean needDrawAll = false;
		
		// init x-range if needed
		if(maxX == 0)
		{
			// initial calc
			maxX = minX + _stockMult * _window;
		}
		
		// Unlike the band mode, the shift is driven by the newest sample time, and the whole image
		// must be repainted after it.
		if(hasData)
		{
			// time passes the current bounds
			if(samples[samples.length - 2] > maxX)
			{
				minX += _window * (_stockMult - 1);
				maxX = minX + _stockMult * _window;

				// reset to start
				lastDrawnX = minX;
				needDrawAll = true;
			}
		}
		
		// init y-range from ds samples
		double prevMinY = minY;
		// The previous y-range decides below whether the pixels already in the cache still match
		// the scale.
		double prevMaxY = maxY;

		minY = Double.POSITIVE_INFINITY;
		maxY = Double.NEGATIVE_INFINITY;

		// loop from current backwards not older than _window
		if(hasData)
		{
			// This is the newest timestamp; only samples within one window before it feed the
			// y-range.
			double lastVal = samples[samples.length - 2];
			
			for(int i = samples.length - 2; i >= 0; i -= 2)
			{
				if(samples[i] < lastVal - _window)
					break;

				double val = samples[i + 1];

				if(val < minY)
					minY = val;
				if(val > maxY)
					maxY = val;
			}
			
			// corner case : y is constant
			if(minY == 0 && maxY == 0)
			{
				// A constant zero series gets the range 0..1, and any other constant c gets
				// c..1.1c, for example 5..5.5, so the later division by maxY - minY is not by
				// zero.
				maxY = 1;
			}
			else if(minY == maxY)
			{
				maxY = minY * 1.1;
			}
		}
		else
		{
			// Without data the range is 0..1.
			minY = 0;
			maxY = 1;
		}
		
		// redraw everything if the y-range grew or shrank significantly
		double prevDfy = prevMaxY - prevMinY;
		double newDfy = maxY - minY;

		// Repaints when values leave the old range or when the new span is under a quarter of the
		// old one, for example 0..100 shrinking to 10..30. The infinite starting values make the
		// first call always repaint.
		if(prevMinY > minY || prevMaxY < maxY || newDfy < prevDfy * 0.25)
		{
			// values don't fit the old scale or the new variation is small -> redraw whole
			if(hasData)
			{
				// A full repaint restarts the cached range one window before the newest sample,
				// never below 0.
				minX = Math.max(0, samples[samples.length - 2] - _window);
				maxX = minX + _stockMult * _window;
			}
			
			lastDrawnX = minX;
			needDrawAll = true;

			// Half the span is added beyond a bound the data crosses, then the range is widened to
			// include both bounds: bounds 0..10 and data 2..14 give a gap of 6 and the range
			// 0..20.
			double gap = (maxY - minY) * .5;

			if(_boundsMin != _boundsMax && minY < _boundsMin)
				minY -= gap;
			
			if(_boundsMin != _boundsMax && maxY > _boundsMax)
				maxY += gap;

			if(_boundsMin != _boundsMax)
			{
				minY = Math.min(_boundsMin, minY);
				maxY = Math.max(_boundsMax, maxY);
			}
		}
		else
		{
			// Keeps the old scale so new line segments match the pixels already cached.
			minY = prevMinY;
			maxY = prevMaxY;
		}

		// create cached image buffer
		imageSizeX = (int) (getWidth() * _stockMult);
		imageSizeY = (int) getHeight();
		
		// A new or resized buffer has no content, so it forces a full repaint from minX.
		if(cachedImage == null || cachedImage.getWidth(null) != imageSizeX 
			|| cachedImage.getHeight(null) != imageSizeY)
		{
			cachedImage = new BufferedImage(imageSizeX, imageSizeY, BufferedImage.TYPE_INT_ARGB);

			// first time init
			needDrawAll = true;
			lastDrawnX = minX;
		}
		
		// create graphics context on cached image
		Graphics2D ig = (Graphics2D) cachedImage.getGraphics();
		ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		if(needDrawAll)
		{
			// The grid is painted into the cache, so it scrolls with the data; this is also where
			// gridBaseY, gridDistY, gridBaseX and gridDistX get their values for the labels drawn
			// later.
			if(_fillColor != null)
				ig.setBackground(_fillColor);
			else
				ig.setBackground(new Color(0, 0, 0, 1));

			ig.clearRect(0, 0, imageSizeX, imageSizeY);
			
			// grid lines & axis
			if(isShowScale())
				drawPlotGrid(ig);
		}
		
		// draw samples in correct clip coords range
		double drawX1 = imageSizeX, drawY1 = 0;
		
		if(hasData)
		{
			ig.setColor(getValueColor());
			ig.setStroke(_stroke);

			boolean colExit = false;

			// Walks newest to oldest; the first sample older than minX or lastDrawnX is still
			// connected, joining the new segments to the already painted line, and then the walk
			// stops.
			for(int i = samples.length - 2; i >= 0 && !colExit; i -= 2)
			{
				double timeStamp = samples[i];
				double sampleVal = samples[i + 1];

				if(timeStamp < minX || timeStamp < lastDrawnX)
					colExit = true;

				// maxY maps to the top row of the image and minY to its bottom row.
				double x = imageSizeX * (timeStamp - minX) / (maxX - minX);
				double y = imageSizeY * (maxY - sampleVal) / (maxY - minY);

				// no line for the newest sample
				if(i < samples.length - 2)
					ig.drawLine((int) drawX1, (int) drawY1, (int) x, (int) y);

				drawX1 = x;
				drawY1 = y;
			}

			// update last drawn time
			lastDrawnX = samples[samples.length - 2];
		}
		ig.dispose();

		// prepare target graphics
		g.setStroke(_stroke1);
		g.translate(_x, _y);
		flipGraphics(g);

		// draw cached image
		double windowShiftX = Math.max(0, lastDrawnX - _window - minX);
		// Same shift as the band mode, but measured from the newest sample time.
		windowShiftX = windowShiftX * getWidth() / _window;

		// clamp drawing region
		Shape oldClip = g.getClip();
		g.setClip(0, 0, (int) getWidth(), (int) getHeight());

		g.drawImage(cachedImage, (int) -windowShiftX, 0, null);
		g.setClip(oldClip);
		
		// axis labels
		if(isShowScale() && getScaleColor() != null)
		{
			if(getFont() != null)
				g.setFont(getFont());

			g.setColor(getScaleColor());

			// Half the font height, used to center each y label on its grid line.
			int height = g.getFontMetrics().getHeight() / 2;

			// Labels start at gridBaseY in steps of gridDistY, skip values below minY, stop above
			// maxY, and are right-aligned 3 pixels left of the chart.
			for(int i = 0; i < 1000; i++)
			{
				double point = gridBaseY + i * gridDistY;

				// continue to reach region of values
				if(point < this.minY)
					continue;

				// interrupt when reach end of values
				if(point > this.maxY)
					break;

				drawY1 = imageSizeY * (this.maxY - point) / (this.maxY - this.minY);

				String str = "" + _truncDigits(point);

				g.drawString(str, -3 - g.getFontMetrics().stringWidth(str), (float) (drawY1 + height - 2));
			}

            if(isShowScale() && getScaleColor() != null)
				{
                int ttlHeight = g.getFontMetrics().getHeight();
                double windowMin = Math.max(lastDrawnX - _window, 0);

                // axis labels
                for(int i = 0; i < 100; i++)
                {
                    // Only points inside the visible window get a label; positions are computed in
                    // image pixels, so windowShiftX is subtracted to land them under the matching
                    // grid line.
                    double point = gridBaseX + i * gridDistX;
                    if(point < windowMin)
                        continue;
                    if(point > windowMin + _window)
                        break;

					drawX1 = imageSizeX * (point - minX) / (maxX - minX);

					String str = "" + _truncDigits(point);

					g.drawString(str, (float) (drawX1 - windowShiftX - (g.getFontMetrics().stringWidth(str) / 2)), 
						(float) (ttlHeight + getHeight() - 1));
                }
            }
		}
		
		// border
		g.setColor(_lineColor);
		g.drawRect(0, 0, (int) getWidth(), (int) getHeight());

		flipGraphics(g);
	}

	/** rounds to 9 decimal digits to hide floating point noise like 1.5250000001 */
	private double _truncDigits(double in)
	{
		// Math.rint rounds halves to even, so ties such as 0.5e-9 go to the even neighbour.
		return Math.rint(in * 1000000000.) / 1000000000.;
	}
	
	/**
	 * Grid color is the background made brighter when its red, green and blue sum below 384,
	 * otherwise darker: white, also used without a fill color, sums to 765 and gets darker.
	 */
	private void drawPlotGrid(Graphics2D g)
	{
		Color nearestClr = _fillColor != null ? _fillColor : Color.white;
		Color gridClr = nearestClr.getRed() + nearestClr.getBlue() + nearestClr.getGreen()
			< 384 ? nearestClr.brighter() : nearestClr.darker();
		
		if(getFont() != null)
			g.setFont(getFont());

		g.setStroke(_stroke1);
		
		// horizontal grid
		gridDistY = calcGridDist(minY, maxY, imageSizeY / 12);
		// IEEEremainder rounds to the nearest multiple, so the base can sit above or below minY:
		// minY 7 with step 5 gives 5, minY 8 gives 10.
		gridBaseY = minY - Math.IEEEremainder(minY, gridDistY);

		for(int i = 0; i <= 1000; i++)
		{
			double point = gridBaseY + i * gridDistY;
			
			// interrupt when reach end of values
			if(point > this.maxY)
				break;
			
			if(point <= this.minY)
				continue;
			
			// Lines at or below minY are skipped, so the bottom edge never gets a grid line.
			double drawY1 = imageSizeY - imageSizeY * (point - this.minY) / (this.maxY - this.minY);
			
			g.setColor(gridClr);
			g.drawLine(0, (int) drawY1, imageSizeX, (int) drawY1);
		}
		
		// vertical grid
		gridDistX = calcGridDist(minX, maxX, imageSizeX / 50);
		gridBaseX = minX - Math.IEEEremainder(minX, gridDistX);
		
		// measure string width
		String reprString = gridBaseX + gridDistX + "";
		int labelWidth = 20 + g.getFontMetrics().stringWidth(reprString);
		int labelsCount = imageSizeX / labelWidth;
		
		// recompute distance so that the labels fit
		gridDistX = calcGridDist(minX, maxX, labelsCount);
		gridBaseX = minX - Math.IEEEremainder(minX, gridDistX);
		
		// grid lines
		for(int i = 0; i <= 100; i++)
		{
			double point = gridBaseX + i * gridDistX;
			
			// interrupt when reach end of values
			if(point > this.maxX)
				break;
			
			if(point <= this.minX)
				continue;
			
			double drawX1 = imageSizeX * (point - minX) / (maxX - minX);
			
			g.setColor(gridClr);
			g.drawLine((int) drawX1, 0, (int) drawX1, imageSizeY);
		}
	}
	
	/**
	 * Each histogram interval becomes a slice sized by its share of the total; returns early with
	 * no data set, no histogram, no intervals or a total of zero or less.
	 */
	private void drawPieChart(Graphics2D g)
	{
		DataSetBase ds = getDataSet();
		
		if(ds == null)
			return;
		
		HistogramBase hs = ds.getHistogram();
		
		if(hs == null)
			return;
		
		int intCount = hs.getIntervalCount();
		double[] entries = new double[intCount];
		double total = 0;
		
		for(int i = 0; i < intCount; i++)
		{
			entries[i] = hs.getDataFromInterval(i);
			total += entries[i];
		}

		// nothing to draw
		if(intCount == 0 || total <= 0)
			return;
		
		// text font
		if(getFont() != null)
			g.setFont(getFont());
		
		FontMetrics fm = g.getFontMetrics();
		
		// disc center
		double cx = _x + getWidth() / 2;
		double cy = _y + getHeight() / 2;
		
		// Centers the first slice on angle 0: counts 1, 1 and 2 give slices -45..45, 45..135 and
		// 135..315 degrees.
		double angle1 = -entries[0] * 180 / total;
		
		for(int i = 0; i < entries.length; i++)
		{
			double angle2 = angle1 + entries[i] * 360 / total;
			
			// create piece shape
			Arc2D.Double piece = new Arc2D.Double(_x, _y, getWidth(), getHeight(), (float) angle1, 
				(float) (angle2 - angle1), Arc2D.PIE);
			
			// preset color
			Color clr = hs.getIntervalColor(i);
			
			g.setColor(clr);
			g.fill(piece);
			
			g.setColor(clr.darker());
			g.draw(piece);
			
			if(isShowValue())
			{
				// text on piece
				double mid = (angle1 + angle2) * Math.PI / 360;
				
				// The slice midpoint angle in radians places the label 6 pixels outside the
				// ellipse; sine is negated because screen y grows downward.
				int lx = (int) ((getWidth() / 2 + 6) * 
					Math.cos(mid) + cx);
				int ly = (int) ((getHeight() / 2 + 6) * 
					-Math.sin(mid) + cy);
			
				// Share of the total in percent, text produced by formatDouble.
				String display = formatDouble(entries[i] * 100 / total) + "%";
			
				double angleDeg = mid * (180 / Math.PI);
			
				// Labels on the left side are right-aligned, those on the right start at the
				// point, and those near the top or bottom are centered and pushed 2 pixels away
				// from the disc.
				if(angleDeg > 120 && angleDeg < 240)
					lx -= fm.stringWidth(display);
				else if(angleDeg < 60 || angleDeg > 300)
					// right side - no shift needed
					;
				else if(angleDeg < 180 && angleDeg > 0)
				{
					lx -= fm.stringWidth(display) / 2;
					ly -= 2;
				}
				else
				{
					lx -= fm.stringWidth(display) / 2;
					ly += 2;
				}
			
				g.drawString(display, lx, ly + 4);
			}

			angle1 = angle2;
		}
	}
	
	/**
	 * Stacks the intervals as one column, each segment's height its share of the total, starting
	 * at _y; the same early returns as the pie chart apply.
	 */
	private void drawBarChart(Graphics2D g)
	{
		DataSetBase ds = getDataSet();
		
		if(ds == null)
			return;
		
		HistogramBase hs = ds.getHistogram();
		
		if(hs == null)
			return;
		
		int intCount = hs.getIntervalCount();
		
		double total = 0;
		
		for(int i = 0; i < intCount; i++)
			total += hs.getDataFromInterval(i);
		
		// nothing to draw
		if(intCount == 0 || total <= 0)
			return;
		
		double prevY = 0, lastY = -20;
		
		// text font
		if(getFont() != null)
			g.setFont(getFont());
		
		for(int i = 0; i < intCount; i++)
		{
			// y axis
			
			double val = hs.getDataFromInterval(i);
			// Example: height 100 and counts 1 and 3 give segments of 25 and 75 pixels.
			double len = val / total * getHeight();
			
			// create piece shape
			Rectangle2D.Double piece = new Rectangle2D.Double(_x, _y + prevY, getWidth(), len);
			
			// preset color
			Color clr = hs.getIntervalColor(i);
			
			g.setColor(clr);
			g.fill(piece);
			
			g.setColor(clr.darker());
			g.draw(piece);
			
			if(isShowValue())
			{
				// text on the right side of a rect
				double lby = prevY + len / 2;
			
				// The first label sits near the segment top and the last near its bottom, so they
				// stay inside the column.
				if(i == intCount - 1)
					lby = prevY + len - 3;
				else if(i == 0)
					lby = prevY + 4;
				
				// Each label is kept at least 9 pixels below the previous one; lastY starts at -20
				// so the first label is never pushed.
				if(lby <= lastY + 9)
					lby = lastY + 9;
			
				lastY = lby;
			
				g.drawString(formatDouble(val), (float) (_x + getWidth() + 5),
					(float) (_y + lastY + 4));
			}
			
			prevY += len;
		}
	}

	/**
	 * Time units per pixel of the visible window: window 100 on a width of 200 gives 0.5.
	 */
	double calcPrecision()
	{
		return _window / getWidth();
	}
	
	/**
	 * Must be called before setSize, and before setWindowSize changes the window, since both
	 * notify this owner.
	 */
	void setOwner(Group g)
	{
		_owner = g;
	}
	
	/**
	 * Backing image shared by the plot and band modes; recreated whenever its size no longer
	 * matches.
	 */
	private Image cachedImage = null;
	/**
	 * Newest time already painted into cachedImage; each draw adds only what is newer.
	 */
	private double lastDrawnX = Double.NEGATIVE_INFINITY;
	private int imageSizeX = 0, imageSizeY = 0;

	/**
	 * minX..maxX is the time range the cache covers, five windows long, with maxX 0 meaning not
	 * yet set; the infinite y values force a full repaint on the first plot.
	 */
	private double minX = 0, maxX = 0, minY = Double.POSITIVE_INFINITY, 
		maxY = Double.NEGATIVE_INFINITY;
	/**
	 * Grid start and spacing from the last full plot repaint, reused for axis labels on every
	 * frame.
	 */
	private double gridBaseX = 0, gridBaseY = 0;
	private double gridDistX = 0, gridDistY = 0;

	private static BasicStroke _stroke1 = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	
	/**
	 * The cache spans this many windows, so the range slides only after four windows have passed.
	 */
	private static final int _stockMult = 5; // how much window size to cache
	
	private Group _owner = null;
	
	private DataSetBase _dataset = null;
	private VariableRef _variable = null;
	private double _window = 100.0;
	private int _mode = MODE_PLOT;
	
	/**
	 * Defaults map 0 to white and 10 to red in the band mode.
	 */
	private double _boundsMin = 0, _boundsMax = 10;
	private Color _colorMin = Color.white, _colorMax = Color.red;
}
