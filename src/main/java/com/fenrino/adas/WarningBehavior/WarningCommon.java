/*
 * Plays lane-departure and forward-collision sounds through a SoundPool, throttled by last-play
 * timestamps. setSoundType must be called first: it loads both sounds and sets isLoaded, and until
 * then play does nothing. play reads the same packed array that WarningBehavior.Draw draws and
 * plays at most one sound per call, with the lane warning taking priority. FrontTimeSpan and
 * LaneTimeSpan report whether each warning's repeat gap has passed.
 */
package com.fenrino.adas.WarningBehavior;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;

public class WarningCommon extends WarningBehavior {
	
	private SoundPool soundPool;
	private int SoundPoolIDL,SoundPoolIDV;
	/**
	 * Timestamps in milliseconds; starting at zero lets the first warning fire immediately.
	 */
	private long LastWarningTimeFCW,LastWarningTimeLDW,LastWarningTimeFVM;
	private boolean isLoaded;
	private int WarningSpeedThreshold;

	public WarningCommon(Context context,int w,int h) {
		super(context,w,h);
		isLoaded=false;
		LastWarningTimeFCW =0;
		LastWarningTimeLDW=0;
		LastWarningTimeFVM =0;
		// Default minimum speed for forward-collision warnings.
		WarningSpeedThreshold=20;
		minShowDist=5;
		WarningTimeSpan=5*1000;
	}
	
	@Override
	public void play(double speed,double[] Output) {
		if (!isLoaded)
			return;
		
	    // The lane warning needs more than WarningTimeSpan since the last one, speed above a fixed
	    // 30 (independent of WarningSpeedThreshold), and a flag of 1 on either lane record;
	    // returning after it skips the collision check for this call.
	    long t1 = System.currentTimeMillis() - LastWarningTimeLDW;
		if (t1>WarningTimeSpan && speed>30 && (Output[4]==1 || Output[9]==1)){
		    LDW=true;
            soundPool.play(SoundPoolIDL, 1, 1, 0, 0, 1);
			LastWarningTimeLDW =System.currentTimeMillis();
			return;
		}

		if (speed<WarningSpeedThreshold)
			return;

		long t2 = System.currentTimeMillis() - LastWarningTimeFCW;
		// Scans vehicle records from index 10 as Draw does; the first record flagged 1 plays the
		// sound and stamps the time.
		if (t2>WarningTimeSpan)
			for (int i=10;i<Output.length;i+=5){
				if (Output[i]==0)
					break;
				if (Output[i+4]==1)
				{
					FCW=true;
					soundPool.play(SoundPoolIDV, 1, 1, 0, 0, 1);
					LastWarningTimeFCW =System.currentTimeMillis();
					return;
				}
			}
	}
	
	@Override
	public void setSpeedThreshold(int Threshold) {
		WarningSpeedThreshold=Threshold;
	}	
	
	@Override
	public void setSoundType(int TYPE) {
		// TYPE 0 chooses Chinese or English raw sounds by locale, and any other TYPE chooses the
		// alternate pair; getIdentifier resolves them by name and returns 0 when a name is not
		// found.
		Resources resources = context.getResources();
        PackageInfo appPackage = null;
        try {
            appPackage = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String packageNames = appPackage.packageName;

        int SoundIDV=0,SoundIDL=0;
        if (TYPE==0){
        	if (isZh()){
                SoundIDV = resources.getIdentifier(packageNames + ":raw/adas_fcw", null, null);
	 			SoundIDL = resources.getIdentifier(packageNames + ":raw/adas_ldw", null, null);
        	}
        	else{
                SoundIDV = resources.getIdentifier(packageNames + ":raw/adas_fcw_en", null, null);
    			SoundIDL = resources.getIdentifier(packageNames + ":raw/adas_ldw_en", null, null);
        	}
        }
        else{
            SoundIDV = resources.getIdentifier(packageNames + ":raw/adas_fcw2", null, null);
            SoundIDL = resources.getIdentifier(packageNames + ":raw/adas_ldw2", null, null);
    	}
        
        // Releases the previous pool so that repeated calls do not keep old pools; the sound ID
        // fields are replaced by the new loads.
        if (soundPool != null)
            soundPool.release();
        soundPool=new SoundPool(10, AudioManager.STREAM_MUSIC, 5);//第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
		SoundPoolIDL=soundPool.load(context, SoundIDL, 1); // 返回一个soundID
		SoundPoolIDV=soundPool.load(context, SoundIDV, 1); // 返回一个soundID
		// Marks only that loading was requested, since SoundPool.load works asynchronously.
		isLoaded=true;
	}

    @Override
    public void playFVM(){
        super.playFVM();
    }

    @Override
    public void playFVC(){
        super.playFVC();
    }
    @Override
    public boolean FrontTimeSpan(){
        // True when more than WarningTimeSpan ms have passed since the last collision sound, or
        // when none has played yet.
        long t1 = System.currentTimeMillis() - LastWarningTimeFCW;
        if (t1>WarningTimeSpan)
            return true;
        return false;
    }
    @Override
    public boolean LaneTimeSpan(){
        long t2 = System.currentTimeMillis() - LastWarningTimeLDW;
        if (t2>WarningTimeSpan)
            return true;
        return false;
    }
}
