package com.xj.anylogic;

import Jama.Matrix;
import com.xj.jnumeric.approx.LSQP;

import java.lang.reflect.Array;

/**
	LookupTable class provides interpolation capabilities.
	<code>double</code> data are interpolate as real functions. <code>Object<code> data are
	interpolated as functions on a discrete set of <code>Object</code>s (arguments are searched for equality).
 */
public class LookupTable
{
	/**
		Constructs LookupTable for <code>double</code> values.
		@param name lookup table name
		@param interpolationType <i>STEPPED</i>, <i>LINEAR</i>, <i>SPLINE</i>, or <i>DISCRETE</i>
		@param outOfRangeType an action determining what to do when argument is out of range
		@param defaultValue default value when argument is out of range and <i>outOfRangeType = USE_CUSTOM</i>
		@param arguments ordered array of arguments at which known values are provided
		@param values array of known values
		@see check definitions of CONSTANTS
	*/
	public LookupTable (String name, int interpolationType, int outOfRangeType, double defaultValue, Object arguments, Object values)
	{
		this(name, interpolationType, outOfRangeType, new Double(defaultValue), arguments, values);
	}

	/**
		Constructs LookupTable for any objects, but is faster for <code>double</code> values.
		@param name lookup table name
		@param interpolationType <i>STEPPED</i>, <i>LINEAR</i>, <i>SPLINE, <code>Function</code></i>, or <i>DISCRETE</i>
		@param outOfRangeType an action determining what to do when argument is out of range
		@param defaultValue default value when argument is out of range and <i>outOfRangeType = USE_CUSTOM</i>
		@param arguments ordered array of arguments at which known values are provided
		@param values array of known values
		@see check definitions of CONSTANTS
	*/
	public LookupTable (String name, int interpolationType, int outOfRangeType, Object defaultValue, Object arguments, Object values)
	{
		this.name = name;

		try {
			this.interpolationType = interpolationType;
			this.outOfRangeType = outOfRangeType;

			// Primitive arguments are copied into xa, object arguments are kept as given; exactly
			// one of the two is non-null.
			if (arguments.getClass().getComponentType().isPrimitive())
			{
			    // store arguments as doubles
			    this.xa = new double[Array.getLength(arguments)];
			    for (int i=0; i<xa.length; i++)
			        xa[i] = Array.getDouble(arguments, i);
			}
			else
			    this.arguments = arguments;

			// A primitive values array needs defaultValue to be a Double, or the cast throws and
			// is reported below.
			if (values.getClass().getComponentType().isPrimitive())
			{
			    // store values as doubles
			    this.defaultValue = ((Double)defaultValue).doubleValue();

			    this.ya = new double[Array.getLength(values)];
			    for (int i = 0; i < ya.length; i++)
			        ya[i] = Array.getDouble(values, i);
			}
			else
			{
			    this.defaultValueObject = defaultValue;
			    this.values = values;
			}

			// Length mismatch is checked only after both arrays are stored, so the fields stay
			// partly set.
			if (Array.getLength(arguments) != Array.getLength(values))
			    throw new RuntimeException("Arguments and values arrays have different sizes in lookup table");

			// prepare interpolant, if needed
			if (xa != null && ya != null && interpolationType == SPLINE)
			    prepareSpline();
		}
		catch (Throwable e)
		{
			Engine.setError("Exception during initialization of lookup table: " + e);
			Engine.traceException(e);
		}
	}

	/**
		Constructs unnamed LookupTable for <code>double</code> values.
		@param interpolationType <i>STEPPED</i>, <i>LINEAR</i>, <i>SPLINE, <code>Function</code></i>, or <i>DISCRETE</i>
		@param outOfRangeType an action determining what to do when argument is out of range
		@param defaultValue default value when argument is out of range and <i>outOfRangeType = USE_CUSTOM</i>
		@param arguments ordered array of arguments at which known values are provided
		@param values array of known values
		@see check definitions of CONSTANTS
	*/
	public LookupTable (int interpolationType, int outOfRangeType, double defaultValue, Object arguments, Object values)
	{
		this("unnamed", interpolationType, outOfRangeType, defaultValue, arguments, values);
	}

	/**
		Constructs unnamed LookupTable for any objects, but is faster for <code>double</code> values.
		@param interpolationType <i>STEPPED</i>, <i>LINEAR</i>, <i>SPLINE, <code>Function</code></i>, or <i>DISCRETE</i>
		@param outOfRangeType an action determining what to do when argument is out of range
		@param defaultValue default value when argument is out of range and <i>outOfRangeType = USE_CUSTOM</i>
		@param arguments ordered array of arguments at which known values are provided
		@param values array of known values
		@see check definitions of CONSTANTS
	*/
	public LookupTable (int interpolationType, int outOfRangeType, Object defaultValue, Object arguments, Object values)
	{
		this("unnamed", interpolationType, outOfRangeType, defaultValue, arguments, values);
	}

	/**
		Returns lookup table name
	*/
	public String getName ()
	{
		return name;
	}

	/**
		Returns interpolated/extrapolated value at <i>argument</i>
		Only use this method for <code>double</code> values
	*/
	public double getDouble (double argument)
	{
		// Range is recomputed on every call, which is O(n); the other lookups also need xa sorted
		// ascending.
		double max = xa[0];
		double min = xa[0];
		for (int i = 0; i < xa.length; i++)
		{
		    if (xa[i] > max)  max = xa[i];
		    if (xa[i] < min)  min = xa[i];
		}

		// EXTRAPOLATE falls to default here, so LINEAR and SPLINE extend the end segment, while
		// DISCRETE handles EXTRAPOLATE itself.
		if (argument < min || max < argument)
		switch (outOfRangeType)
		{
		    case RAISE_ERROR:
		        // The call always throws, so falling through to USE_CUSTOM never happens.
		        raiseArgumentOutOfRangeError(argument);

		    case USE_CUSTOM:
		        return defaultValue;

		    case USE_NEAREST:
		        // The side is chosen by comparing with the first stored argument, so this treats
		        // xa as sorted ascending.
		        return (argument < xa[0] ? ya[0] : ya[xa.length-1]);

			case REPEAT:
				{
					// Period is the span from first to last argument; a zero or negative span
					// yields 0 instead of dividing by it.
					double range = xa[xa.length-1] - xa[0];
					if( range <= 0)
						return 0;
					if( argument < xa[0] )
						argument += range*(int)(1 + (xa[0]-argument)/range);
					if( argument >= xa[xa.length-1])
						argument -= range*(int)(1 + (argument-xa[xa.length-1])/range);
					// Clamps rounding drift, then falls through to default and on to interpolation
					// with the wrapped argument.
					argument = Func.limit(xa[0], argument, xa[xa.length-1]);
				}
		    default:
		        break;
		}

		switch (interpolationType)
		{
		    case SPLINE:
		        return interpolateSpline(argument);

		    case APPROXIMATE:
		        // Builds the fit lazily, once, on first use after construction or after the order
		        // changes.
		        prepareApproximation();
		        return approximation.get(argument);

		    case LINEAR:
		        return interpolateLinear(argument);

		    case STEPPED:
		        return interpolateStepped(argument);

		    case DISCRETE:
		        return interpolateDiscrete(argument);
		}
		// Reached only for an interpolation type with no case above.
		return defaultValue;
	}

	/**
		Returns interpolated/extrapolated value for <i>argument</i>
		Only use this method for <i>arbitrary Objects</i>
	*/
	public double getDouble (Object argument)
	{
		int index = findIndex(argument);
		if (index < 0)
		{
		    switch (outOfRangeType)
		    {
		        case USE_CUSTOM:
		            return defaultValue;
		        default:
		            raiseArgumentNotFoundError(String.valueOf(argument));
		            break;
		    }
		}
		// The raise call always throws, so index is non-negative here. For USE_CUSTOM the default
		// is read from the double field.
		return ya[index];
	}

	/**
		Returns interpolated/extrapolated value for <i>argument</i>
		Only use this method for <code>double</code> values
	*/
	public double lookup(double argument)
	{
        return getDouble(argument);
	}

	/**
		Returns interpolated/extrapolated value for <i>argument</i>
		Only use this method for <code>double</code> values
	*/
	public Matrix lookup(Matrix argument)
	{
        double[][] a = argument.getArray();
        int m = argument.getRowDimension();
        int n = argument.getColumnDimension();
		double [][]r = new double[m][n];
        for( int i=0;i<m;i++)
            for( int j=0;j<n;j++)
                r[i][j] = lookup(a[i][j]);
        return new Matrix(r, m, n);
	}

	/**
		Returns interpolated/extrapolated value for <i>argument</i>
		Only use this method for <code>double</code> values
	*/
	public HyperArray lookup(HyperArray argument)
	{
        double[] a = argument.getArray();
		double [] r = new double[a.length];
        for( int i=0;i<r.length;i++)
		{
			r[i] = lookup(a[i]);
		}
        return new HyperArray(argument.getDimensions(), r);
	}

	/**
		Returns interpolated/extrapolated value for <i>argument</i>
		Arbitrary Objects always follow DISCRETE finterpolation logic
	*/
	public Object getObject (double argument)
	{
		double max = xa[0];
		double min = xa[0];
		for (int i = 0; i < xa.length; i++)
		{
		    if (xa[i] > max) max = xa[i];
		    if (xa[i] < min) min = xa[i];
		}

		if (argument < min || max < argument)
		{
		    switch (outOfRangeType)
		    {
		        case RAISE_ERROR:
		            raiseArgumentOutOfRangeError(argument);

		        case USE_CUSTOM:
		            return defaultValueObject;

		        case USE_NEAREST:
		            return (argument < xa[0] ? Array.get(values, 0) : Array.get(values, xa.length-1));

		        default:
		            break;
		    }
		}

		// object values work only for stepped and discrete interpolation
		switch (interpolationType)
		{
		    case STEPPED:
		        return Array.get(values, argument < xa[xa.length-1] ? findIndex(argument) : xa.length-1);

		    case DISCRETE:
		    	int index = findIndexDiscrete(argument);
		    	if (index == -1)
		    		index = findIndex(argument);
		    	// With findIndex as fallback, index is the bracket start, so an equality test here
		    	// decides an exact match.
		    	if (argument == xa[index])
		    	{
		    		return Array.get(values, index);
		    	}
		    	else
		    	{
			        switch (outOfRangeType)
			        {
			            case RAISE_ERROR:
				            // The call always throws, so falling through never happens.
				            raiseArgumentNotFoundError(String.valueOf(argument));

			            case USE_CUSTOM:
			        		return defaultValueObject;

			            case USE_NEAREST:
			                // Nearest of the two bracketing points; on a tie the upper one wins.
			                return (argument - xa[index] < xa[index+1]-argument ? Array.get(values, index) : Array.get(values, index + 1));

			            default:
			                raiseArgumentNotFoundError(String.valueOf(argument));
			                return null;
			        }
		    	}

		    default:
	            break;
		}
        // Reached for LINEAR, SPLINE and APPROXIMATE, which object values do not support.
        raiseArgumentNotFoundError(String.valueOf(argument));
        return null;
	}

	/**
		Returns interpolated/extrapolated value for <i>argument</i>
		Arbitrary Objects always follow DISCRETE finterpolation logic
	*/
	public Object getObject (Object argument)
	{
		int index = findIndex(argument);
		if (index < 0)
		{
		    switch (outOfRangeType)
		    {
		        case USE_CUSTOM:
		            return defaultValueObject;
		        default:
		            raiseArgumentNotFoundError(String.valueOf(argument));
		            break;
		    }
		}
		return Array.get(values, index);
	}

	private void raiseArgumentOutOfRangeError (double argument)
	{
	    throw new IllegalArgumentException("Argument is out of range in lookup table. " +
	        "Lookup table: " + getName() + ", " +
	        "Range: " + xa[0] + " .. " + xa[xa.length-1] + ", " +
	        "Argument: " + argument);
	}

	private void raiseArgumentNotFoundError (String argument)
	{
	    throw new IllegalArgumentException("Argument not found in lookup table. " +
	        "Lookup table: " + getName() + ", " +
	        "Argument: " + argument);
	}

	private double interpolateStepped (double argument)
	{
	    // At or beyond the last argument, the last value is used; otherwise the value at the start
	    // of the bracket.
	    if (argument < xa[xa.length-1])
	        return ya[findIndex(argument)];
	    else
	        return ya[ya.length-1];
	}

	private double interpolateLinear (double argument)
	{
	    int index = findIndex(argument);
	    // Binary search never returns the last index, so index+1 is valid. For x 0,10 and y 2,6,
	    // argument 5 gives 2 + 4*5/10 = 4.
	    return ya[index] + (ya[index+1] - ya[index]) * (argument - xa[index]) / (xa[index+1] - xa[index]);
	}

	private double interpolateDiscrete (double argument)
	{
    	int index = findIndexDiscrete(argument);
    	if (index == -1)
    		index = findIndex(argument);
    	if (argument != xa[index])
    	{
	        switch (outOfRangeType)
	        {
	            case RAISE_ERROR:
	            case EXTRAPOLATE:
		            // The call always throws.
		            raiseArgumentNotFoundError(String.valueOf(argument));

	            case USE_CUSTOM:
	        		return defaultValue;

	            case USE_NEAREST:
	                // The nearer neighbour wins, and the upper one wins a tie. For points 0 and
	                // 10, argument 4 takes the value at 0.
	                return (argument - xa[index] < xa[index+1]-argument ? ya[index] : ya[index + 1]);

	            default:
	                break;
	        }
    	}
    	return ya[index];
	}

	private double []y2a;

	private void prepareSpline()
	{
		int n = xa.length;
		double[] x = xa;
		double[] y = ya;

		double[] u = new double[n];
		this.y2a = new double[n];

		double sig, p, qn, un;

		// The lower boundary condition is set to natural
		u[0] = y2a[0] = 0;
		// Forward sweep of the tridiagonal solve; needs strictly increasing arguments, or a zero
		// denominator appears.
		for( int i=1;i<n-1;i++){
			sig = ( x[i] - x[i-1] ) / ( x[i+1] - x[i-1] );
			p = sig * y2a[i-1] + 2;
			y2a[i] = (sig-1) / p;
			u[i] =  ( ( y[i+1] - y[i] ) / (x[i+1] - x[i]) +
				(y[i-1] - y[i]) / (x[i] - x[i-1]) );
			u[i] = (6 * u[i] / (x[i+1] - x[i-1]) - sig * u[i-1]) / p;
		}
		// the upper boundary condition is set to natural
		qn = un = 0;
		// With qn = un = 0 this gives 0.
		y2a[n-1] = ( qn * u[n-2] + un ) / ( qn * y2a[n-2] + 1 );
		// Back substitution turns y2a into the second derivatives at each knot.
		for( int k=n-2;k>=0;k--)
			y2a[k] = y2a[k] * y2a[k+1] + u[k];
	}

	private double interpolateSpline(double argument)
	{
		int klo = findIndex(argument);
		int khi = klo + 1;

		double h, b, a;
		h = xa[khi] - xa[klo];
		a = (xa[khi] - argument) / h;
		b = (argument - xa[klo]) / h;
		// Standard cubic spline form: the linear blend of the two values plus a curvature
		// correction scaled by h²/6.
		return a * ya[klo] + b * ya[khi] + ( (a*a*a - a) * y2a[klo] +
			(b*b*b - b) * y2a[khi] ) * (h*h) / 6;
	}

	private int findIndex (Object argument)
	{
		for (int i = 0; i < Array.getLength(arguments); i++)
		{
		    // Stored elements are compared by equals(), so a null element throws
		    // NullPointerException.
		    if (Array.get(arguments, i).equals(argument))
		        return i;
		}
		return -1;
	}

	/**
	 * Returns jl such that xa[jl] <= argument < xa[jl+1] for ascending xa. It returns 0 below the
	 * range and n-2 at or above the top. It needs at least 2 points for callers that use jl+1.
	 */
	private int findIndex (double argument)
	{
		int jl = 0;
		int ju = xa.length-1;
		while (ju-jl > 1)
		{
			// Shift halves the sum without producing a negative value.
			int jm = (ju+jl) >> 1;
			if ((xa[jm] > argument))
			    ju = jm;
			else
			    jl = jm;
		}
		return jl;
	}

	/**
	 * Returns the index of an exact match, or -1 when no stored argument equals the given one.
	 */
	private int findIndexDiscrete (double argument)
	{
		if (xa.length < 1)
			return -1;
		int jl = 0;
		int ju = xa.length-1;
		if( xa[jl] == argument)
			return jl;
		if( xa[ju] == argument)
			return ju;
		while (ju-jl > 1)
		{
			int jm = (ju+jl) >> 1;
			if( xa[jm] == argument)
				return jm;
			if ((xa[jm] > argument))
			    ju = jm;
			else
			    jl = jm;
		}
		return -1;
	}

	/**
		Returns arguments array (only for LookupTable created for <code>double</code> values)
	*/
	public double [] getArguments()
	{
		return xa;
	}

	/**
		Returns arguments array (only for LookupTable created for <code>Object</code>)
	*/
	public Object [] getObjectArguments()
	{
		return (Object []) arguments;
	}

	/**
		Returns values array (only for LookupTable created for <code>double</code> values)
	*/
	public double [] getValues()
	{
		return ya;
	}

	/**
		Returns values array (only for LookupTable created for <code>Object</code>)
	*/
	public Object [] getObjectValues()
	{
		return (Object []) values;
	}

	/**
		Returns the number of pairs in the lookup table.
	*/
	public int size ()
	{
		return xa != null ? xa.length : (arguments != null ? Array.getLength(arguments) : 0);
	}

	public int getInterpolationType ()
	{
		return interpolationType;
	}

	/**
		Sets the order of LSQP approximation (default is 1 - linear).
	*/
    public void setApproximationOrder(int approxOrder)
    {
        // Drops the cached fit so the next lookup refits with the new order.
        this.approxOrder = approxOrder;
        approximation = null;
    }

	/**
		Returns the order of LSQP approximation (default 1 means linear).
	*/
    public int getApproximationOrder()
    {
        return approxOrder;
    }

    private void prepareApproximation()
    {
        if (approximation == null)
        {
            // Fits a polynomial of degree approxOrder to the points by least squares.
            approximation = new LSQP(approxOrder, xa, ya);
            approximation.solve(approxOrder);
        }
    }

	private String name;
	private int interpolationType;
	private int outOfRangeType;
	private double defaultValue;
	private Object defaultValueObject;

	private double [] xa, ya;
	private Object arguments, values;

	private LSQP approximation;
	private int approxOrder = 1;

	/**
     * Value defining interpolation type to be Stepped.
     * Lookup operations for this interpolation type return
     * the value at the greatest argument smaller than the requested argument.
     */
	public static final int STEPPED = 0;

	/**
     * Value defining interpolation type to be Linear.
     * Lookup operations for this interpolation type return
     * the corresponding interpolated value.
     */
	public static final int LINEAR = 1;

	/**
     * Value defining interpolation type to be Spline.
     * Lookup operations for this interpolation type return
     * the corresponding interpolated value using cubic splines.
     */
	public static final int SPLINE = 2;

	/**
     * Value defining interpolation type to be Discrete.
     * Lookup operations for this interpolation type return
     * the corresponding value at the provided argument.
     */
	public static final int DISCRETE = 3;

	/**
     * Value defining interpolation type to be Approximate.
     * Lookup operations for this interpolation type return
     * the corresponding interpolated value using least-squares polynomial approximation.
     */
	public static final int APPROXIMATE = 4;

	/**
     * Value defining out-of-range type to be Raise error.
     * When assigned, an exception will be thrown will be thrown for out of range lookups (stopping the simulation).
     */
	public static final int RAISE_ERROR = 0;

	/**
     * Value defining out-of-range type to be Use default value.
     * When assigned, the the default value will be used for out of range lookup.
     */
	public static final int USE_CUSTOM = 1;

	/**
     * Value defining out-of-range type to be Use nearest.
     * When assigned, the value at the argument closest to the requested would be used.
     */
	public static final int USE_NEAREST = 2;

	/**
     * Value defining out-of-range type to be Extrapolate.
     * When assigned, the value at the closes interval will be extrapolated.
     */
	public static final int EXTRAPOLATE = 3;

	/**
     * Value defining out-of-range type to be Repeat.
     * When assigned, the values every new window period will be periodic replications of the original range of arguments and values.
     */
	public static final int REPEAT = 4;
}
