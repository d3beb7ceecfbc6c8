/*
 * List preference offering a jump to any unlocked level. Entries are rebuilt from the game's
 * SharedPreferences on construction and after each accepted choice; accepting one stores its index
 * as force_load and closes the settings screen.
 */
package com.obnevo.qgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class LevelsListPreference extends ListPreference
{
	public LevelsListPreference(Context context) {
	    super(context);	   
	    populateEntries();
	}
	
	public LevelsListPreference(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    populateEntries();
	}
	
	
	// Lists the levels the player may jump to; entry values are level indices.
	private void populateEntries()
	{
		// With no game activity, the entries and enabled state stay as they were.
		if(Game.instance==null) return;
		SharedPreferences sharedPref = Game.instance.getPreferences(Context.MODE_PRIVATE);
		   List<String> entries = new ArrayList<String>();
        List<String> entryValues = new ArrayList<String>();
		if(LevelAssets.qgameLines==null)
			LevelAssets.getQgameEntry(0);
		int lastLevel = sharedPref.getInt("last_qgame", 1);
		try{
		for(int i=0; i<110; i++)
		{			
				
				// A level is listed when its l_i flag is set, when it is the last level played, or
				// when it is level 0 or 60. The label shows the 1-based number and the value the
				// 0-based index. Example: with no flags and no last_qgame (default 1), the list
				// holds levels 1, 2 and 61 with values 0, 1 and 60.
				if(sharedPref.getBoolean("l_"+i, false) || i==lastLevel || i==60 || i==0 ){
						entries.add(Game.resources.getStringArray(R.array.level_names)[17]+" ("+(i+1)+")");
						entryValues.add(""+i);
						
				}
				
		}
		}catch(Resources.NotFoundException e)
		{
			
		}
		// Level 0 is always listed, so the list is empty and disabled only when the level_names
		// lookup threw.
		if(entries.size() > 0)
		{
	        CharSequence[] entries2 = new CharSequence[entries.size()];
	        CharSequence[] entryValues2 = new CharSequence[entryValues.size()];
	        for (int i = 0; i < entries.size(); i++) {
	            entries2[i] = entries.get(i);	            
	            entryValues2[i] = entryValues.get(i);
	        }
			setEntries(entries2);
		  	setEntryValues(entryValues2);
			setEnabled(true);
		}else
		{
			setEnabled(false);
		}
	    
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if(Game.instance!=null && positiveResult && getValue() != null)
		{
			SharedPreferences sharedPref = Game.instance.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor e = sharedPref.edit();
			// The value is the decimal index written by populateEntries, e.g. 60 for level 61.
			e.putInt("force_load", Integer.parseInt(getValue()));
			e.commit();
			// Requires SettingsActivity.instance to have been set by that activity's onCreate.
			SettingsActivity.instance.finish();
			populateEntries();
		}
	}
	
	
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
	    return 0;
	}
	
}
