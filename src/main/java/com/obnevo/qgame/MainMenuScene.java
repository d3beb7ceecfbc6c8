/*
 * Main menu drawn with OpenGL ES. The constructor creates the menu and icon buttons, c() sizes the
 * screen and stacks the icons, and g() draws the footer, logo and background and positions the
 * menu column each frame before calling the base class. onClick dispatches by button ID, with ID
 * 11 starting a purchase through Game.billingManager. BillingManager calls onPurchaseComplete
 * after consuming that purchase, and the loaded puzzle level is advanced.
 */
package com.obnevo.qgame;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

import ui.BaseScreen;
import ui.ButtonListener;
import ui.SpriteRenderer;
import app.scene.PuzzleLevel;
import app.scene.Scene;

public class MainMenuScene  extends BaseScreen implements ButtonListener {

	Context context;
	AngleSurfaceView surfaceView;
	
	Button levelsButton;
	Button purchaseButton;
	Button settingsButton;
	Button exitButton;
	Button infoButton;
	Button creditsButton;
	Button helpButton;
	Button bonusButton;
	
	/**
	 * In g(), index 2 and the negated index 3 serve as width and height, e.g. 512 and 360 for the
	 * background.
	 */
	int[] backgroundBounds = new int[] { 0, 360, 512, -360 };
	int[] logoBounds = new int[] { 0, 696, 135, -87 };
	int[] footerBounds = new int[] { 20, 650, 10, -10 };
	
	public MainMenuScene(AngleSurfaceView surfaceView, Context context) { 		
		super();
		this.context = context;		
		this.surfaceView = surfaceView;
		
		int[] defaultLoc = new int[]{ 50, 50, 385, -50 };
		
		// The second argument matches the IDs handled in onClick: 1 settings, 2 exit, 3 info, 11
		// purchase. The menu buttons share x and size and step the second value by about 58 per
		// row.
		levelsButton = new Button(new int[]{defaultLoc[0], defaultLoc[1], defaultLoc[2], defaultLoc[3] }, 10, this,1);
		
		
		purchaseButton = new Button(new int[]{defaultLoc[0], defaultLoc[1]+58, defaultLoc[2], defaultLoc[3] }, 11, this,1);
		settingsButton = new Button(new int[]{defaultLoc[0], defaultLoc[1]+115, defaultLoc[2], defaultLoc[3] }, 1, this,1);
		exitButton = new Button(new int[]{defaultLoc[0], defaultLoc[1]+173, defaultLoc[2], defaultLoc[3] }, 2, this,1);
		
		
		
		// Game.useFirstIconSet() chooses between info and credits with IDs 3 and 4 and one second
		// value, or IDs 7 and 8 and another.
		if(Game.useFirstIconSet()){
			infoButton = new Button(new int[]{ 0, 860, 100, -100 }, 3, this);
			creditsButton = new Button(new int[]{ 105, 860, 100, -100 }, 4, this);
		}
		else
		{
			infoButton = new Button(new int[]{ 0, 965, 100, -100 }, 7, this);
			creditsButton = new Button(new int[]{ 105, 965, 100, -100 }, 8, this);
		}
		

		purchaseButton.scale = 0.8f * 1.75f;
		exitButton.scale = 0.8f * 1.75f;
		settingsButton.scale = 0.8f * 1.75f;
		
		helpButton = new Button(new int[]{ 210, 860, 100, -100 }, 6, this); 
		bonusButton = new Button(new int[]{ 315, 860, 100, -100 }, 5, this); 
		
		b(exitButton);
		b(settingsButton);
	}

	@Override
	public boolean onTouch(MotionEvent e) {
		
		// Every event returns true; an ACTION_UP reaches the h().l(this) call only when
		// super.onTouch returns false.
		if(!super.onTouch(e))
		{
			if(e.getAction() == MotionEvent.ACTION_UP)
			{
				if(h()!=null) h().l(this);
			}
		}
		return true;
	}
	
	@Override
	public void onClick(int id, Button button) {
		switch(id){
		case 1: { 
			// settings
			if(h()!=null) h().l(this);
			
			Game.settingsOpened = true;
			Intent myIntent = new Intent(Game.instance, SettingsActivity.class);                    
            Game.instance.startActivity(myIntent);
			break;
		}
		case 2: { 
			Game.instance.finish();
			break;
		}
		case 3: { 
			// The info message appears once: showing it stores tapjoy=ok, and after that this case
			// does nothing.
			SharedPreferences sharedPref = Game.instance.getPreferences(Context.MODE_PRIVATE);
			String tap = sharedPref.getString("tapjoy", "");
			
			if(!"ok".equals(tap))
			{
				Game.instance.showMessage(101, Game.resources.getString(R.string.info), Game.resources.getString(R.string.tapjoy), null);
				SharedPreferences.Editor e = sharedPref.edit();
				e.putString("tapjoy", "ok");
				e.commit();
			}
			break;
		}
		case 11: { 
			// Any exception from buy, including a null Game.billingManager, is swallowed, so the
			// tap does nothing.
			try{
				Game.billingManager.buy("0000e346_24a2_44d1_9db5_bccccd8e5aa1");
			}catch(Exception e)
			{
				
			}
			break;
		}
		
		}
	}

	public void onPurchaseComplete()
	{
		// Reached from BillingManager's consume callback. A loaded level must be a PuzzleLevel or
		// the cast throws; with no level only the h().l(this) call runs.
		Scene s = Game.mainScreen.gameScene.currentLevel;
		if(s!=null) {
			((PuzzleLevel)s).nextLevel();
		}
		
		if(h()!=null) h().l(this);
	}

	@Override
	public void c() {
		b(purchaseButton);
		b(purchaseButton);

		// Takes this screen's size from AngleSurfaceView.k and l, and the icon scale from m, each
		// time it runs.
		this.width = AngleSurfaceView.k;
		this.height = AngleSurfaceView.l;
		
		infoButton.scale = AngleSurfaceView.m;
		creditsButton.scale = AngleSurfaceView.m;
		helpButton.scale = AngleSurfaceView.m;
		bonusButton.scale = AngleSurfaceView.m;
		
		// Icons stack from a margin of 20 times m, each offset along y by the previous icon's
		// height plus 20 times m, in the order credits, info, help, bonus. Example: m = 1 and
		// 100-high icons put them at y 20, 140, 260 and 380.
		float offsetY = AngleSurfaceView.m * 20.0f;
		float offsetX = AngleSurfaceView.m * 20.0f;
		
		creditsButton.setPosition(offsetX, offsetY);
		offsetY += creditsButton.getHeight() + AngleSurfaceView.m * 20.0f;
		infoButton.setPosition(offsetX, offsetY);
		offsetY += infoButton.getHeight() + AngleSurfaceView.m * 20.0f;
		helpButton.setPosition(offsetX, offsetY);
		offsetY += helpButton.getHeight() + AngleSurfaceView.m * 20.0f;
		bonusButton.setPosition(offsetX, offsetY);
	}

	
	@Override
	public void g(GL10 gl) {		
		
		SpriteRenderer.bindTexture(Game.menuTexture, gl, GL10.GL_LINEAR);
		// The background is 512 by 360 times m times 1.4, centred and then shifted 50 along x.
		// Example: m = 1 and k = 1280 give sw = 716.8 and offsetX = 640 − 358.4 + 50 = 331.6.
		float sw = backgroundBounds[2] * AngleSurfaceView.m * 1.4f;
		float sh = -backgroundBounds[3] * AngleSurfaceView.m * 1.4f;
		
		float offsetX =  AngleSurfaceView.k / 2.0f - sw/2.0f + 50.0f;
		float offsetY = AngleSurfaceView.l/2.0f - sh/2.0f ;
		
		
		SpriteRenderer.drawRegion(gl, footerBounds, 0, 0, AngleSurfaceView.k, AngleSurfaceView.l);
		
		// The logo reuses the background's size and is offset by a twentieth of it from the
		// centred position, without the 50 shift.
		SpriteRenderer.drawRegion(gl, logoBounds, sw/20.0f + (AngleSurfaceView.k/2.0f - sw/2.0f), AngleSurfaceView.l/2.0f - sh/2.0f + sh/20.0f, sw, sh);
		SpriteRenderer.drawRegion(gl, backgroundBounds, offsetX, offsetY, sw, sh);
		
		
		// The menu column is laid out according to which of the top buttons have been added
		if( levelsButton.h()!=null && purchaseButton.h()!=null )
		{
			// x offsets scale with m and y offsets with n. When levelsButton.h() is non-null but
			// purchaseButton.h() is null, no branch runs and the buttons keep their previous
			// positions.
			levelsButton.setPosition(offsetX + 90.0f*AngleSurfaceView.m, offsetY + 70.0f * AngleSurfaceView.n);
			purchaseButton.setPosition(offsetX + 90.0f*AngleSurfaceView.m, offsetY + 170.0f * AngleSurfaceView.n);
			settingsButton.setPosition(offsetX + 90.0f*AngleSurfaceView.m, offsetY + 270.0f * AngleSurfaceView.n);
			exitButton.setPosition(offsetX + 90.0f*AngleSurfaceView.m, offsetY + 375.0f * AngleSurfaceView.n);
		}else if( levelsButton.h()==null && purchaseButton.h()!=null )
		{			
			purchaseButton.setPosition(offsetX + 90.0f*AngleSurfaceView.m, offsetY + 70.0f * AngleSurfaceView.n);
			settingsButton.setPosition(offsetX + 90.0f*AngleSurfaceView.m, offsetY + 200.0f * AngleSurfaceView.n);
			exitButton.setPosition(offsetX + 90.0f*AngleSurfaceView.m, offsetY + 355.0f * AngleSurfaceView.n);
		}
		else if( levelsButton.h()==null && purchaseButton.h()==null )
		{			
			settingsButton.setPosition(offsetX + 90.0f*AngleSurfaceView.m, offsetY + 130.0f * AngleSurfaceView.n);
			exitButton.setPosition(offsetX + 90.0f*AngleSurfaceView.m, offsetY + 300.0f * AngleSurfaceView.n);
		}
		
		
		super.g(gl);	
	}

	@Override
	public void m(float dt) {
		super.m(dt);
	}

}
