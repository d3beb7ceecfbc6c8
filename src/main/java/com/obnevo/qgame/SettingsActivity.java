/*
 * Settings screen whose RESET entry opens a yes/no dialog. Confirming removes one saved key per
 * level line, sets force_load to 0 and closes the screen. The static instance lets
 * LevelsListPreference and the dialog finish the screen.
 */
package com.obnevo.qgame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity  extends PreferenceActivity{
	public static SettingsActivity instance;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Throws if preferences.xml has no RESET key, since findPreference then returns null;
		// showDialog(100) leads to onCreateDialog with that ID.
		findPreference("RESET").setOnPreferenceClickListener(preference -> {
			showDialog(100);
			return true;
		});
		instance = this;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Resources res = getResources();
		
		Dialog dialog;
	    switch (id) {
	    case 100: {
	        dialog = new AlertDialog.Builder(this).setTitle(Game.resources.getString(R.string.warning)).setMessage(Game.resources.getString(R.string.reset_text_info))
	        		.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener()
	        		{
	        		    public void onClick(DialogInterface dialog, int which) {
	        		    	SharedPreferences sharedPref = Game.instance.getPreferences(Context.MODE_PRIVATE);
	        				// Each line must begin with three comma-separated integers; a line
	        				// starting 3,7,12 removes the key "3,7,12". A non-numeric field throws
	        				// before commit, so nothing is reset.
	        				String[] lines = LevelAssets.loadLevelLines();
	        				final int[][] buttons = new int[lines.length][3];
	        				int b=0;
	        				for (String line : lines) {	        					
	        					String[] words = line.split(",");
	        					buttons[b][0] = Integer.parseInt(words[0]);
	        					buttons[b][1] = Integer.parseInt(words[1]);
	        					buttons[b][2] = Integer.parseInt(words[2]);
	        					b++;
	        				}
	        				SharedPreferences.Editor e = sharedPref.edit();
	        				for(int[] button : buttons)
	        				{
	        					e.remove(button[0]+","+button[1]+","+button[2]);
	        				}
	        				// This is the same key LevelsListPreference writes a chosen index
	        				// into; 0 is the first level's value.
	        				e.putInt("force_load", 0);
	        				e.commit();
	        		    	
	        		    	SettingsActivity.instance.finish();
	        		    }
	        		})
	        		.setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener()
	        		{
	        		    public void onClick(DialogInterface dialog, int which) {
	        		       
	        		    }
	        		})
	        		.create();
	        break;
	      }	      
	      default:
	        // Other IDs get no dialog.
	        dialog = null;
	      }	    
	    return dialog;
	  }
	
}
