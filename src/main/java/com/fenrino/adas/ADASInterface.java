/*
 * Runs a native driver-assistance library on camera frames and turns its results into lane and
 * vehicle lists, warning sounds and drawings. The constructor restores any saved calibration and
 * initialises the native side; each process call then runs detection, rebuilds lanes and vehicles,
 * and plays warnings through wb. Calibration and vehicle detection run in AsyncTasks on copied
 * frames, with Calibrating and VehicleFlag keeping each copy untouched while in use, and a
 * finished calibration is saved for the next construction.
 */
package com.fenrino.adas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.fenrino.adas.WarningBehavior.WarningBehavior;
import com.fenrino.adas.WarningBehavior.WarningBehaviorFactory;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ADASInterface extends SmartADAS {
	private static final String TAG = "ADASInterface";

	/**
	 * The counter is reset to -1 and then incremented, so the check passes on the 9th call to
	 * process and every 9th call after, e.g. calls 9, 18 and 27.
	 */
	private static final int DetectFrequence = 8;

	private boolean IfLoadSound = false;// 是否成功加载声音标志位
	private boolean FVM = false;
	private boolean FVC = false;

	
	private int ReCalibration = 0;
	/**
	 * Cached native state, refreshed at the start of each process call; any negative value makes
	 * process start a calibration.
	 */
	private int CalibrationState = -1;
	/**
	 * 1 while a CalibrationThread runs, so no second task overwrites mCalibration while the native
	 * side reads it.
	 */
	private int Calibrating = 0;
	
	/**
	 * 0 until the current calibration has been written to preferences, which keeps process from
	 * saving it on every frame.
	 */
	private int setParam = 0;


	private Mat mCalibration;
	private Mat VehicleMat;
	
	private Mat ByteMat;

	private int EnableSound = 0;
	private int EnableDebug = 0;
	private int Speed = 0;

	private SharedPreferences SP;
	private SharedPreferences SPConfig;
	private Context mContext;

	/**
	 * 1 while a GetVehicle task runs; it keeps VehicleMat from being overwritten mid-detection.
	 */
	private int VehicleFlag = 0;

	private int FramesCounter = 0;

	private int imgWidth, imgHeight;

	private int DetectMode = 0;

	static {
		System.loadLibrary("opencv_java");
		System.loadLibrary("ADAS_PROC");
	}

	private static native String getLocalAddr();
	
	private static native void initial(Context context, String license);

	private static native void release();

	private static native int Calibration(long matAddrRgba, double speed);

	private static native void setCalibration(int value);
	private static native void setDetectModeNative(int mode);
	private static native int getCalibration();
	private static native int getCalibrationState();
	private static native String getDeviceIDNative(Context c);
	private static native void setVehicleNative(int value);
	private static native void setLaneNative(int value);
	private static native void setPerdestrainNative(int value);
	private static native int VehicleDetPro(long matAddrRgba);
	private static native void setDistBias(int bias);
	private static native boolean getVehicleState();

	private static native boolean getLaneState();

	private static native int run(long matAddrRgb, double speed, double[] output);

	private native void getLanesResult(double[] output);

	private native void getVehiclesResult(double[] output);
	
	private native void getPerdestrainResult(double[] output);
	
	private native void setSensitivity(int value);
	private static native boolean byte2Mat(long matAddr, byte[] rgba);
	private static native boolean yuvByte2Mat(long matAddr, byte[] buf ,int format);
	public static native boolean getLicenceState();

	public static int SET_ON = 1;
	public static int SET_OFF = 0;
	
	public static int YUV_FORMAT_YV12   = 0;
	public static int YUV_FORMAT_NV21   = 1;
	public static int YUV_FORMAT_NV21_768432   = 101;
	
	public ADASInterface(int height, int width, Context context) {
		imgWidth = width;
		imgHeight = height;
		mContext = context;

		// 新建警报行为实例
		wb = WarningBehaviorFactory.createWarningBehavior(version, context,
				width, height);

		SP = context.getSharedPreferences("VPSharedPreferences",
				Context.MODE_PRIVATE);
		// A stored 0 means nothing was saved; otherwise the value goes to the native side and its
		// state is read back, so a restored calibration skips recalibrating.
		int c = SP.getInt("CalibrationParam", 0);

		if (c != 0) {
			setCalibration(c);
			CalibrationState = getCalibrationState();
		}

		// 从配置文件读取参数
		SPConfig = context.getSharedPreferences("Config",
				Context.MODE_PRIVATE);

		wb.setSpeedThreshold(SPConfig.getInt("SpeedThreshold",
				20));

	
		setSoundType(0);

		// 标定基本参数设置
		mCalibration = new Mat(height, width, CvType.CV_8UC4);
		VehicleMat = new Mat(height, width, CvType.CV_8UC4);

		String filepath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		if (!BasePath.equals("default")) {
			filepath = BasePath;
		}
		// With BasePath "default" this gives external storage root + "/fenrino/".
		filepath += LicensePath;
		
		initial(context,filepath);

		lanes = new ArrayList<ADASLane>();
		vehicles = new ArrayList<ADASVehicle>();
	}

	/**
	 * 设置报警声音类型
	 * 
	 * @param level
	 *            声音类型
	 */
	public void setSoundType(int level) {
		wb.setSoundType(level);
		IfLoadSound = true;
	}


	public void setSpeedThreshold(int value) {
		wb.setSpeedThreshold(value);
	}

	/*
	 * 设置是否播放声音,参数SET_ON:开启; SET_OFF:关闭
	 */
	public void enableSound(int set) {
		EnableSound = set;
	}

	public void setDebug(int enable) {
		EnableDebug = enable;
		wb.setDebug(enable);
	}

	/*
	 * 重新标定
	 */
	public void reCalibration() {
		// Only a request: the next process call with no calibration running copies that frame and
		// starts a new one.
		ReCalibration = 1;
	}


	public void setLane(int value) {
		setLaneNative(value);
	}

	public void setVehicle(int value) {
		setVehicleNative(value);
	}
	
	public void setPerdestrain(int value) {
		setPerdestrainNative(value);
	}

	public void setDetectMode(int mode) {
		setDetectModeNative(mode);
	}

	/*
	 * 释放本地资源
	 */
	public void ReleaseInterface() {
		ADASInterface.release();
	}

	/*
	 * 简单图像绘制
	 */
	public void Draw(final Mat Rgb) {
		String SpeedText = Speed + " Km/h";
		Scalar clr1 = new Scalar(255, 255, 0);
		Point sp = new Point(0.8 * Rgb.cols(), 0.1 * Rgb.rows());
		Imgproc.putText(Rgb, SpeedText, sp, Imgproc.FONT_HERSHEY_DUPLEX, 0.66, clr1);

		if (CalibrationState == -1) {
			// 未标定时绘制参考线
			Scalar clr = new Scalar(0, 200, 0);
			// Two guide lines from the centre at 60% height to the bottom quarter points, e.g.
			// (640,432) to (320,720) and (960,720) at 1280x720.
			Point top = new Point(Rgb.cols() * 0.5, Rgb.rows() * 0.6);
			Point left = new Point(Rgb.cols() * 0.25, Rgb.rows());
			Point right = new Point(Rgb.cols() * 0.75, Rgb.rows());
			Imgproc.line(Rgb, top, left, clr, 3);
			Imgproc.line(Rgb, top, right, clr, 3);
		}
	}

	/*
	 * 图像绘制
	 */
	public void Draw(Bitmap bmp, double[] output) {


		// output is not read; wb draws the lanes and vehicles lists built during the last process
		// call.
		wb.Draw(bmp, lanes, vehicles, Speed, getCalibration(),
				CalibrationState);
		
	}

	public void Draw768432(Bitmap bmp, double[] output) {
		Draw853480(bmp, output);
	}
	public void Draw853480(Bitmap bmp, double[] output) {

		int size = output.length;
		// A copy, because AdjustOutput shifts values in place and the caller's array must keep the
		// coordinates that process produced.
		double[] output2 = new double[size];
		for (int i = 0; i < size; i++) {
			output2[i] = output[i];
		}
		
		// Shifts every x coordinate by +106 and leaves y as is.
		AdjustOutput(output2, 106,  0);

		wb.Draw853480(bmp, output2, Speed, getCalibration(),
				CalibrationState);
		
	}

	public void Draw640360(Bitmap bmp, double[] output) {

		int size = output.length;
		double[] output2 = new double[size];
		for (int i = 0; i < size; i++) {
			output2[i] = output[i];
		}
		
		// Shifts every y coordinate by -60 and leaves x as is.
		AdjustOutput(output2, 0,  -60);

		wb.Draw640360(bmp, output2, Speed, getCalibration(),
				CalibrationState);
		
	}
	private class CalibrationThread extends AsyncTask<Long, Void, Integer> {
		@Override
		protected Integer doInBackground(Long... params) {
			// Calibrates on the copied frame with a fixed speed of 100, not the speed given to
			// process.
			return Calibration(params[0], 100);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared on any result, so process retries while the state stays negative; after a
			// failure m_bCalibStart stays true and onCalibStart is not fired again.
			Calibrating = 0;
			if (result == 0) {
				wb.throwCalibraMessage();
				if (m_iCalibListener != null) {
					m_iCalibListener.onCalibSuccess();
				}
				m_bCalibStart = false;
			}
		}
	}

	public  int getDetectMode(){
		return DetectMode;
		
	}
	
	public int process(final Mat Rgba, double speed, double[] output) {
		CalibrationState = getCalibrationState();

		Speed = (int) speed;

		if (FramesCounter >= DetectFrequence) {

			if (getVehicleState() && VehicleFlag == 0) {
				VehicleFlag = 1;

				// Detection runs in the background, so it gets its own copy of the frame, which
				// the caller may overwrite.
				Rgba.copyTo(VehicleMat);
				new GetVehicle().execute(VehicleMat.getNativeObjAddr());
			}
			FramesCounter = -1;
		}
		FramesCounter++;

		int r = run(Rgba.getNativeObjAddr(), speed, output);
		// Pulls the native lane and vehicle results that run just produced into lanes and
		// vehicles, and latches FVM and FVC.
		updataOutput(output);
		

		// Because CalibrationState is refreshed above on each frame, an uncalibrated system starts
		// a new attempt on the first frame after the previous task ends.
		if ((ReCalibration == 1 || CalibrationState < 0)
				&& Calibrating == 0) {
			Rgba.copyTo(mCalibration);
			ReCalibration = 0;

			Calibrating = 1;
			// onCalibStart fires once per cycle; only a successful calibration clears
			// m_bCalibStart.
			if (!m_bCalibStart) {
				m_bCalibStart = true;
				if (m_iCalibListener != null) {
					m_iCalibListener.onCalibStart();
				}
			}
			new CalibrationThread().execute(mCalibration.getNativeObjAddr());

			// Lets the new calibration be saved once it has finished and the state is 1.
			setParam = 0;
		}

		// Waiting for Calibrating to be 0 avoids storing a value while a task is still computing
		// it; the constructor reads this key back.
		if (CalibrationState == 1 && setParam == 0 && Calibrating == 0) {
			SharedPreferences.Editor mEditor = SP.edit();
			mEditor.putInt("CalibrationParam", getCalibration());
			mEditor.commit();

			setParam = 1;
		}

		// 播放提示音

		if (IfLoadSound && EnableSound == SET_ON) {
			wb.play(Speed, output);

		}
		if(FVM)
		{
			wb.playFVM();
			FVM = false;
		}
		if(FVC)
		{
			wb.playFVC();
			FVC = false;
		}

		return r;
	}
	
	public int process_rgb888(byte[] bData, double speed, double[] output) {
		if (ByteMat == null) {
			ByteMat = new Mat(imgHeight, imgWidth,
					CvType.CV_8UC4);
		}

		if (!ADASInterface.byte2Mat(ByteMat.getNativeObjAddr(), bData)) {
			return -2;
		}

		return process(ByteMat, speed, output);
	}
	
	public int process_yuv(byte[] bData, double speed, double[] output, int format) {
		if (ByteMat == null) {
			ByteMat = new Mat(imgHeight, imgWidth,
					CvType.CV_8UC4);
		}

		if (!ADASInterface.yuvByte2Mat(ByteMat.getNativeObjAddr(), bData, format)) {
			return -2;
		}

		return process(ByteMat, speed, output);
	}
	private Context reContext;
	
	private class GetLicenceThread extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return LicenseInterface.restoreLicense(mContext);
		}

		@Override
		protected void onPostExecute(Integer result) {
			pd.dismiss();
			Toast.makeText(reContext,result+"",
					Toast.LENGTH_SHORT).show();
			 
		}
	}
	
	public void restoreLicence(Context c)
	{
		this.reContext = c;
		// pd must be set before the task starts, since onPostExecute dismisses it.
		pd = ProgressDialog.show(reContext, "授权恢复", "认证中…");
		new GetLicenceThread().execute();
	}
	
	private class GetVehicle extends AsyncTask<Long, Void, Integer> {

		@Override
		protected Integer doInBackground(Long... params) {
			return VehicleDetPro(params[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first so the next periodic check can start detection again; -1 leaves
			// DetectMode as it was.
			VehicleFlag = 0;
			if(result==-1)
			{
				return;
			}
			else 
			{
				DetectMode = result;
			}
		}
	}

	public List<ADASLane> lanes;
	public List<ADASVehicle> vehicles;

	public native void prepareData(long matAddr1, long matAddr2);

	private void updataOutput(double[] output) {

		lanes.clear();
		vehicles.clear();

		double[] LaneArray = new double[64];
		getLanesResult(LaneArray);

		int calib = getCalibration();
		// The calibration value packs x*1000+y, so 640360 gives a centre x of 640.
		int center = calib / 1000;

		for (int i = 0; i < LaneArray.length; i = i + ADASLane.member) {

			if (LaneArray[i] == 0) {
				break;
			} else {
				ADASLane al = new ADASLane();
				al.setResult(LaneArray, i);
				if (al.warning) {
					// A lane warning is kept only when wb.LaneTimeSpan() returns true; vehicle
					// warnings below use FrontTimeSpan the same way.
					if (!wb.LaneTimeSpan())
						al.warning = false;
				}

				// A lane from x 700 to 900 has midpoint 800, right of centre 640, so side is 1.
				if(0.5*(al.start_x+al.end_x) > center)
					al.side =1;
				else 
					al.side =0;
				lanes.add(al);
			}

		}

		double[] VehicleArray = new double[256];
		getVehiclesResult(VehicleArray);
		
		
		for (int i = 0; i < VehicleArray.length; i = i + ADASVehicle.member) {

			if (VehicleArray[i] == 0) {
				break;
			} else {
				ADASVehicle av = new ADASVehicle();
				av.setResult(VehicleArray, i);
				if (av.warning) {
					if (!wb.FrontTimeSpan())
						av.warning = false;
				}
				
				if (av.FVM) 
					FVM = true;
				if (av.FVC)
					FVC = true;
				vehicles.add(av);
			}

		}
	}

	public void SetForwardDistBias(int bias) {
		setDistBias(bias);
	}

	public boolean getVanishingPoint(int[] VP) {
		// Asks the native side directly; 640360 splits into VP (640, 360), and VP is left
		// untouched on false.
		if(getCalibrationState() <0)
			return false;
		int calib = getCalibration();
		VP[0]=  calib / 1000;
		VP[1] = calib - 1000*VP[0];
		return true;
	}
	
	public int getCalibState() {
		return getCalibrationState();
	}
	
	private void AdjustOutput(double[] output, int dx, int dy)
	{
		// Entries hold five values; the first two carry two points each, the rest one; a zero
		// first value ends the scan, as would a real x of 0.
		for (int i = 0; i < 2; i++)
		{
			if(output[i*5] == 0)
				break;
			else if (output[i*5] != 0)
			{
				output[i*5] +=dx;
				output[i*5+1] +=dy;
				
				output[i*5+2] +=dx;
				output[i*5+3] +=dy;
				
			}
		}
		for (int i=10; i<256;i=i+5){
			if(output[i] == 0 )
				break;
			output[i] +=dx;
			output[i+1] +=dy;
		}		
	}

	/*
	 * 返回标定状态
	 * 
	 * @return -1: 未标定  1 : 标定成功
	 */
	public int CalibState() {
		return CalibrationState;
	}

	
	public void setWarningSensitivity(int value) {
		setSensitivity(value);
		SharedPreferences.Editor mEditor = SPConfig.edit();
		mEditor.putInt("SensitiveLevel", value);
		mEditor.commit();
	}

	private WarningBehavior wb;

	private ProgressDialog pd;
	private CalibListener m_iCalibListener = null;
	
	public void setCalibListener(CalibListener calibListener){
		m_iCalibListener = calibListener;
	}
	private boolean m_bCalibStart = false;
	@SuppressWarnings("unused")
	private boolean m_bCalibSuccess = false;

	
}
