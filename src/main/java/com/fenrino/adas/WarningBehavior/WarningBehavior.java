/*
 * Draws ADAS overlays onto a camera bitmap: lane lines, vehicle boxes with distance labels, a
 * calibration guide, and a debug speed readout with a crosshair. It also declares the
 * sound-warning hooks that subclasses implement. Detections arrive either as a packed double array
 * or as ADASLane/ADASVehicle lists. The array form holds five values per record: two lane records
 * at indices 0 to 9, then vehicle records from index 10. The public array Draw variants set the
 * deltaX/deltaY crosshair offset and pass a source image size to the private Draw, which scales
 * coordinates to the bitmap size. One Paint is shared across calls, so each drawing step sets its
 * own colour, style and size.
 */
package com.fenrino.adas.WarningBehavior;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.fenrino.adas.ADASLane;
import com.fenrino.adas.ADASVehicle;

import java.util.List;
import java.util.Locale;

abstract public class WarningBehavior
{
	/**
	 * Set to true by subclass play when a warning sound fires; only the constructor sets them
	 * false.
	 */
	protected boolean FCW,LDW;
	protected Context context;
	protected Paint paint;
	protected int imgWidth,imgHeight;
	/**
	 * WarningTimeSpan is in milliseconds and is the minimum gap between repeats of the same
	 * warning; minShowDist is in metres, and vehicles at or below it are labelled as too close
	 * instead of with a distance.
	 */
	protected double WarningTimeSpan,minShowDist;
	private boolean Debug=false;
    /**
     * Pixel offset added only to the debug crosshair in the private Draw; each public array Draw
     * sets it before delegating, and the list-based Draw ignores it.
     */
    private int deltaX,deltaY;
	
	public WarningBehavior(Context ctx,int w,int h) {
		context=ctx;
		paint=new Paint();
		imgWidth=w;	imgHeight=h;
		FCW=false; LDW=false;
		WarningTimeSpan=5*1000;
		minShowDist=5;
	}
	
	public void setDebug(int mode){
		// Only mode 1 enables debug output; any other value turns it off.
		Debug=(mode==1);
	}
	
	abstract public void play(double speed,double[] Output);
	public void throwCalibraMessage(){	}
	abstract public void setSpeedThreshold(int Threshold);
	abstract public void setSoundType(int TYPE);
	abstract public boolean FrontTimeSpan();
	abstract public boolean LaneTimeSpan();
	
	public void playFVM(){
	}
	public void playFVC(){
	}

	/**
	 * True when the locale language code ends with "zh"; selects the Chinese text here and the
	 * Chinese sounds in subclasses.
	 */
	protected boolean isZh() {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }
	
	/**
	 * imgWidth and imgHeight here are parameters that shadow the fields and give the size of the
	 * coordinate space; for example, a 1280-pixel-wide bitmap with imgWidth 640 gives ScaleX 2.
	 */
	private void Draw(Bitmap bmp,double[] Output,double speed,int coord,int state,int imgWidth,int imgHeight){

		int bmpWidth=bmp.getWidth();
		int bmpHeight=bmp.getHeight();

        int len=Output.length;

		float ScaleX= (float) bmpWidth /(float) imgWidth;
		float ScaleY= (float) bmpHeight /(float) imgHeight;
		
		Canvas mCanvas=new Canvas(bmp);

		paint.setStrokeWidth(10);
		paint.setStyle(Paint.Style.FILL);
		
		// Calibration mode draws only a red line at 80% of the bitmap height with instructions
		// above it, and returns before any detections are drawn.
		if(state==-1){ // Calibration
			paint.setColor(Color.RED);
			paint.setStrokeWidth(4);
			float SX=0;
			float SY=bmpHeight*0.8f;
			float EX=bmpWidth;
			mCanvas.drawLine(SX, SY, EX, SY, paint);
			paint.setColor(Color.YELLOW);
            paint.setTextSize(32);
			if (!isZh()){
				String s1="Adjust the camera to make sure that your vehicle";
				String s2="is under the red line";
				mCanvas.drawText(s1, 5, SY-50, paint);
				mCanvas.drawText(s2, 5, SY-10, paint);
			}
			else{
				String s="调整摄像头角度，车身请勿超过红线";
				mCanvas.drawText(s, 5, SY-10, paint);
			}
			return;
 		}
		
		/*画车道线*/
		paint.setStrokeWidth(4);
		String distance;
        // Lane record i occupies Output[5i] to Output[5i+4] as start x, start y, end x, end y and
        // the warning flag; a zero start x stops the scan, so the second lane is skipped whenever
        // the first is empty.
        for (int i=0;i<2;i++) {
            if (Output[5*i] == 0)
                break;
            if (Output[5*i] != 0) { // LD
				if (Output[5*i+4] == 1)
					paint.setColor(Color.RED);
				else
					paint.setColor(Color.BLUE);
                float SX=(float) Output[5*i]*ScaleX;
                float SY=(float) Output[5*i+1]*ScaleY;
                float EX=(float) Output[5*i+2]*ScaleX;
                float EY=(float) Output[5*i+3]*ScaleY;
                mCanvas.drawLine(SX, SY, EX, EY, paint);
            }
        }

        paint.setStrokeWidth(2);
	    paint.setStyle(Paint.Style.STROKE);
		double TextScale;
        // Vehicle records hold x, y, size, distance and a warning flag; a zero x ends the list,
        // and reading i+4 assumes the array holds whole five-value records.
        for (int i=10;i<len;i+=5) {
            if (Output[i] == 0)
                break;
			if (Output[i+4] != 0) //WARNING
				paint.setColor(Color.RED);
			else
				paint.setColor(Color.YELLOW);
            float Sx=(float) Output[i]*ScaleX;
            // Boxes are square, because Output[i+2] gives both width and height; for example, x
            // 100, y 50 and size 40 at scale 2 give the rectangle (200,100)-(280,180).
            float Ex=Sx+(float) Output[i+2]*ScaleX;
            float Sy=(float) Output[i+1]*ScaleY;
            float Ey=Sy+(float) Output[i+2]*ScaleY;
			// Text size is 30% of the unscaled box size, with a minimum of 5; size 40 gives 12.
			TextScale= Math.max(5, 0.3*Output[i+2]);
			distance = (int) Output[i+3] + "m";
			paint.setStyle(Paint.Style.STROKE);
			mCanvas.drawRect(Sx, Sy, Ex, Ey, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize((float) TextScale);
			// The distance is truncated to whole metres; at or below minShowDist, localized "too
			// close" text is drawn at half size instead.
			if (Output[i+3]>minShowDist)
				mCanvas.drawText(distance, Sx+2, Ey-2, paint);
			else{
				paint.setTextSize(0.5f*paint.getTextSize());
				distance="距离过近";
				if (!isZh())
					distance="too close";
				mCanvas.drawText(distance, Sx+2, Ey-2, paint);
			}
		}

        // The debug overlay shows the speed near the bottom right, then decodes the crosshair
        // position; for example, coord 320240 gives x 320 and y 240 before scaling and offset.
        if (state>=0 && Debug) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.YELLOW);
			paint.setTextSize(32);
			mCanvas.drawText(speed + " Km/h", 0.75f * bmpWidth, bmpHeight - 10, paint);

			// coord packs x*1000+y
			int x = coord / 1000;
			int y = coord - 1000 * x;
			x = (int) (x * ScaleX)+deltaX;
			y = (int) (y * ScaleY)+deltaY;

			// State 0 draws the crosshair red; other non-negative states keep it yellow.
			if (state == 0)
				paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			mCanvas.drawLine(x - 20, y, x + 20, y, paint);
			mCanvas.drawLine(x, y - 20, x, y + 20, paint);
		}
    }
	/**
	 * Uses the field image size and no crosshair offset.
	 */
	public void Draw(Bitmap bmp,double[] Output, double speed, int coord,int state)
	{
 		deltaX=0; deltaY=0;
		Draw(bmp, Output, speed, coord,state,imgWidth,imgHeight);
	}

	/**
	 * Treats the input as 853×480 and shifts the crosshair 106 px right.
	 */
	public void Draw853480(Bitmap bmp,double[] Output, double speed, int coord,int state){
		deltaX=106; deltaY=0;
		Draw(bmp,Output,speed,coord,state,853,480);
	}

	/**
	 * Treats the input as 640×360 and shifts the crosshair 60 px up.
	 */
	public void Draw640360(Bitmap bmp,double[] Output, double speed, int coord,int state){
		deltaX=0; deltaY=-60;
		Draw(bmp,Output,speed,coord,state,640,360);
	}

	/**
	 * Maps speed to a warning distance in metres by strict thresholds: 70 gives 30, exactly 80
	 * still gives 30, and 30 gives 10.
	 */
	private double getThreshold(double speed){
		if (speed>80){
			return 40.0;
		}
		if (speed>60){
			return 30.0;
		}
		if (speed>30){
			return 20.0;
		}
		return 10.0;
	}

	/**
	 * Same layout as the array version, but boxes use separate width and height, and red is
	 * decided here from distance, speed and host lane instead of a passed flag.
	 */
	public void Draw(Bitmap bmp,List<ADASLane> ll,List<ADASVehicle >lv,double speed, int coord,int state){

		int bmpWidth=bmp.getWidth();
		int bmpHeight=bmp.getHeight();

		float ScaleX= (float) bmpWidth /(float) imgWidth;
		float ScaleY= (float) bmpHeight /(float) imgHeight;

		Canvas mCanvas=new Canvas(bmp);

		paint.setStrokeWidth(10);
		paint.setStyle(Paint.Style.FILL);

		if(state==-1){ // Calibration
			paint.setColor(Color.RED);
			paint.setStrokeWidth(4);
			float SX=0;
			float SY=bmpHeight*0.8f;
			float EX=bmpWidth;
			mCanvas.drawLine(SX, SY, EX, SY, paint);
			paint.setColor(Color.YELLOW);
			paint.setTextSize(32);
			if (!isZh()){
				String s1="Adjust the camera to make sure that your vehicle";
				String s2="is under the red line";
				mCanvas.drawText(s1, 5, SY-50, paint);
				mCanvas.drawText(s2, 5, SY-10, paint);
			}
			else{
				String s="调整摄像头角度，车身请勿超过红线";
				mCanvas.drawText(s, 5, SY-10, paint);
			}
			return;
		}

		/*画车道线*/
		paint.setStrokeWidth(4);
		String distance;

		for (int i=0;i<ll.size();i++){
			ADASLane l=ll.get(i);
			if (l.warning)
				paint.setColor(Color.RED);
			else
				paint.setColor(Color.BLUE);
			float SX=l.start_x*ScaleX;
			float SY=l.start_y*ScaleY;
			float EX=l.end_x*ScaleX;
			float EY=l.end_y*ScaleY;
			mCanvas.drawLine(SX, SY, EX, EY, paint);
		}

		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.STROKE);
		double TextScale;

		for (int i=0;i<lv.size();i++){
			ADASVehicle v=lv.get(i);
			// For example, at speed 50 the threshold is 20, so a host-lane vehicle 15 m ahead is
			// drawn red.
			if (v.distance < getThreshold(speed) && v.inHostLane)
				paint.setColor(Color.RED);
			else
				paint.setColor(Color.YELLOW);
			float Sx=v.x*ScaleX;
			float Ex=Sx+v.width*ScaleX;
			float Sy=v.y*ScaleY;
			float Ey=Sy+v.height*ScaleY;
			TextScale= Math.max(5, 0.3*v.width);
			distance = (int) v.distance + "m";
			paint.setStyle(Paint.Style.STROKE);
			mCanvas.drawRect(Sx, Sy, Ex, Ey, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize((float) TextScale);
			if (v.distance>minShowDist)
				mCanvas.drawText(distance, Sx+2, Ey-2, paint);
			else{
				paint.setTextSize(0.5f*paint.getTextSize());
				distance="距离过近";
				if (!isZh())
					distance="too close";
				mCanvas.drawText(distance, Sx+2, Ey-2, paint);
			}

		}

		if (state>=0 && Debug) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.YELLOW);
			paint.setTextSize(32);
			mCanvas.drawText(speed + " Km/h", 0.75f * bmpWidth, bmpHeight - 10, paint);

			// coord packs x*1000+y
			int x = coord / 1000;
			int y = coord - 1000 * x;
			x = (int) (x * ScaleX);
			y = (int) (y * ScaleY);

			if (state == 0)
				paint.setColor(Color.RED);

			paint.setStyle(Paint.Style.STROKE);
			mCanvas.drawLine(x - 20, y, x + 20, y, paint);
			mCanvas.drawLine(x, y - 20, x, y + 20, paint);
		}
	}

}
