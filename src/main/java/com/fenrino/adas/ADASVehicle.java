package com.fenrino.adas;

public class ADASVehicle {
	/**
	 * Nine doubles per record: x, y, width, height, distance in metres, then the inHostLane,
	 * warning, FVM and FVC flags. A flag is true only when its value is exactly 1.
	 */
	public static int member = 9;
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public double distance = 0;
	public boolean inHostLane = false;
	public boolean warning = false;
	public boolean FVM = false;
	public boolean FVC = false;
	protected void setResult(double[] array, int begin) {
		x        = (int) array[begin];
		y        = (int) array[begin + 1];
		width    = (int) array[begin + 2];
		height   = (int) array[begin + 3];
		distance = array[begin + 4];
		inHostLane = (array[begin + 5]==1)?true:false;
		warning    = (array[begin + 6]==1)?true:false;
		FVM        = (array[begin + 7]==1)?true:false;
		FVC        = (array[begin + 8]==1)?true:false;
	}
}
