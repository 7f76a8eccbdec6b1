/*
 * Holds one lane line decoded from six consecutive native result values; the two flags count as
 * true only when their value is exactly 1.
 */
package com.fenrino.adas;

public class ADASLane {
	public static int member = 6;
	public int start_x = 0;
	public int start_y = 0;
	public int end_x   = 0;
	public int end_y   = 0;
	public boolean isFull = false;
	public boolean warning = false;
	public int side =0;
	protected void setResult(double[] array, int begin) {
		start_x = (int) array[begin];
		start_y = (int) array[begin + 1];
		end_x   = (int) array[begin + 2];
		end_y   = (int) array[begin + 3];
		isFull = (array[begin + 4]==1)?true:false;
		warning = (array[begin + 5]==1)?true:false;
	}
	
	
}
