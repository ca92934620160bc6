/*
 * Keeps a list of model objects and aggregates one public field across all of them, read by
 * reflection through the Field found on the first element's class, so every element needs to be an
 * instance of that class. Each public aggregate funnels into calcAggregate with one of three
 * modes. The int variants round the result, the logical variants compare MIN or MAX against 0.5,
 * and average divides SUM by the size. An unknown or inaccessible field is reported through
 * Engine.error, and the aggregate then yields 0.0.
 */
package com.xj.anylogic;

import com.xj.statechart.StatechartBase;

import java.lang.reflect.Field;
import java.util.Vector;

/**
 * List of replicated objects with aggregate functions over their public fields
 */
public class ReplicatedObject extends Vector 
{
	/**
	 * Mode codes passed to calcAggregate and tested by its switch.
	 */
	private static final int AGGREGATE_MIN = 0;
	private static final int AGGREGATE_MAX = 1;
	private static final int AGGREGATE_SUM = 2;

	public double sum(String fieldName)
	{
		return calcAggregate(fieldName,AGGREGATE_SUM);
	}

	public double min(String fieldName)
	{
		return calcAggregate(fieldName,AGGREGATE_MIN);
	}

	public double max(String fieldName)
	{
		return calcAggregate(fieldName,AGGREGATE_MAX);
	}

	public double average(String fieldName)
	{
		// An empty list returns 0.0 here; calcAggregate would also give 0.0 for it, so no division
		// by zero happens.
		return size() > 0 ? calcAggregate(fieldName,AGGREGATE_SUM)/size() : 0.0;
	}

	public int sumInt(String fieldName)
	{
		double dValue = calcAggregate(fieldName,AGGREGATE_SUM); 
		return (int)Math.round(dValue);
	}

	public int minInt(String fieldName)
	{
		double dValue = calcAggregate(fieldName,AGGREGATE_MIN); 
		return (int)Math.round(dValue);
	}

	public int maxInt(String fieldName)
	{
		double dValue = calcAggregate(fieldName,AGGREGATE_MAX); 
		return (int)Math.round(dValue);
	}

	/**
	 * A boolean field reads as 1.0 or 0.0, so the minimum exceeds 0.5 only when every element is
	 * true; an empty list yields 0.0 and therefore false.
	 */
	public boolean logicalAND(String fieldName)
	{
		double dValue = calcAggregate(fieldName,AGGREGATE_MIN); 
		return dValue > 0.5;
	}

	/**
	 * The maximum exceeds 0.5 when at least one element is true (1.0); an empty list yields false.
	 */
	public boolean logicalOR(String fieldName)
	{
		double dValue = calcAggregate(fieldName,AGGREGATE_MAX); 
		return dValue > 0.5;
	}

	/**
	 * The name may have the form "field.state"; for a statechart field
	 * the sum then counts the objects whose statechart is in that state.
	 */
	private double calcAggregate(String fieldName, int aggregate)
	{
		// With no elements there is no class to inspect, so every aggregate of an empty list is
		// 0.0.
		int iElements = size();
		if (iElements < 1)
			return 0.0;

		Class clazz = get(0).getClass();
		try
		{
			String state = null;
			String varName = fieldName;
			int pos = fieldName.indexOf('.');
			// Only a dot after the first character splits the name; for example "sc.Idle" gives
			// varName "sc" and state "Idle", while ".Idle" is looked up whole.
			if(pos > 0)
			{
				state   = fieldName.substring(pos+1);
				varName = fieldName.substring(0,pos);
			}

			Field f = clazz.getField(varName);

			// Any non-boolean field is read with getDouble, which widens numeric primitives such
			// as int or long to double.
			boolean isDouble = f.getType() != boolean.class;
			double dResult;
			int nNodeID = -1;
			// The StatechartBase class is resolved once and cached in statechartBaseClass. The
			// node ID is looked up only on the first element's statechart and reused for every
			// element.
			if(state != null && (statechartBaseClass != null ? statechartBaseClass : 
								(statechartBaseClass = classForName("com.xj.statechart.StatechartBase"))).isAssignableFrom(f.getType()))
			{
				StatechartBase base = (StatechartBase)f.get(get(0));
				nNodeID = base.getNodeByName(state);
			}

			switch(aggregate)
			{
			case AGGREGATE_MIN:
				// Starting at positive infinity lets the first element's value always replace it.
				dResult = java.lang.Double.POSITIVE_INFINITY; 
				for(int i = 0; i < iElements; i++)
				{
					double dVal = isDouble ? f.getDouble(get(i)) :
											(f.getBoolean(get(i)) ? 1.0 : 0.0);
					dResult = Math.min(dResult,dVal);
				}
				break;
			case AGGREGATE_MAX:
				dResult = java.lang.Double.NEGATIVE_INFINITY; 
				for(int i = 0; i < iElements; i++)
				{
					double dVal = isDouble ? f.getDouble(get(i)) :
											(f.getBoolean(get(i)) ? 1.0 : 0.0);
					dResult = Math.max(dResult, dVal);
				}
				break;
			case AGGREGATE_SUM:
				dResult = 0.0; 
				// The state part of the name affects only SUM, which then counts elements whose
				// statechart has that node active; for example, 3 of 5 active gives 3.0.
				if(nNodeID >= 0)
				{
					for(int i = 0; i < iElements; i++)
					{
						StatechartBase base = (StatechartBase)f.get(get(i));
                        dResult += base.isStateActive(nNodeID) ? 1.0 : 0.0;
                    }
                }
                else
                {
                    for(int i = 0; i < iElements; i++)
                        dResult += isDouble ? f.getDouble(get(i)) : (f.getBoolean(get(i)) ? 1.0 : 0.0);
                }
				break;
			default:
				dResult = 0.0;
			}
			return dResult;
		}
		catch(NoSuchFieldException e)
		{
			// After reporting, control falls through to the final return of 0.0.
			Engine.error("Class " + clazz.getName() + " doesn't contain '" + fieldName + "' variable");
		}
		catch(IllegalAccessException x)
		{
			Engine.error("Unable to access variable '" + fieldName + "' in the class " + clazz.getName());
		}
		return 0.0;
	}

	/**
	 * Lazily filled cache for the StatechartBase Class used in calcAggregate.
	 */
	static Class statechartBaseClass;
	
	static Class classForName(String className)
	{	
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			// Turns the checked lookup failure into an Error, so callers need no throws clause.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
