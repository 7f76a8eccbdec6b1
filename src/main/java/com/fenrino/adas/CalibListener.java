/*
 * Callbacks that ADASInterface fires when calibration starts and succeeds.
 */
package com.fenrino.adas;

public interface CalibListener { 
    public void onCalibStart();  		//标定开始 
	public void onCalibSuccess(); 	//标定成功 
}
