/*
 * Renders the wallpaper at about 25 frames per second. Each frame draws an orthographic
 * background, then optional falling sprites behind the model, the spinning main model, and sprites
 * in front. The mesh is parsed from a text asset in the constructor and again in onSurfaceCreated
 * when the reload preference is set. onSurfaceCreated also reads the speed and feature preferences
 * and builds the drawables. onSurfaceChanged sets the aspect ratio and the sizes and sprite caps
 * that depend on orientation. Touch and sensor code write the volatile fields, which onDrawFrame
 * reads every frame.
 */
package pl.raldavo.lwp.weedlivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ORenderer implements GLSurfaceView.Renderer {

	private Context context;
	private float[] mViewMatrix = new float[16];
	private float[] mProjectionMatrix = new float[16];
	private float[] mModelMatrix = new float[16];
	private float[] mBgMatrix = new float[16];
	private float[] mLightModelMatrix = new float[16];
	private final float[] mLightPosInModelSpace = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
	private final float[] mLightPosInWorldSpace = new float[4];
	private final float[] mLightPosInEyeSpace = new float[4];

	public volatile boolean left;
	public volatile float swapSpeed;
	public volatile float angle2X;
	public volatile float angle2Y;
	public volatile boolean swap;
	private float objScale;
	private float ratio;
	public float angle;
	private float posY;
	private float posZ;
	private Entity mainObject;
	private Entity2 sprite;
	private Background bg;
	private Display mDisplay;
	private long endTime;
	private long dt;
	private long startTime;
	private boolean tabletSize;
	private float dacc;
	public float speed;
	private float baseSpeed;
	private float scale;
	private Obj obj = null;
	/**
	 * Caps on live back and front sprites, set per orientation in onSurfaceChanged; both are zero
	 * until the first surface change.
	 */
	private short MAXWEEDSBACK;
	private short MAXWEEDSFRONT;
	private LinkedList<BgEntity> backList;
	private LinkedList<BgEntity> frontList;
	/**
	 * Milliseconds collected since the last spawn; once it passes 1000 a pair of sprites is added.
	 */
	private long totalTime;
	private boolean falling;
	private long lastTime;
	private boolean onSide;
	private BgEntity bgE;
	private boolean move;
	public volatile boolean sensorActive;
	public volatile boolean isPreview;

	public ORenderer(Context c) {
		this.context = c;
		WindowManager mWindowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		this.mDisplay = mWindowManager.getDefaultDisplay();

		this.baseSpeed = 1.5f;
		this.speed = baseSpeed;
		left = false;
		dacc = 0.25f;
		scale = 4;
		objScale = 0.9f;
		startTime = System.currentTimeMillis();
		backList = new LinkedList<BgEntity>();
		frontList = new LinkedList<BgEntity>();
		// The low quality preference picks the smaller mesh asset; onSurfaceCreated then picks the
		// matching texture.
		SharedPreferences preferences = c.getSharedPreferences("pl.raldavo.lwp.weedlivewallpaper_preferences", Context.MODE_PRIVATE);
		boolean isLowQ = preferences.getBoolean("pref_key_low", false);
		if (isLowQ) {
			obj = parseFile("objectLow.mmd");
		} else {
			obj = parseFile("object.mmd");
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		limitFps();
		/*
		 * add entities every ~1sec (entity limit on screen). Entities leave
		 * screen if they pass kill height
		 */
		if (falling) {
			// This clock wraps every 10 s. At a wrap deltaTime is near -10000, and abs() then
			// still triggers a spawn on the next frame.
			long timeFromAppStart = SystemClock.uptimeMillis() % 10000L;
			// At most one back and one front sprite are added per second, each only while its list
			// is under its cap.
			if (Math.abs(this.totalTime) > 1000) {
				if (backList.size() < MAXWEEDSBACK) {
					backList.add(new BgEntity(onSide, true));
				}
				if (frontList.size() < MAXWEEDSFRONT) {
					frontList.add(new BgEntity(onSide, false));
				}
				this.totalTime = 0;
			}
			int deltaTime = (int) (timeFromAppStart - lastTime);
			this.totalTime += deltaTime;
			this.lastTime = timeFromAppStart;
		}

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// The light sits at (0,1,-1) in world space and is carried into eye space by the view
		// matrix.
		Matrix.setIdentityM(mLightModelMatrix, 0);
		Matrix.translateM(mLightModelMatrix, 0, 0.0f, 1.0f, -1.0f);
		Matrix.multiplyMV(mLightPosInWorldSpace, 0, mLightModelMatrix, 0, mLightPosInModelSpace, 0);
		Matrix.multiplyMV(mLightPosInEyeSpace, 0, mViewMatrix, 0, mLightPosInWorldSpace, 0);
		// A released fling hands over its speed; clearing swap makes it apply only once.
		if (swap) {
			speed = swapSpeed;
			swap = false;
		}
		// Speed decays by dacc per frame toward ±baseSpeed, and its sign keeps the last spin
		// direction. For example, a fling of 25 with base 1.5 takes 94 frames, about 3.8 s, to
		// settle at 1.5.
		if (speed > baseSpeed)
			speed -= dacc;
		else if (speed < -baseSpeed)
			speed += dacc;
		angle += speed;
		// Past ±360 the angle is reset to 0 instead of reduced by 360, so the step skipped is less
		// than one frame's speed.
		angle = angle > 360 || angle < -360 ? 0 : angle;
		// BACKGROUND IN----------------
		Matrix.setIdentityM(mBgMatrix, 0);
		Matrix.translateM(mBgMatrix, 0, 0, 0, 0);
		// Orthographic box with half-height scale, widened by the aspect ratio, so the background
		// size does not depend on depth.
		Matrix.orthoM(mProjectionMatrix, 0, -ratio * scale, ratio * scale, -scale, scale, 0, 20);
		bg.draw(this.mViewMatrix, mBgMatrix, mProjectionMatrix);

		// ENTITIES IN -----------------

		// construct model matrix (scale rotate)
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
		// Perspective frustum with near plane 1 and far plane 20; sprites at z -1.5 or -6 and the
		// model at -3 or -4 lie inside it.
		Matrix.frustumM(mProjectionMatrix, 0, -ratio, ratio, -1, 1, 1, 20);
		if (falling) {
			for (int i = 0, l = backList.size(); i < l; i++) {
				Matrix.setIdentityM(mModelMatrix, 0);
				Matrix.translateM(mModelMatrix, 0, backList.get(i).posX, backList.get(i).posY, backList.get(i).posZ);
				Matrix.rotateM(mModelMatrix, 0, 0, 0, 1, 0);
				Matrix.scaleM(mModelMatrix, 0, backList.get(i).scale, backList.get(i).scale, backList.get(i).scale);
				sprite.draw(mViewMatrix, mModelMatrix, mProjectionMatrix);
				// Sprites move after they are drawn. Removal runs in a separate iterator pass, so
				// the indexed loop never sees the list shrink.
				backList.get(i).tick();
			}
			for (Iterator<BgEntity> iterator = backList.iterator(); iterator.hasNext();) {
				bgE = iterator.next();
				if (bgE.posY < bgE.kill) {
					iterator.remove();
				}
			}
		}
		Matrix.setIdentityM(mModelMatrix, 0);
		// Position and objScale come from onSurfaceChanged for the current orientation.
		Matrix.translateM(mModelMatrix, 0, 0, posY, posZ);
		Matrix.scaleM(mModelMatrix, 0, objScale, objScale, objScale);

		// Tilt is multiplied in before the spin, so the model spins about its own y axis inside
		// the tilted frame.
		if (move && sensorActive) {
			Matrix.rotateM(mModelMatrix, 0, angle2X, 0, 1, 0);
			Matrix.rotateM(mModelMatrix, 0, angle2Y, 1, 0, 0);
		}
		Matrix.rotateM(mModelMatrix, 0, angle, 0, 1, 0);
		// draw main object
		mainObject.draw(mViewMatrix, mModelMatrix, mProjectionMatrix);

		if (falling) {
			// front entities
			for (int i = 0, l = frontList.size(); i < l; i++) {
				Matrix.setIdentityM(mModelMatrix, 0);
				Matrix.translateM(mModelMatrix, 0, frontList.get(i).posX, frontList.get(i).posY, frontList.get(i).posZ);
				Matrix.rotateM(mModelMatrix, 0, 0, 0, 1, 0);
				Matrix.scaleM(mModelMatrix, 0, frontList.get(i).scale, frontList.get(i).scale, frontList.get(i).scale);
				sprite.draw(mViewMatrix, mModelMatrix, mProjectionMatrix);
				frontList.get(i).tick();
			}
			// remove not active entities
			for (Iterator<BgEntity> iterator = frontList.iterator(); iterator.hasNext();) {
				bgE = iterator.next();
				if (bgE.posY < bgE.kill) {
					iterator.remove();
				}
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Width over height; this ratio is the horizontal half-extent of both projections.
		ratio = (float) width / height;
		GLES20.glViewport(0, 0, width, height);

		Matrix.setIdentityM(mBgMatrix, 0);
		Matrix.translateM(mBgMatrix, 0, 0, 0, -6f);

		tabletSize = context.getResources().getBoolean(R.bool.isTablet);

		// Portrait (rotation 0 or 180) versus landscape. Each branch sets camera distance, sizes
		// and sprite caps; the phone branches keep whatever objScale was set before.
		if (this.mDisplay.getRotation() != Surface.ROTATION_90 && this.mDisplay.getRotation() != Surface.ROTATION_270) {
			if (tabletSize) {
				scale = 2.9f;
				objScale = 1.2f;
				// onSide becomes BgEntity's bound flag, which selects the wider horizontal spread.
				onSide = true;
				MAXWEEDSBACK = 40;
				MAXWEEDSFRONT = 10;
			} else {
				scale = 4;
				onSide = false;
				MAXWEEDSBACK = 35;
				MAXWEEDSFRONT = 5;
			}
			posZ = -4.0f;
			posY = 0.0f;
		} else {
			if (tabletSize) {
				scale = 3;
				objScale = 0.7f;
				posY = 0.0f;
				onSide = false;
				MAXWEEDSBACK = 10;
				MAXWEEDSFRONT = 5;
			} else {
				scale = 2;
				onSide = true;
				MAXWEEDSBACK = 25;
				MAXWEEDSFRONT = 10;
			}
			posZ = -3.0f;
			posY = -0.5f;
		}

	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		SharedPreferences preferences = context.getSharedPreferences("pl.raldavo.lwp.weedlivewallpaper_preferences", Context.MODE_PRIVATE);
		// Speed choices 1, 2 and 3 set a base spin of 1.5, 2.5 or 4 degrees per frame; any other
		// value keeps the current speed.
		int s = Integer.parseInt(preferences.getString("pref_key_speed", "0"));
		falling = preferences.getBoolean("pref_key_falling", false);
		move = preferences.getBoolean("pref_key_pers", false);
		// Asks for the mesh to be parsed again. Only the real wallpaper, not the preview, clears
		// the flag, so both pick up the new mesh.
		boolean reload = preferences.getBoolean("reload", false);
		if (reload) {
			boolean isLowQ = preferences.getBoolean("pref_key_low", false);
			if (isLowQ) {
				obj = parseFile("objectLow.mmd");
			} else {
				obj = parseFile("object.mmd");
			}
			if (!isPreview) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("reload", false);
				editor.commit();
			}
		}
		if (s == 1) {
			baseSpeed = 1.5f;
			speed = 1.5f;
		} else if (s == 2) {
			baseSpeed = 2.5f;
			speed = 2.5f;
		} else if (s == 3) {
			baseSpeed = 4f;
			speed = 4f;
		}
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		// Enable alpha
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Camera at the origin, looking down -z with y up.
		Matrix.setLookAtM(mViewMatrix, 0, 0.0f, 0.0f, 0.0f, 0f, 0f, -4.0f, 0.0f, 1.0f, 0.0f);

		// If an asset fails to open, the stack trace is printed and the drawables keep their
		// earlier values, which are null on first creation.
		try {
			boolean isLowQ = preferences.getBoolean("pref_key_low", false);
			if (isLowQ) {
				mainObject = new Entity(obj, this.context.getAssets().open("texLow.png"));
			} else {
				mainObject = new Entity(obj, this.context.getAssets().open("tex.png"));
			}
			sprite = new Entity2(this.context.getAssets().open("texWeedBg.png"), 1);
			bg = new Background(this.context.getAssets().open("bg2.png"), 5);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parsed mesh: a flat float array and its vertex count, passed to Entity.
	 */
	class Obj {
		public float[] data;
		public int vertCount;

		public Obj(float[] data, int count) {
			this.data = data;
			this.vertCount = count;
		}
	}

	private Obj parseFile(String filename) {

		try {
			// first line: vertex count, second line: array size, then one float per line
			InputStream fstream = this.context.getAssets().open(filename);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			int verticiesCount = Integer.parseInt(br.readLine());
			// The body must hold no more floats than arrSize, since f is sized from this header.
			// The method returns null if reading fails.
			int arrSize = Integer.parseInt(br.readLine());
			int i = 0;
			float[] f = new float[arrSize];
			while ((strLine = br.readLine()) != null) {
				f[i] = Float.parseFloat(strLine);
				i++;
			}

			in.close();
			return new Obj(f, verticiesCount);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sleeps out the rest of a 40 ms frame, measured from the end of the previous call; for
	 * example, 15 ms of work is followed by a 25 ms sleep.
	 */
	private void limitFps() {
		this.endTime = System.currentTimeMillis();
		this.dt = this.endTime - this.startTime;
		// MAKE 25 FPS
		if (dt < 1000 / 25) {
			try {
				Thread.sleep((1000 / 25) - dt);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The timer is reset after the sleep, so the next measurement covers only that frame's
		// work.
		startTime = System.currentTimeMillis();
	}
}
