/*
 * Shows one level, picked from a table of level records, over a tiled background, and turns touch
 * input into camera panning, flinging, pinch zoom and double-tap fitting. loadLevel and
 * loadNextLevel create the level, record progress in the activity's private preferences and fit
 * the camera to it. onTouch first offers each event to the base screen, then to the level through
 * hitTest, and only then to the camera gestures. The per-frame update m moves the shared offsetX,
 * offsetY and zoom, and clampPosition keeps them in bounds. The inherited flag j is set on every
 * change and cleared by g after drawing, and i reports whether a redraw is needed.
 */
package com.obnevo.qgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

import engine.PointerTracker;
import engine.Sound;
import app.scene.PuzzleLevel;
import app.scene.Scene;
import ui.BaseScreen;
import ui.ButtonListener;
import ui.ScreenMode;
import ui.SpriteRenderer;

public class GameBoard extends BaseScreen implements ButtonListener {
	
	public final Object lock = new Object();
	
	public float scrollX = 0;
	public float scrollY = 0;
	public float zoom = 1;
	/**
	 * Level-space point under the pinch centre; with zoomAnchor, the screen point it must stay on,
	 * offset = anchor - origin * zoom keeps that point fixed while zoom changes.
	 */
	private PointerTracker zoomOrigin = new PointerTracker();
	/**
	 * -1 means no animated zoom is running; otherwise m moves zoom by zoomSpeed until it is within
	 * 0.01 of this value.
	 */
	private float targetZoom = -1f;
	
	public static Sound ouchSound;
	public static Sound poolSound;
	public static Sound poolDoneSound;

	private float zoomSpeed = 0; //дельта зуммирования
	private float zoomFrom = -1;
	private float zoomTo = -1;
	private float panVelocityX = 0; // скорость движения при паннинге
	private float panVelocityY = 0;
	private float panFramesLeft = 0; // оставшееся время
	private float panFramesLeftY = 0;
	private boolean scrolling = false;
	
	private long lastTapTime = 0;
	private long pressTime = 0;
	private PointerTracker tapPoint = new PointerTracker();
	private PointerTracker zoomAnchor = new PointerTracker();
	private int tapCount = 0;
	int lastAction = -1;
	/**
	 * g uses only entries 2 and 3 as the background tile size, giving 512 by 512 before zoom and
	 * level scale.
	 */
	int[] scrollStepsX = {0, 512, 512, -512};
	int[] scrollStepsY = {246, 305, 2, -2};
	/**
	 * When a pinch passes minZoom or maxZoom, zoomStep is set and m then steps zoom back: from 0.5
	 * with step (3 - .5) / 40 = 0.0625 it goes 0.5625, 0.625, 0.6875, 0.75 and stops once it is no
	 * longer below zoomCutoff.
	 */
	private float minZoom = .5f;
	private float maxZoom = 3f;
	private float zoomCutoff = .7f;
	private float defaultZoom = 3f;
	private float zoomStep;
	/**
	 * One row per level: type, scene and index, parsed by loadLevelTable.
	 */
	int[][] levelTable;
	private ScreenMode screenMode = ScreenMode.Default;
	ArrayList sounds = new ArrayList();
	/**
	 * pressedLevel is set when the level accepts an ACTION_DOWN, and from then until ACTION_UP it
	 * receives every event while the camera gestures are skipped.
	 */
	Scene currentLevel, pressedLevel;
	int levelIndex = -1;
	private float zoomAtPress = 1f;
	private double pinchBaseDistance;
	private float pinchBaseScale;
	private boolean multiTouchUsed;
	boolean busy = false;
	
	public float getZoom() {
		return zoom;
	}
	public float getOffsetX() {
		return offsetX;
	}
	public float getOffsetY() {
		return offsetY;
	}
	public void reloadPreferences() {
		j = true;
	}
	
	private boolean panning;
	private float flingVelocityX;
	private float flingVelocityY;
	private float touchOffsetX;
	private float touchOffsetY;
	private long touchDownTime;
	private boolean touchHeld;
	private int retryCount;
	/**
	 * Converts pointer positions to level coordinates by removing the view position and camera
	 * offset, then dividing by minScreenSize / viewWidth * zoom. For example 1000 / 500 * 1.5 = 3,
	 * so a touch at x 400 with viewX 10 and offsetX 90 becomes 100. The second point stays 0,0
	 * with a single pointer.
	 */
	private boolean hitTest(MotionEvent event){
		float zoomScale = currentLevel.getMinScreenSize() / currentLevel.viewWidth * zoom;
		
		float x1 = event.getX() - currentLevel.viewX - offsetX; 
		float y1 = event.getY() - currentLevel.viewY - offsetY; 
		float x2=0,y2=0;			
		if (event.getPointerCount() > 1){
			x2 = event.getX(1) - currentLevel.viewX - offsetX; 
			y2 = event.getY(1) - currentLevel.viewY - offsetY;
		}
		x1 /= zoomScale;
		y1 /= zoomScale;
		x2 /= zoomScale;
		y2 /= zoomScale;
		
		if (currentLevel.onTouch(event.getAction(), x1, y1, x2, y2, event.getPointerCount() )){
			return true;
		}
		return false;
	}
	public static void playIfEnabled(Sound sound){

		if (Settings.useSound)
			sound.play();		
	}
	/**
	 * The progress key is written before the null check. When loadProperties fails, it returns
	 * true without fitting the camera, and a one-second background thread then queues LoadLevel
	 * through retryLoad. retryCount is reset only after a successful load.
	 */
	public boolean loadLevel(int index){
		if (currentLevel != null)
			currentLevel.pause();
		Game.mainScreen.setTransitioning(true);
		currentLevel = createLevel(levelTable[index]);
		levelIndex = index;
		SharedPreferences.Editor editor = Game.instance.getPreferences(Context.MODE_PRIVATE).edit();
		editor.putInt("current_level", index);
		// The key is "type,scene,index" from the table row. A nonzero value marks the level as
		// reached, and loadNextLevel skips it; a level that fails to be created is marked too.
		editor.putInt(levelTable[index][0] + "," + levelTable[index][1] + "," + levelTable[index][2], 1);
		editor.commit();
		if (currentLevel == null)
			return false;
		
		boolean ok = currentLevel.loadProperties();
		// g draws the level only while loaded is true.
		currentLevel.loaded = ok;
		if (currentLevel instanceof PuzzleLevel)
			((PuzzleLevel)currentLevel).startLevel(-1);
		// retry a few times, one second apart, while the level fails to load
		if (!ok && retryCount < 3){
			retryCount++;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
						retryLoad();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
			
			return true;
		}
		if (ok)
			retryCount = 0;
		
		fitToScreen();
		
		clearPending();
		return true;
	}
	
	/**
	 * Unlike loadLevel, this saves no progress and never retries, and it starts a PuzzleLevel at
	 * globalIndex rather than at the saved board.
	 */
	public boolean loadLevelAt(int index, int globalIndex){
		if (currentLevel != null)
			currentLevel.pause();
		currentLevel = createLevel(levelTable[index]);
		if (currentLevel == null)
			return false;
		currentLevel.loadProperties();
		if (currentLevel instanceof PuzzleLevel)
			((PuzzleLevel)currentLevel).startLevel(globalIndex);
		currentLevel.loaded = true;
		fitToScreen();
		return true;
	}
	
	public void retryLoad(){
		Game.mainScreen.setPendingAction(MainGameScreen.PendingAction.LoadLevel);
	}
	
	/**
	 * Finds the first row with no reached key. If that row does not directly follow levelIndex, it
	 * steps back one so the last reached level opens again: with levelIndex 4 and row 5 unreached
	 * it loads 5, with levelIndex -1 and row 3 unreached it loads 2. Row 0 is never stepped back
	 * from.
	 */
	public void loadNextLevel(){
		Game.mainScreen.triggerSlideBack();
		SharedPreferences preferences = Game.instance.getPreferences(Context.MODE_PRIVATE);
		int next = -1;
		
		for (int i = 0; i < levelTable.length; i++){
			int[] level = levelTable[i];
			if (preferences.getInt(level[0] + "," + level[1] + "," + level[2], 0) != 0)
				continue;
			next = i;
			break;
		}

		if (next != -1 && next - levelIndex != 1)
			if (next != 0)
				next--;
		
		if (next != -1){ 
			// A level that cannot be created was still marked and levelIndex moved to it, so the
			// recursive scan goes on to the following row.
			if (!loadLevel(next)){
				loadNextLevel();
				return;
			}
			Game.mainScreen.backButton.setVisible(levelIndex != 0);
			
			if (currentLevel.getName() != null &&
					currentLevel.getName().length() > 0)
				MessageOverlay.show(currentLevel.getName(), currentLevel.getTitle(), 30, new ButtonListener() {	
					@Override
					public void onClick(int id, Button pressed) {
						MessageOverlay.hide();						
					}
				});
			else
				MessageOverlay.hide();
		}else{
			// Only the button with id 1 closes the activity; any other button leaves the overlay
			// open.
			MessageOverlay.show(Game.instance.getString(R.string.no_more_levels), null, 20, new ButtonListener() {
				
				@Override
				public void onClick(int id, Button pressed) {
					if (id == 1)
						Game.instance.finish();
				}
			});
			
		}
		
	}
	
	public void refreshLevel(){
		if (currentLevel != null && currentLevel.loaded)
			currentLevel.reset();
	}
	
	public void commitPrefs(){
		SharedPreferences.Editor editor = Game.instance.getPreferences(Context.MODE_PRIVATE).edit();
		editor.commit();		
	}
	
	/**
	 * Each axis moves by (target - offset) / frames per m call: from -100 to -40 over 5 frames
	 * that is 12 per frame. Any running fling is cancelled so the two don't add up.
	 */
	public void startPanTo(float x, float y, float frames){
		flingVelocityX = 0;
		flingVelocityY = 0;
		
		panVelocityX = -(offsetX - x) / frames;
		panVelocityY = -(offsetY - y) / frames;
		panFramesLeft = frames;
		panFramesLeftY = frames;
		j = true;
	}
	
	public void setZoomTo(float newZoom){
		zoom = newZoom;
		j = true;
		
	}
	
	public void onPause(){
		if (currentLevel != null)
			currentLevel.pause();
		clearPending();
	}
	/**
	 * Stops every registered sound, whether playing or not, then pauses the level.
	 */
	public void releaseSounds(){
		
		for (Sound t : (ArrayList<Sound>) sounds){
			t.stop();
		}
		
		if (currentLevel != null){
			currentLevel.pause();
			System.gc();
		}
		
	}
	
	public void updateSounds(){
		for (Sound sound : (ArrayList<Sound>) sounds){
			if (sound.isPlaying()){
				sound.stop();
			}
		}
	}
	@Override
	public void onClick(int id, Button pressed) {
		
	}
	
	
	@Override
	public void c() {
		j = true;
		super.c();
	}
	@Override
	public void g(GL10 gl){
		
		if (destroyed)
			return;   
		gl.glColor4f(1f, 1f, 1f, 1f); 
		
		float stepX = scrollStepsX[2] * zoom;
		float stepY = -scrollStepsX[3] * zoom;
		if (null != currentLevel){
			stepX *= currentLevel.scale;
			stepY *= currentLevel.scale;
		}
		int backOffsetX = (int)((offsetX % (stepX))); 
		int backOffsetY = (int)((offsetY % (stepY)));
		if (backOffsetX > 0)
			backOffsetX -= stepX;
		
		if (backOffsetY > 0)
			backOffsetY -= stepY;
		
		if (null != currentLevel && null != currentLevel.background){
			SpriteRenderer.bindTexture(currentLevel.background, gl, GL10.GL_NEAREST);                
			
			// Tiles are drawn until x reaches AngleSurfaceView.k and y reaches AngleSurfaceView.l.
			for (int y = backOffsetY; y < AngleSurfaceView.l; y += stepY)
				for (int x = backOffsetX; x < AngleSurfaceView.k; x += stepX)
					SpriteRenderer.drawRegion(gl, currentLevel.backgroundRegion, x, y, stepX, stepY );
								
		}
		
		if ((null != currentLevel) && currentLevel.loaded)
			currentLevel.draw(gl);
		
		super.g(gl);
		
		// Cleared only after drawing, so changes made during the frame are not lost.
		j = false;
	}
	
	
	
	@Override
	public boolean i(){		 
		if (!j)
			if (!scrolling)			
				if (!super.i())
					if ((null == currentLevel) || !currentLevel.isRedrawNeeded())
						return false;
		return true;
	}
	@Override
	public void m(float delta){
		
		if (!touchHeld && (Math.abs(flingVelocityX) > .2f || Math.abs(flingVelocityY) > .2f)){
			panning = true;
			flingVelocityX *= .94f;
			flingVelocityY *= .94f;
			float tmpX = offsetX, tmpY = offsetY;
			offsetX += flingVelocityX;
			offsetY += flingVelocityY;
			
			clampPosition();
				
			if (tmpX == offsetX)
				flingVelocityX = 0;
			if (tmpY == offsetY)
				flingVelocityY = 0;
			
			if (!(Math.abs(flingVelocityX) > .2f) && !(Math.abs(flingVelocityY) > .2f)){
				panning = false;
				clampPosition();
			}
				
			j = true;
		}else
			panning = false;
		
		// With no zoom target, or during a drag, zoom steps back toward the limits while the
		// finger is up, keeping the anchor point fixed. A timed pan from startPanTo runs only when
		// neither zoom correction applies and no drag is in progress.
		if (targetZoom == -1.0f || scrolling){
			if ((!touchHeld) && (zoom > defaultZoom) && zoomStep != 0 ){
				zoom -= zoomStep;
				offsetX = zoomAnchor.x - zoomOrigin.x * zoom;
				offsetY = zoomAnchor.y - zoomOrigin.y * zoom;
				
				clampPosition();
			}
			else if (!touchHeld && (zoom < zoomCutoff) && zoomStep != 0 ){
				zoom += zoomStep;
				offsetX = zoomAnchor.x - zoomOrigin.x * zoom;
				offsetY = zoomAnchor.y - zoomOrigin.y * zoom;
				
				clampPosition();
			}
			else if ((panFramesLeft > 0 || panFramesLeftY > 0) && !scrolling){
				if (panFramesLeft > 0){					
					offsetX += panVelocityX;
					panFramesLeft -= 1f;
				}
				
				if (panFramesLeftY > 0){
					offsetY += panVelocityY;
					panFramesLeftY -= 1f;
				}
				j = true;
			}
		}
		else{
			// Flips zoomSpeed so it always points toward targetZoom, whichever sign it was given.
			if ((targetZoom < zoom && zoomSpeed > 0) || (targetZoom > zoom && zoomSpeed < 0) )
				zoomSpeed = -zoomSpeed;
			zoom += zoomSpeed;
			if (Math.abs(zoom - targetZoom) <= 0.010f ){
				targetZoom = -1.0f;
			}
			clampPosition();
			j = true;
		}
		
		if (currentLevel != null)
			currentLevel.update(delta);
		
		super.m(delta);
	}
	
	
	@Override
	public void n() {
		fitToScreen();
		super.n();
	}	
	@Override
	public boolean onKey(KeyEvent event){
		if (currentLevel != null)
			return currentLevel.onKey(event, null);
		return super.onKey(event);
	}
	
	private void clearPending(){
	}
	@Override
	public boolean onTouch(MotionEvent event){
		j = true;
		boolean handled = super.onTouch(event);
		if (handled)
			return true;
		
		if (currentLevel != null){
			if (pressedLevel != null){
				int action = event.getAction();
				boolean hit = hitTest(event);
				if (action == MotionEvent.ACTION_UP)
					pressedLevel = null;
				return hit;
			}else{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					if (hitTest(event))
						pressedLevel = currentLevel; 
			}
		}
		
		if (screenMode == ScreenMode.FixedScreen)
			return false;

		switch (event.getAction()){			
			case MotionEvent.ACTION_POINTER_2_UP:
			// A second pointer going up restarts the gesture like a new press, but only a real
			// ACTION_DOWN resets the tap point, press time, zoomAtPress and multi-touch flag.
			// touchOffset holds the grab point so that dragging sets offset = finger -
			// touchOffset.
			case MotionEvent.ACTION_DOWN:				
				panFramesLeft = 0;
				panFramesLeftY = 0;
				touchHeld = true;
				flingVelocityX = 0;
				flingVelocityY = 0;	
				pressTime = System.currentTimeMillis();
				for (int i = 0; i < touchHistoryX.length; i++){ touchHistoryX[i] = touchHistoryY[i] = 0; }				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					multiTouchUsed = false;
					touchDownTime = SystemClock.uptimeMillis();
					zoomAtPress = zoom;
					tapPoint.set(event.getX(), event.getY());
				}
				touchOffsetX = event.getX() - getOffsetX();
				touchOffsetY = event.getY() - getOffsetY();
				
				if (System.currentTimeMillis() - lastTapTime > 1000){
					lastTapTime = System.currentTimeMillis();
					tapCount = 0;
				}
				break;
			// Records the start distance and zoom for the pinch. The midpoint, rounded to whole
			// pixels, becomes zoomOrigin in level space, and zoomAnchor works out to that same
			// screen midpoint.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_2_DOWN:
				multiTouchUsed = true;
				
				pinchBaseDistance = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
				pinchBaseScale = getZoom();
				
				float x = (int)((event.getX(0) + event.getX(1)) / 2);
				float y = (int)((event.getY(0) + event.getY(1)) / 2);
				zoomOrigin.set((x - offsetX) / zoom, (y - offsetY) / zoom);
				zoomAnchor.set(offsetX + zoomOrigin.x * zoom, 
						offsetY + zoomOrigin.y * zoom);
				pressTime = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				// A five-entry ring of first-pointer positions; entries equal to 0 count as empty
				// when the average is taken, and a press moved over 50 px from tapPoint clears
				// pressTime.
				touchHistoryX[historyIndex] =  event.getX(0);
				touchHistoryY[historyIndex] =  event.getY(0);
				
				historyIndex++;
				if (historyIndex == touchHistoryY.length)
					historyIndex = 0;
				
				float avgX = 0;
				float avgY = 0;
				int hc = 0;
				for (int i = 0; i < touchHistoryX.length; i++){
					if (touchHistoryX[i] != 0){
						avgX += touchHistoryX[i];
						avgY += touchHistoryY[i];
						hc++;
					}
				}
				
				avgX /= hc;
				avgY /= hc;
				try{
					if (Math.sqrt(Math.pow(tapPoint.x - avgX, 2) + Math.pow(tapPoint.y - avgY, 2)) > 50){
						pressTime = 0;
					}
				}catch (Exception e){
					pressTime = 0;
				}
				
				if (event.getPointerCount() == 2){
					multiTouchUsed = true;
					scrolling = true;
					// Pinch zoom is the start zoom times the distance ratio: from 200 px apart at
					// zoom 1 to 300 px gives 1.5. The distance uses the averaged first pointer and
					// the raw second pointer.
					double distance = Math.sqrt(Math.pow(avgX - event.getX(1), 2) + Math.pow(avgY - event.getY(1), 2));
					setZoomTo((float)(pinchBaseScale * (distance / pinchBaseDistance)));

					if (zoom > maxZoom){
						zoom = maxZoom;
						zoomStep = (maxZoom - defaultZoom) / 10;
					}else if (zoom < minZoom){
						zoom = minZoom;
						zoomStep = (defaultZoom - minZoom) / 40;
					}
					
					offsetX = zoomAnchor.x - zoomOrigin.x * zoom;
					offsetY = zoomAnchor.y - zoomOrigin.y * zoom;
					
					
					clampPosition();
				}
				else if (event.getPointerCount() == 1){
					scrolling = true;
					setOffset(event.getX(0) - touchOffsetX, event.getY(0) - touchOffsetY);
				}
			// ACTION_MOVE falls through to here, so three pointers on a move also set zoom to 1.
			case MotionEvent.ACTION_POINTER_3_DOWN:
				if (event.getPointerCount() == 3)
					setZoomTo(1f);
				break;
			case MotionEvent.ACTION_POINTER_1_UP:
				// The remaining finger becomes the new grab point, so the view does not jump when
				// the first pointer lifts.
				touchOffsetX = event.getX(1) - getOffsetX();
				touchOffsetY = event.getY(1) - getOffsetY();

				for (int i = 0; i < touchHistoryX.length; i++){ touchHistoryX[i] = touchHistoryY[i] = 0; }
				break;
			case MotionEvent.ACTION_UP:
				for (int i = 0; i < touchHistoryX.length; i++){ touchHistoryX[i] = touchHistoryY[i] = 0; }
				int elapsed = (int) (System.currentTimeMillis() - lastTapTime);
				// A release within 20 px of the press and at the same zoom counts as a tap, and a
				// second tap within a second of the last one fits the level to the screen.
				if ((zoomAtPress == zoom) && (tapPoint.distanceTo(event.getX(), event.getY()) < 20)){
					if (elapsed < 1000){
						if (++tapCount == 2){						
							fitToScreen();
							tapCount = 0;
						}
					}else{
						tapCount = 0;
					}
				}
				lastTapTime = System.currentTimeMillis();
				pressTime = 0;
				touchHeld = false;
				
				long hold;
				// A single-finger press shorter than 500 ms turns into a fling of displacement /
				// hold * 20 per frame: 100 px in 250 ms gives 8 per m call.
				if (!multiTouchUsed && (hold = (int)(SystemClock.uptimeMillis() - touchDownTime)) < 500){
					float x1 = event.getX() - tapPoint.x;
					float y1 = event.getY() - tapPoint.y;
					flingVelocityX = (x1 / hold) * 20f;
					flingVelocityY = (y1 / hold) * 20f;
				}
				clampPosition();
				scrolling = false;
				break;
		}
		
		lastAction = event.getAction();
		return true;
	}
	
	float[] touchHistoryX = new float[5];
	float[] touchHistoryY = new float[5];
	int historyIndex;
	
	/**
	 * Caps offsets at -offsetX * scale and -offsetY * scale of the level, then, where pitch or
	 * tiltY is nonzero, raises them so the far edge (offset + pitch * scale) is not short of
	 * AngleSurfaceView.k or l, still capped by -rotation and -tiltX. When not panning or touching
	 * and no timed pan is running, a difference from newX, newY starts a five-frame pan there.
	 */
	private void clampPosition(){
		if (currentLevel == null || screenMode == ScreenMode.FixedScreen)
			return;
			
		float scale = currentLevel.getMinScreenSize() / currentLevel.viewWidth * zoom;
		float ofx0 = currentLevel.offsetX * scale;
		float ofy0 = currentLevel.offsetY * scale;
		float offx = currentLevel.rotation * scale;
		float offy = currentLevel.tiltX * scale;
		
		float _x = currentLevel.pitch * scale; 
		float _y = currentLevel.tiltY * scale;

		if (offsetX > -ofx0)
			offsetX = -ofx0;
		if (offsetY > -ofy0)
			offsetY = -ofy0;

		float tmpX = offsetX;
		float tmpY = offsetY;
		
		float newX = Math.min(tmpX, -offx);
		float newY = Math.min(tmpY, -offy);

		if (_x != 0 && newX == tmpX)
			if (offsetX + _x < AngleSurfaceView.k){
				offsetX = AngleSurfaceView.k - _x;
				offsetX = Math.min(offsetX,-offx);
			}
		

		if ( _y != 0 && newY == tmpY)
			if ((offsetY + _y < AngleSurfaceView.l)){
				offsetY = AngleSurfaceView.l - _y;
				offsetY = Math.min(offsetY,-offy);
			}
		if (!(panning || touchHeld) && (newX != offsetX || newY != offsetY)){
			if ((panFramesLeft == 0 && panFramesLeftY == 0))
				startPanTo(newX, newY, 5f);
		}
	}
	@Override
	public void setOffset(float x, float y) {
		offsetX = x;
		offsetY = y;
		clampPosition();
		
		j = true;
	}
	
	/**
	 * FixedScreen refits the view, and afterwards clampPosition and the camera gestures do
	 * nothing.
	 */
	public void setScreenMode(ScreenMode mode) {
		this.screenMode = mode;
		if (mode == ScreenMode.FixedScreen)
			fitToScreen();
	}
	
	/**
	 * fitMode 0 uses the smaller of the two scales, 1 the horizontal one and 2 the vertical one,
	 * and any other value keeps the current zoom. For example k 800 over minScreenSize 400 gives
	 * 2, l 480 over screenScale 300 gives 1.6, so mode 0 sets zoom 1.6 and offsetX 400 - 320 = 80.
	 * Then touchX and touchY shift the view by getZoomScale.
	 */
	public void fitToScreen(){
		if (currentLevel == null)
			return;
		float xScale = AngleSurfaceView.k / currentLevel.getMinScreenSize();
		float yScale = AngleSurfaceView.l / currentLevel.getScreenScale();
		float renderScale = currentLevel.renderScale;
		float offsetY = currentLevel.touchY;
		
		switch (currentLevel.fitMode){
			case 0:
				yScale = Math.min(xScale, yScale);
				setZoomTo(yScale * renderScale);
				break;
			case 1:
				setZoomTo(xScale * renderScale);
				break;
			case 2:
				setZoomTo(yScale * renderScale);
				break;
		}
		
		this.offsetX = AngleSurfaceView.k / 2f - currentLevel.getMinScreenSize() * zoom / 2;
		this.offsetY = AngleSurfaceView.l / 2f - currentLevel.getScreenScale() * zoom / 2;
		
		this.offsetX += currentLevel.touchX * currentLevel.getZoomScale(); 
		// The local offsetY here is the level's touchY, which is why the fields are written
		// through this.
		this.offsetY += offsetY * currentLevel.getZoomScale(); 
		
		currentLevel.onStart();
		
		clampPosition();
	}
		
	public void onDestroy() {
	}
	public void resetCurrentLevel(){
		currentLevel.pause();
	}
	
	/**
	 * Returns the first row with a matching type, or 0 when none matches.
	 */
	public int findLevelIndex(int levelType){
		for (int i = 0; i < levelTable.length; i++)
			if (levelTable[i][0] == levelType)
				return i;
		return 0;
	}
	
	/**
	 * Each line must hold at least three comma-separated integers; otherwise parsing throws and
	 * the table is not built.
	 */
	private void loadLevelTable() {
		String[] lines = LevelAssets.loadLevelLines();
		levelTable = new int[lines.length][3];
		int index = 0;
		for (String line : lines){
			String[] parts = line.split(",");
			levelTable[index++] = new int[]{Integer.parseInt(parts[0]),
					Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
		}	
	}
	
	/**
	 * Returns null when the level's properties fail to load or the scene type is not 17, the only
	 * type that builds a PuzzleLevel.
	 */
	private Scene createLevel(int[] levelRecord) {
		int levelIndex;
		Scene result;
		int sceneType = levelRecord[1];
		levelIndex = levelRecord[2];
		Properties properties = new Properties();
		if (!LevelAssets.loadLevelProperties(properties, levelRecord[1], levelRecord[2]))
			return null;
		
		result = null;
		switch (sceneType) {
		case 17:
			result = new PuzzleLevel(sceneType, levelIndex, this, properties);		
			break;
		}
		
		return result;
	}
	
	public GameBoard() {
		super();
		
		loadLevelTable();
		
		
		// The list is still empty at this point, so the loop registers nothing. Each new instance
		// replaces the three static sounds.
		for (Sound t : (ArrayList<Sound>) sounds)
			register(t);
		register(ouchSound = new Sound(Game.instance, R.raw.ouch));
		register(poolSound = new Sound(Game.instance, R.raw.pool));
		register(poolDoneSound = new Sound(Game.instance, R.raw.pool_done));
	}
	
	public void register(Sound sound){
		sounds.add(sound);
	}
	
	
	
}
