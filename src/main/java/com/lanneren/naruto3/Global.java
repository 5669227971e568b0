package com.lanneren.naruto3;

import android.content.Context;
import android.preference.PreferenceManager;

public class Global {
	//values from the remote upgrade XML, kept in the app's default preferences
	static void setAdmobID(Context ctx, String admobID){
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("admob_id", admobID).commit();
	}
	
	static void setLayoutMode(Context ctx, int layoutMode){
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("layout_mode", layoutMode).commit();
	}
}
