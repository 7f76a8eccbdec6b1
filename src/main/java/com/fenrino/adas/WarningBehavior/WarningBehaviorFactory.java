/*
 * Maps a client name to a WarningBehavior: "common" gives WarningCommon, and any other name gives
 * null.
 */
package com.fenrino.adas.WarningBehavior;

import android.content.Context;

public class WarningBehaviorFactory
{
	public static WarningBehavior createWarningBehavior(String client,Context context,int w,int h){
		
		if (client.equals("common"))
			return new WarningCommon(context,w,h); 

		return null;
	}
}
