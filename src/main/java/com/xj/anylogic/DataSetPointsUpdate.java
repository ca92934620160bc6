package com.xj.anylogic;

/**
 * "Update" class for data sets.
 * Holds newly added points and the total point count.
 */

public class DataSetPointsUpdate
{
	/**
	 * This is the array passed in, stored without copying.
	 */
	public double[] newPoints;
	public int totalPointCount;
	
	public DataSetPointsUpdate(double[] newPoints, int totalPointCount)
	{
		this.newPoints = newPoints;
		this.totalPointCount = totalPointCount;
	}
}
