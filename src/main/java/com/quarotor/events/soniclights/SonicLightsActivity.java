/*
 * Turns a phone into one light of a crowd show: the screen colour, window brightness, camera torch
 * and vibrator react to short numeric codes that arrive by sound, by socket, from a timed JSON
 * script or with the launching intent. Each code is a list of one-digit strings, and decodeSignal
 * picks the action from the list's size and first digit, with most actions limited to the device's
 * groupNumber. Looping effects are a start flag plus a background thread that sleeps one period
 * and posts the next animation cycle to the main thread, so clearing the flag ends both the loop
 * and the painting. Time-based work adds timeDifference, the NTP offset found by NetworkTimeTask,
 * to the device clock, and three runnables poll every 16 ms for a script start, the next script
 * entry or a synced socket code. Group colours are kept in the default SharedPreferences keyed by
 * group number, and beacon ranging can move the device to another group at any time.
 */
package com.quarotor.events.soniclights;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.estimote.sdk.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.quarotor.events.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SurfaceHolder.Callback methods at the end only pass a surface to the camera when one is
 * already open; the torch path in strobeFlashLight gives the camera a SurfaceTexture of its own
 * instead.
 */
public class SonicLightsActivity extends Activity implements Serializable, SurfaceHolder.Callback
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shown as the group number on the debug labels while winning-beacon info is displayed, in
	 * place of the device's own groupNumber.
	 */
	private static final int GLOBAL_GROUP_NUMBER = 9;
	/**
	 * The winner check in decodeSignal scores proximity as 1 immediate, 2 near, 3 far and 0
	 * unknown, so with this threshold only immediate or near can win.
	 */
	private static final int PROXIMITY_THRESHOLD = 2;
	private static final int RAPID_FIRE_MODE_CODE_SIZE = 2;
	/**
	 * Group this device belongs to, first from the launching intent and then from beacon ranging.
	 * Most decoded codes compare their group digit with it, and it is also the SharedPreferences
	 * key under which the group's colour is stored.
	 */
	public int groupNumber = 0;
	/**
	 * Beacon values copied from the beacon manager on each group callback; they are only read to
	 * fill the debug labels.
	 */
	private int beaconID = 0;
	private Utils.Proximity beaconProximity = Utils.Proximity.UNKNOWN;
	private double beaconDistance = 0;
	/**
	 * Winning-beacon values copied in didDetermineWinningBeacon and checked by the four-digit
	 * winner branch of decodeSignal; an ID or distance of zero never passes that check.
	 */
	private int winningBeaconID = 0;
	private Utils.Proximity winningBeaconProximity = Utils.Proximity.UNKNOWN;
	private double winningBeaconDistance = 0;
	/**
	 * Sliding windows of recent readings: magSync and freqSync drop the oldest entry once the size
	 * passes 5 and then add the new one, so each average covers at most six samples.
	 */
	private ArrayList<Double> recentSoundFrequenciesArray = new ArrayList<Double>();
	private ArrayList<Double> recentSoundMagnitudesArray = new ArrayList<Double>();
	/**
	 * Divisor that turns the average RMS volume into a level on a 0 to 255 scale in magSync; it
	 * moves by 1 per sample and stays between 4 and 100.
	 */
	private float ampSyncSensitivity = 15;
	/**
	 * Divisor for the average pitch in freqSync; it moves by 1 per sample and stays between 5 and
	 * 100.
	 */
	private float freqSyncSensitivity = 20;
	/**
	 * startColorSequence marks that this group has a colour of its own (code 0 for this group) and
	 * startSameColorSequence that one colour covers all groups (code 1 n). turnOff reads both to
	 * choose between going black and restoring colour.
	 */
	private boolean startColorSequence = false;
	private boolean startSameColorSequence = false;
	private boolean startStrobeFlashlight = false;
	/**
	 * inverse swaps which of group colour and the quiet colour goes with loud and quiet sound;
	 * insensitive, with its pause flag, limits how often loud samples repaint.
	 */
	private boolean startMagColorSensitivity = false;
	private boolean inverseMagColorSensitivity = false;
	private boolean insensitiveMagColorSensitivity = false;
	private boolean pauseInsensitiveMagColorSensitivity = false;
	private boolean startFreqColorSensitivity = false;
	private boolean startGroupLoop = false;
	/**
	 * Each start flag of a looping effect both keeps its loop thread alive and lets its animation
	 * listeners paint, since every listener checks the same flag on each frame.
	 */
	private boolean startSparkle = false;
	private boolean startSlowPulse = false;
	private boolean startSingleFlash = false;
	private boolean startDoubleFlash = false;
	private boolean startSlowStrobe = false;
	private boolean startFastStrobe = false;
	private boolean startIntroPulse = false;
	/**
	 * Set while a loud colour (magSync) or full alpha (freqSync) is showing, so the normal paint
	 * at the end of those methods is skipped; a posted runnable clears it.
	 */
	private boolean pauseColorChange = false;
	/**
	 * Remember which looping effect blackOut interrupted, so turnOff can restart that one;
	 * stopLoopingColorEffects clears them all.
	 */
	private boolean pauseSparkleFromBlackout = false;
	private boolean pauseSlowPulseFromBlackout = false;
	private boolean pauseSingleFlashFromBlackout = false;
	private boolean pauseDoubleFlashFromBlackout = false;
	private boolean pauseSlowStrobeFromBlackout = false;
	private boolean pauseFastStrobeFromBlackout = false;
	/**
	 * Chooses the 1800 ms sparkle period over 4850 ms; both code paths that start a sparkle set it
	 * true.
	 */
	private boolean sparkleFast = false;
	/**
	 * True between a blackout code and the code that lifts it; while set, group loops do not start
	 * and the beacon callback does not repaint.
	 */
	private boolean blackedOut = false;
	private boolean strobeFlashlightOn = false;
	/**
	 * True once a code 6 effect names this group; while set, a new group colour is stored without
	 * a repaint, and the spotlight blackout (code 7 3 g) leaves this device lit.
	 */
	private boolean startLoopingColorEffects = false;
	/**
	 * Chooses what the debug labels show: this device's beacon and group when false, the winning
	 * beacon when true.
	 */
	private boolean toggleWinningBeaconInfo = false;
    /**
     * Static, so the camera outlives any one activity instance; it is opened in strobeFlashLight,
     * released by the strobe stop paths and onDestroy, and null whenever none is held.
     */
    private static Camera cam = null;
    /**
     * Field initialisers run while the activity is constructed on the main thread, so every
     * Handler here posts its work to the main thread; the loop threads post each cycle through the
     * non-animation ones.
     */
    private Handler flashLightHandler = new Handler();
    private Handler sparkleHandler = new Handler();
    private Handler sparkleAnimationHandler = new Handler();
    private Handler slowPulseHandler = new Handler();
    private Handler slowPulseAnimationHandler = new Handler();
    private Handler singleFlashHandler = new Handler();
    private Handler singleFlashAnimationHandler = new Handler();
    private Handler doubleFlashHandler = new Handler();
    private Handler doubleFlashAnimationHandler = new Handler();
    private Handler slowStrobeHandler = new Handler();
    private Handler slowStrobeAnimationHandler = new Handler();
    private Handler fastStrobeHandler = new Handler();
    private Handler fastStrobeAnimationHandler = new Handler();
    private Handler introPulseHandler = new Handler();
    private Handler introPulseAnimationHandler = new Handler();
    private Handler groupLoopHandler = new Handler();
	/**
	 * Index into colorsArray of the colour last set for this group; groupLoopSlow fades from it,
	 * and the beacon callback repaints only when a new index differs from it.
	 */
	private int currentColorIndex;
	/**
	 * Zero-based index set by code 1 n; effects use it instead of the group colour while
	 * startSameColorSequence holds, and code 3 flashes it.
	 */
	private int allGroupsColor;
	private SonicSignalDetector ssd;
	/**
	 * Edge flag shared by timerFired and timerSyncFired: an action fires only when its target is
	 * reached while this is still false, so a target is acted on once.
	 */
	private boolean timeReached = false;
	private boolean scriptStarted = false;
	/**
	 * Each runnable reposts itself every 16 ms only while its flag is true. A restart clears the
	 * flag, removes pending posts, sets the flag again and posts, so it replaces the pending tick
	 * instead of adding one.
	 */
	private boolean displayHandlerRun = false;
	private boolean scriptHandlerRun = false;
	private boolean syncHandlerRun = false;
	private Handler displayHandler = new Handler();
	private Handler scriptHandler = new Handler();
	private Handler syncHandler = new Handler();
	/**
	 * Seconds to add to the device clock to get NTP time, written by NetworkTimeTask and 0 until a
	 * query succeeds. Example: a server 1.5 s ahead gives 1.5, and every adjusted date adds 1500
	 * ms.
	 */
	private float timeDifference;
	/**
	 * Today's date at the hour and minute of a five-digit start code; each script entry's time is
	 * counted in seconds from here.
	 */
	private Date startScriptDate;
	/**
	 * Array of entries with string fields "time" (seconds from startScriptDate) and "id" (a digit
	 * string that becomes a code), read from the cache by getScript.
	 */
	private JSONArray lightShowScript;
	private JSONObject dict;
	/**
	 * First script entry playbackLoop still looks at; playScript resets it to 0.
	 */
	private int startIndex;
	private boolean loop;
	private boolean loopSet;
	private String lightShowJSON;
	private SurfaceHolder mHolder;
	/**
	 * Target moment and code for timerSyncFired, set by a timed socket code for this group, by
	 * manageGroupOrchestra for this group, or by a change of group.
	 */
	private Date syncDate;
	private ArrayList<String> syncCode;
	private SocketSignalDetector skd;
	private ViewPager pager;
	private WizardPagerAdapter adapter;
	private BeaconGroupManager bgm;
	private TextView debugPanel;
	private TextView groupNumText;
	private TextView beaconIDText;
	private TextView beaconProximityText;
	private TextView beaconDistanceText;
	private TextView millisecondsText;
	private TextView timeText;
	private TextView scriptUpdatedText;
	private View view;
	private RelativeLayout layout;
	private Typeface myTypeface;
	private ImageButton infoButton;
	private ImageButton infoCloseButton;
	private View infoView;
	private TextView promoText;
	private View promoView;
	private ImageButton promoButton;
	private TextView closeNowText;
	private TextView backToExperienceText;
    private Button winningBeaconInfoButton;
    private int slowPulseLoopCount;
	/**
	 * Colour codes arrive 1-based and callers subtract 1, so code 3 gives index 2; index 7 is
	 * white and index 8 grey.
	 */
	private static final int[] colorsArray = new int[]{Color.rgb(36,163,29), Color.rgb(15,154,210), Color.rgb(146,35,198), Color.rgb(222,104,22), Color.rgb(220,196,41), Color.rgb(221,0,15), Color.rgb(198,27,160), Color.WHITE, Color.rgb(147, 147, 147)};
	/**
	 * Latest looping effect per group with its start date and period, kept by
	 * manageGroupOrchestra; timerSyncFired and the group-change callback use it to join an effect
	 * that is already running.
	 */
	private HashMap<Integer, GroupOrchestra> allGroupEffectsAndStartTimes = new HashMap<Integer, GroupOrchestra>();

	/**
	 * Sets up a portrait screen that stays on, finds the views, decodes any code handed over with
	 * the launch intent and wires the info and exit buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_sonic_lights);
		
		view = this.getWindow().getDecorView().getRootView();
	
		// Most effects paint this container's background colour or alpha.
		layout = (RelativeLayout) findViewById(R.id.container);
	
		myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Tungsten_Semibold.otf");
		
		Intent intent = getIntent();
		
		// A launch code is decoded right away; layout has been found just above, and decodeSignal
		// paints it on many paths.
		if(intent.getSerializableExtra("code")!=null)
		{
			groupNumber = intent.getIntExtra("groupNumber", 0);
			// The extra is read as a list of one-digit strings, the shape decodeSignal expects.
			ArrayList<String> tempCode = (ArrayList<String>) intent.getSerializableExtra("code");
			decodeSignal(tempCode);
			Log.i("Main", "SIGNAL RECEIVED IN MAIN ACTIVITY " + tempCode);
		}
		
		// The debug labels are found here, before the info buttons can hide or show them in
		// showInfo and closeInfo.
		addDebugViews();
		
		infoView = findViewById(R.id.info_view);
		promoView = findViewById(R.id.promo_view);
		
		infoButton = (ImageButton) findViewById(R.id.info_button);
		infoCloseButton = (ImageButton) findViewById(R.id.info_close_button);

		closeNowText = (TextView) findViewById(R.id.close_now_text);
		closeNowText.setTypeface(myTypeface);
		
		backToExperienceText = (TextView) findViewById(R.id.back_to_experience_text);
		backToExperienceText.setTypeface(myTypeface);
		
		infoButton.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 Log.i("Main", "SONIC LIGHTS CLICKED INFO BUTTON");
	        	 showInfo();
	         }
	     });
		
		infoCloseButton.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 closeInfo();
	         }
	     });
		
		backToExperienceText.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 closeInfo();
	         }
	     });
		
		closeNowText.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 exitSonicLights();
	         }
	     });
	}
	
    /**
     * Builds the two-page debug pager once and styles the debug labels. It runs again when code 2
     * 3 1 turns debugging on, so the adapter and pager are created only when missing, while
     * visibility and styling are applied on every call.
     */
    private void addDebugViews()
    {
		if (adapter == null) 
		{
			adapter = new WizardPagerAdapter();
			
			if(pager == null)
			{
				pager = (ViewPager) findViewById(R.id.pager);
				pager.setAdapter(adapter);
			}
		}
		
		// The shared debug flag decides whether the pager is shown at all.
		if(SonicLights.sharedSonicLights().debug)
		{
	        pager.setVisibility(View.VISIBLE);
		}
		else
		{
	        pager.setVisibility(View.GONE);
		}
		
		// Light grey at alpha 153 of 255, about 60 percent opaque.
		int labelColor = Color.argb(153, Color.red(Color.LTGRAY), Color.green(Color.LTGRAY), Color.blue(Color.LTGRAY));
		
		// Each label may be missing from the layout, so each is styled only if found.
		groupNumText = (TextView) findViewById(R.id.groupnumber);
		if(groupNumText!=null)
		{
			groupNumText.setTypeface(myTypeface);
			groupNumText.setTextColor(labelColor);
		}

		beaconIDText = (TextView) findViewById(R.id.beaconid);
		if(beaconIDText!=null)
		{
			beaconIDText.setTypeface(myTypeface);
			beaconIDText.setTextColor(labelColor);
		}


		beaconProximityText = (TextView) findViewById(R.id.beaconproximity);
		if(beaconProximityText!=null)
		{
			beaconProximityText.setTypeface(myTypeface);
			beaconProximityText.setTextColor(labelColor);
		}


		beaconDistanceText = (TextView) findViewById(R.id.beacondistance);
		if(beaconDistanceText!=null)
		{
			beaconDistanceText.setTypeface(myTypeface);
			beaconDistanceText.setTextColor(labelColor);
		}


		millisecondsText = (TextView) findViewById(R.id.milliseconds);
		if(millisecondsText!=null)
		{
			millisecondsText.setTypeface(myTypeface);
			millisecondsText.setTextColor(labelColor);
		}


		timeText = (TextView) findViewById(R.id.time);
		if(timeText!=null)
		{
			timeText.setTypeface(myTypeface);
			timeText.setTextColor(labelColor);
		}
		
		
		scriptUpdatedText = (TextView) findViewById(R.id.scriptUpdated);
		if(scriptUpdatedText!=null)
		{
			scriptUpdatedText.setTypeface(myTypeface);
			scriptUpdatedText.setTextColor(labelColor);
		}

    }
    
	/**
	 * Called every 16 ms by displayRunnable while waiting for the script start. It measures the
	 * seconds left until startScriptDate on the NTP-adjusted clock, starts the script once that is
	 * under 2 ms, and then stops its own polling.
	 */
	private void timerFired() 
	{
		Date now = new Date();
		final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		// timeDifference is in seconds; times 1000 gives the offset in milliseconds, and the cast
		// drops any fraction.
		float tFloat = timeDifference * 1000;
		long t = (long) tFloat;
		final Date dateAdjusted = new Date(now.getTime() + t);
	
		if(SonicLights.sharedSonicLights().debug)
		{	
			runOnUiThread(new Runnable(){
			    public void run() {

					timeText.setText("Time: " + timeFormat.format(dateAdjusted.getTime()));
			    }
			});
		}

		// Positive while the start lies ahead of the adjusted clock.
		long diffInMs = startScriptDate.getTime() - dateAdjusted.getTime();
		float diffInSec = (float) (diffInMs / 1000.0);

		// A negative difference also passes, so a start that slipped by between ticks still fires.
		// Example: start 20:00:00.000 and adjusted now 20:00:00.010 give -0.01, which starts the
		// script.
		if(diffInSec < .002)
		{	
			// timeReached makes the start run once even if another tick arrives before polling
			// ends.
			if(!timeReached)
			{
				Log.i("Main", "ROBIN TIME REACHED DIFF " + diffInSec);
				
				try {
					scriptStarted = true;
					playScript();
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
				// Clearing the flag keeps displayRunnable from posting itself again after this
				// call returns, which ends the countdown.
				displayHandler.removeCallbacks(displayRunnable);
				displayHandlerRun = false;
			}

			timeReached = true;
		}
    	else
    	{
    		timeReached = false;
    	}
	}
	
	/**
	 * Ticks about 60 times a second; the flag is read after timerFired so that timerFired can end
	 * the chain from inside.
	 */
	private Runnable displayRunnable = new Runnable() 
	{
	    @Override
	    public void run() 
	    {
	    	timerFired();

	        if(displayHandlerRun)
	        {
	        	displayHandler.postDelayed(this, 16);
	        }
	    }
	};
	
	/**
	 * Runs a playbackLoop pass on each tick while scripted playback is on; a JSON error in a pass
	 * is printed and the ticks go on.
	 */
	private Runnable scriptRunnable = new Runnable() 
	{
	    @Override
	    public void run() 
	    {
			try 
			{
				playbackLoop();
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
	        if(scriptHandlerRun)
	        {
	        	scriptHandler.postDelayed(this, 16);
	        }
	    }
	};
	
	/**
	 * Ticks timerSyncFired until it clears syncHandlerRun.
	 */
	private Runnable syncRunnable = new Runnable() 
	{
	    @Override
	    public void run() 
	    {
	    	timerSyncFired();

	        if(syncHandlerRun)
	        {
	        	syncHandler.postDelayed(this, 16);
	        }
	    }
	};
	
	/**
	 * Waits for syncDate on the NTP-adjusted clock and decodes syncCode once the difference falls
	 * between 50 ms late and 2 ms early. A target more than 50 ms in the past is moved forward by
	 * whole periods of this group's stored effect; with no stored effect, or no target at all, the
	 * polling stops.
	 */
	private void timerSyncFired() 
	{
		if(syncDate!=null)
		{
			Date now = new Date();
			float androidDifference = 0; // increase to fire earlier, decrease to fire later
			float tFloat = (timeDifference * 1000) + androidDifference;
			long t = (long) tFloat;
			Date dateAdjusted = new Date(now.getTime() + t);
	
			// Seconds until the target; negative once it has passed.
			float diffInSec = (float) ((syncDate.getTime() - dateAdjusted.getTime())/1000.0);

			// The window is 52 ms wide, so a 16 ms tick always lands in it at least once unless
			// the main thread stalls.
			if(diffInSec < .002 && diffInSec > -0.05)
			{
				// Polling ends before the decode, so the code is applied once for this target.
				if(!timeReached)
				{
					Log.i("Main", "ROBIN TIME REACHED DIFF " + diffInSec);
					syncHandler.removeCallbacks(syncRunnable);
					syncHandlerRun = false;
					decodeSignal(syncCode);
				}
	
				timeReached = true;
			}
			else if(diffInSec < -0.05)
			{
				// A late target is rebuilt from the stored effect, not from the old syncDate, so
				// each late tick starts again from the effect's original start date.
				Log.i("Main", "ROBIN EFFECT IS IN PAST SO SYNC " + diffInSec);
				
				// Only this device's group entry is used; groups without one stop the sync.
				if(allGroupEffectsAndStartTimes.get(groupNumber)!=null)
				{
					GroupOrchestra groupEffect = allGroupEffectsAndStartTimes.get(groupNumber);
					ArrayList<String> effectCode = groupEffect.getCode();
					syncCode = effectCode;
					float effectDuration = groupEffect.getEffectDuration();
					Date effectDate = groupEffect.getDate();
					syncDate = effectDate;
					
					// Adds whole periods until the target is at least one second minus a period
					// ahead. Example: period 0.5 s, effect started 3.2 s ago: the difference goes
					// -3.2, -2.7, ... 0.3, then 0.8, where 0.5 + 0.8 = 1.3 ends the loop, so the
					// next cycle is aimed 0.8 s ahead.
					while(effectDuration + diffInSec < 1)
					{	
						System.out.println("EFFECT DURATION + DIFF IN SEC " + (effectDuration + diffInSec));

						long effectDurationLong = (long) (effectDuration * 1000);
						syncDate = new Date(syncDate.getTime() + effectDurationLong);
						
						diffInSec = (float) ((syncDate.getTime() - dateAdjusted.getTime())/1000.0);
						
						System.out.println("EFFECT DIFF IN SEC " + diffInSec);
					}
				}
				else
				{
					syncHandler.removeCallbacks(syncRunnable);
					syncHandlerRun = false;
				}

				timeReached = false;
			}
			else
			{
				// Still more than 2 ms early: polling goes on, and timeReached is cleared so the
				// window can fire.
				Log.i("Main", "ROBIN STUCK IN LOOP");
				timeReached = false;
			}
		}
		else
		{
			// Without a target there is nothing to wait for, so the chain ends.
			syncHandler.removeCallbacks(syncRunnable);
			syncHandlerRun = false;
		}
	}
	
	/**
	 * Reads the serialized JSON text cached by the script download and keeps its "script" array in
	 * lightShowScript, then stamps the debug label with the device time. A missing file or any
	 * read or parse failure is printed and leaves the earlier lightShowScript in place, null if
	 * none was read yet.
	 */
	private void getScript()
	{
        ObjectInputStream in = null;
        JSONObject jsonObject = null;
		
        try 
		{
			in = new ObjectInputStream(new FileInputStream(new File(new File(getCacheDir(), "") + "script.srl")));
			// The cached object is read as one String holding a JSON object.
			jsonObject = new JSONObject((String) in.readObject());

			lightShowScript = (JSONArray) jsonObject.get("script");
		} 
		catch (StreamCorruptedException e) {
			e.printStackTrace();
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		} 
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		finally {
			// The stream is closed whenever it was opened, whether reading succeeded or not.
			if(in != null) {
				try {
					in.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(SonicLights.sharedSonicLights().debug)
		{
			final Date now = new Date();
			final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

			runOnUiThread(new Runnable(){
			    public void run() {

			    	scriptUpdatedText.setText("Script Updated: " + timeFormat.format(now.getTime()));
			    }
			});
		}
	}

	/**
	 * Starts scripted playback from the first entry; an empty script does nothing. If loop is
	 * already set, pending script ticks are removed and loop cleared before one pass runs;
	 * otherwise loop is set, so the pass keeps rescheduling itself.
	 */
	private void playScript() throws JSONException
	{
		startIndex = 0;
		
	    if(lightShowScript.length() > 0)
	    {
	    	if(loop)
	    	{	
				scriptHandler.removeCallbacks(scriptRunnable);
				scriptHandlerRun = false;
	    		loop = false;
	    		loopSet = false;
	    		
	  	    	playbackLoop();
	    	}
	    	else
	    	{
	    		loop = true;
	    		
	  	    	playbackLoop();
	    	}
	    }
	}

	/**
	 * One pass over the entries from startIndex: an entry fires when its time has been reached and
	 * is at most 100 ms old, and an entry already further behind is not fired. While loop is set
	 * the pass schedules another 16 ms later, and once startIndex passes the last entry the
	 * playback state is cleared.
	 */
	private void playbackLoop() throws JSONException
	{
		for(int x = startIndex; x < lightShowScript.length(); x++)
		{
			Date now = new Date();

			// Same NTP adjustment as timerFired, so script entries and the countdown share one
			// clock.
			long t = (long) (timeDifference * 1000);
			Date dateAdjusted = new Date(now.getTime() + t);
			long diffInMs = startScriptDate.getTime() - dateAdjusted.getTime();
			float timeInterval = -(float) (diffInMs / 1000.0); // seconds elapsed since the script start
			
			dict = lightShowScript.getJSONObject(x);
	
			// Entry times are strings of seconds and may have fractions, such as "12.5".
			String timeLapseString = (String) dict.get("time");
			float timeLapse = Float.parseFloat(timeLapseString);
			String signalID = (String) dict.get("id");

			// Example: start 20:00:00 and entry time "12.5": at adjusted 20:00:12.540 the elapsed
			// 12.54 s is past 12.5 and the gap 0.04 is under 0.1, so it fires; at 20:00:12.650 the
			// gap 0.15 is too large and the entry is not fired.
			if(timeLapse <= timeInterval && Math.abs(timeInterval - timeLapse) < .1)
			{
				scriptStarted = true;
				
				// The id splits into one-character strings, so "615" becomes [6, 1, 5], the same
				// shape sound and socket codes have; this one would toggle effect 1 for group 5.
				char[] cArray = signalID.toCharArray();
				ArrayList<String> list = new ArrayList<String>(cArray.length);
				
				for (char c : cArray)
				{
				    list.add(String.valueOf(c));
				}

				decodeSignal(list);

				// The next pass starts after the entry that fired, so fired entries are not
				// checked again.
				startIndex = x + 1;

				if(x >= lightShowScript.length())
				{
					loop = false;
					scriptStarted = false;
				}
			}
		}
		
		// While loop is set, the next pass is posted 16 ms out after pending ticks are removed.
		if(loop)
		{
			scriptHandler.removeCallbacks(scriptRunnable);
			scriptHandlerRun = false;
			
	        scriptHandlerRun = true;
	        scriptHandler.postDelayed(scriptRunnable, 16);
		}

		// Once past the last entry every playback flag resets, so a later start code is accepted
		// again, since that code needs scriptStarted to be false.
		if(startIndex >= lightShowScript.length())
		{
			loop = false;
			scriptStarted = false;
			timeReached = false;
			
			scriptHandler.removeCallbacks(scriptRunnable);
			scriptHandlerRun = false;
			
			if(loopSet)
			{
				playScript();
			}
		}
	}
	
	/**
	 * Connects whichever signal source the shared mode selects, sound or socket, starts beacon
	 * ranging when enabled, then asks for a fresh script download, reads the cache 3 seconds later
	 * and refreshes the NTP offset. The listeners are set anew on each resume; onPause only calls
	 * stopListening.
	 */
	@Override
	protected void onResume()
	{		
		super.onResume();
		SonicLights.signalMode currentMode = SonicLights.sharedSonicLights().mode;
		
		if(currentMode == SonicLights.signalMode.sonicMode)
		{
			SonicLights.sharedSonicLights().listening = true;
			
			ssd = SonicSignalDetector.getInstance(this);
			// Sound codes are decoded at once; the detector also hands over raw audio buffers for
			// the two audio-reactive modes.
			ssd.setSonicSignalDetectorEvent(new SonicSignalDetectorEvent() 
			{
				@Override
				public void didReceiveSignal(ArrayList<String> code)
				{
					Log.i("Main", "SIGNAL RECEIVED IN SONIC LIGHTS ACTIVITY " + code);
					decodeSignal(code);
					
					if(SonicLights.sharedSonicLights().debug)
					{
						runOnUiThread(new Runnable(){
						    public void run() 
						    {
								// The debug panel is emptied once it passes 20 lines, because
								// setDebugText keeps prepending to it.
								if(debugPanel != null && debugPanel.getLineCount() > 20)
								{
									debugPanel.setText("");
								}
						    }
						});
					}

					// Codes are echoed to the debug panel only while no script is playing.
					if(!scriptStarted)
					{
						setDebugText(code.toString());
					}
				}
				
				@Override
				public void didReceiveAudio(short[] buffer)
				{					
					// Audio is analysed only while one of the two sensitivity modes is on, and
					// magnitude mode wins when both are set.
					if(startMagColorSensitivity)
					{
						// Samples are widened to doubles for the RMS calculation.
						double[] y = new double[buffer.length];
						
						for (int i=0;i<buffer.length;i++)
						{
						  y[i]= buffer[i];
						}
						
						double volume=calculateVolume(y);
		
						magSync(volume);
					}
					else if(startFreqColorSensitivity)
					{
						// A pitch tracker sized to this buffer is built for each buffer, and its
						// pitch feeds freqSync.
						DyWaPitchTrack dywa = new DyWaPitchTrack(buffer.length);
						
						double[] y = new double[buffer.length];
						
						for (int i=0;i<buffer.length;i++)
						{
						  y[i]= buffer[i];
						}
						
						double freq=dywa.computePitch(y);
						
						freqSync(freq);
					}
				}
				
				@Override
				public void didReceiveTone(String tone)
				{
				}
			});
		}
		
		SonicLights.signalMode currentSocketMode = SonicLights.sharedSonicLights().mode;
		
		if(currentSocketMode == SonicLights.signalMode.socketMode)
		{
			SonicLights.sharedSonicLights().listening = true;
			
			// In socket mode codes come in two kinds: untimed ones to apply now and timed ones
			// with a start date.
			skd = SocketSignalDetector.getInstance(this);
			skd.setSocketSignalDetectorEvent(new SocketSignalDetectorEvent() 
			{
				@Override
				public void didReceiveSocketSignal(ArrayList<String> code)
				{
					Log.i("Main", "SIGNAL RECEIVED IN SONIC LIGHTS ACTIVITY " + code);
					// An untimed code is decoded at once and also recorded at the adjusted time,
					// so a looping effect started this way can later be joined in step.
					decodeSignal(code);
					
					Date now = new Date();
					float tFloat = timeDifference * 1000;
					long t = (long) tFloat;
					Date dateAdjusted = new Date(now.getTime() + t);
					
					manageGroupOrchestra(code, dateAdjusted);
				}
				
				// A timed code for this device, as judged by isItMyGroup, is held until its date
				// by the sync runnable instead of being decoded now; every timed code is recorded
				// for catch-up after a group change.
				@Override
				public void didReceiveSyncSocketSignal(ArrayList<String> code, Date date)
				{
					System.out.println("RECEIVED SOCKET SIGNAL: " + code + " " + date);
					
					if(isItMyGroup(code))
					{
						syncCode = code;
						syncDate = date;
						
						syncHandlerRun = false;
						syncHandler.removeCallbacks(syncRunnable);
						syncHandlerRun = true;
						syncHandler.postDelayed(syncRunnable, 16);
					}
					
					manageGroupOrchestra(code, date);
				}
			});
		}
		
		// Beacon ranging runs only when the "sonicLightsBeacons" preference is 1 and the OS is API
		// 18 or newer, the first level with Bluetooth LE.
		SharedPreferences settings = getSharedPreferences("com.quarotor", MODE_PRIVATE);
		
		if(settings.getInt("sonicLightsBeacons", 0) == 1)
		{	
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				if(bgm==null)
				{
					bgm = BeaconGroupManager.getInstance(this);
				}
				
				// Ranging is started again only when the manager reports it stopped, so a resume
				// does not start it a second time.
				if(bgm.stopped)
				{
					bgm.startRangingBeacons();
				}
				
				bgm.setBeaconGroupManagerEvent(new BeaconGroupManagerEvent()
				{
					@Override
					public void didDetermineGroupNumber(int groupNum)
					{
						Log.i("Main", "SONIC LIGHTS ACTIVITY BEACON GROUP # " + groupNum);

						final int colorIndex;
						boolean syncLoopEffect = false;
						
						// On a real change of group the old group's effects stop, and if the new
						// group has a recorded looping effect the sync runnable is aimed at it, so
						// this device joins that effect in step with the rest of its new group.
						if(groupNumber!=groupNum)
						{
							SonicLights.sharedSonicLights().captureAnalyticsForActiveUsers();
							
							stopLoopingColorEffects();

							if(allGroupEffectsAndStartTimes.get(groupNum)!=null)
							{
								syncLoopEffect = true;
								// The sync target is the new group's effect, caught up in timerSyncFired.
								syncCode = allGroupEffectsAndStartTimes.get(groupNum).getCode();
								syncDate = allGroupEffectsAndStartTimes.get(groupNum).getDate();

								syncHandlerRun = false;
								syncHandler.removeCallbacks(syncRunnable);
								syncHandlerRun = true;
								syncHandler.postDelayed(syncRunnable, 16);
							}
						}

						groupNumber = groupNum;
						beaconID = bgm.beaconID;
						beaconProximity = bgm.proximity;
						beaconDistance = bgm.distance;
						
						//get and set current user's color for group & if not using the same color for all groups this will change background color
						if(startColorSequence && !startSameColorSequence && !startSparkle && !startSlowPulse && !startSingleFlash && !startDoubleFlash && !startSlowStrobe && !startFastStrobe && !startGroupLoop && !blackedOut)
						{
							// The stored colour is painted only while the group is in plain colour
							// mode; 999 means no colour stored, and out-of-range values leave the
							// screen as it is.
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SonicLightsActivity.this);
							int colorNum = preferences.getInt(Integer.toString(groupNumber), 999);
							
							if(colorNum!=999)
							{	
								// Stored colour 3 gives index 2.
								colorIndex = colorNum - 1;
								
								if(colorIndex < colorsArray.length)
								{
									if(colorIndex!=currentColorIndex && colorIndex >= 0)
									{
										currentColorIndex = colorIndex;
						
										// No repaint when a synced effect is about to take over
										// the screen.
										if(!syncLoopEffect)
										{
											runOnUiThread(new Runnable(){
											    public void run() {
												    
														layout.setBackgroundColor(colorsArray[colorIndex]);
											    }
											});
										}
									}
								}
							}
						}

						// The labels show this device's own beacon unless winning-beacon display
						// was switched on.
						if(SonicLights.sharedSonicLights().debug && !toggleWinningBeaconInfo)
						{
							runOnUiThread(new Runnable(){
							    public void run() {

									if(groupNumText!=null)
									{
										groupNumText.setText(getResources().getString(R.string.group_number) + " " + Integer.toString(groupNumber));
									}
									
									if(beaconIDText!=null)	
									{
										beaconIDText.setText(getResources().getString(R.string.beacon_id) + " " + beaconID);
									}
	
									// Proximity shown as 1 immediate, 2 near, 3 far and 0
									// otherwise, the same scale the winner check uses.
									String proximity = "0";
									
									if(beaconProximity == Utils.Proximity.IMMEDIATE)
									{
										proximity = "1";
									}
									else if(beaconProximity == Utils.Proximity.NEAR)
									{
										proximity = "2";
									}
									else if(beaconProximity == Utils.Proximity.FAR)
									{
										proximity = "3";
									}
	
									if(beaconProximityText!=null)	
									{
										beaconProximityText.setText(getResources().getString(R.string.beacon_proximity) + " " + proximity);
									}
	
									if(beaconDistanceText!=null)	
									{
										beaconDistanceText.setText(getResources().getString(R.string.beacon_distance) + " " + beaconDistance);
									}
							    }
							});
						}
					}
					
					// Only records the winning beacon; the win itself is decided when a four-digit
					// code arrives.
					@Override
					public void didDetermineWinningBeacon(int winningID)
					{
						Log.i("Main", "SONIC LIGHTS ACTIVITY WINNING BEACON ID " + winningID);

						winningBeaconID = winningID;
						winningBeaconProximity = bgm.winningProximity;
						winningBeaconDistance = bgm.winningDistance;

						if(SonicLights.sharedSonicLights().debug && toggleWinningBeaconInfo)
						{
							runOnUiThread(new Runnable(){
							    public void run() {

									groupNumText.setText(getResources().getString(R.string.group_number) + " " + Integer.toString(GLOBAL_GROUP_NUMBER));
									
									beaconIDText.setText(getResources().getString(R.string.beacon_id) + " " + winningBeaconID);
										
									String proximity = "0";
									
									if(winningBeaconProximity == Utils.Proximity.IMMEDIATE)
									{
										proximity = "1";
									}
									else if(winningBeaconProximity == Utils.Proximity.NEAR)
									{
										proximity = "2";
									}
									else if(winningBeaconProximity == Utils.Proximity.FAR)
									{
										proximity = "3";
									}
	
									beaconProximityText.setText(getResources().getString(R.string.beacon_proximity) + " " + proximity);
									beaconDistanceText.setText(getResources().getString(R.string.beacon_distance) + " " + winningBeaconDistance);
							    }
							});
						}
					}
				});
			}
		}

		// Every resume asks for the script again and reads it from the cache 3 seconds later, a
		// fixed delay rather than a completion signal.
		SonicLights.sharedSonicLights().captureAnalyticsForActiveUsers();
		SonicLights.sharedSonicLights().downloadScript();

	 	// Runs in the background; until it returns, the previous timeDifference applies, which is
	 	// 0 on a first start.
	 	new NetworkTimeTask().execute("");
        		
    	Handler downloadScriptHandler = new Handler();
    	downloadScriptHandler.postDelayed(new Runnable() {
    		
			@Override
			public void run() 
			{
                getScript();
			}
    	}, 3000);
	}
	
	/**
	 * Records the latest looping effect per group from three-digit codes 6 type group, keeping the
	 * code, its start date and its period in seconds, and type 0 removes the group's entry. For
	 * this device's group the code and date also become the sync target. Codes of any other shape
	 * are ignored.
	 */
	private void manageGroupOrchestra(ArrayList<String> code, Date startingAt)
	{
		int startStop;
		
		if(code.size()==3)
		{
			startStop = Integer.parseInt(code.get(0));
			
			if(startStop == 6)
			{
				int group = Integer.parseInt(code.get(2));
				
				// Only this device's group changes the sync target; other groups are only
				// recorded.
				if(groupNumber == group)
				{
					syncCode = code;
					syncDate = startingAt;
				}
				
				int effectType = Integer.parseInt(code.get(1));
				GroupOrchestra groupOrchestra = new GroupOrchestra();
				groupOrchestra.setCode(code);
				groupOrchestra.setDate(startingAt);
				
				// Periods follow the loop intervals: type 1 sparkle 1.8 s (the fast 1800 ms
				// sparkle), 2 slow pulse 2.75 s, 3 single flash 0.5 s, 5 slow strobe 1.4 s and 6
				// fast strobe 0.18 s; type 4 is recorded as 1 s. Types above 6 are not recorded.
				if(effectType == 1)
				{
					float effectDuration = 1.8f;
					groupOrchestra.setEffectDuration(effectDuration);
					allGroupEffectsAndStartTimes.put(group, groupOrchestra);
				}
				else if(effectType == 2)
				{
					float effectDuration = 2.75f;
					groupOrchestra.setEffectDuration(effectDuration);
					allGroupEffectsAndStartTimes.put(group, groupOrchestra);
				}
				else if(effectType == 3)
				{
					float effectDuration = 0.5f;
					groupOrchestra.setEffectDuration(effectDuration);
					allGroupEffectsAndStartTimes.put(group, groupOrchestra);
				}
				else if(effectType == 4)
				{
					float effectDuration = 1f;
					groupOrchestra.setEffectDuration(effectDuration);
					allGroupEffectsAndStartTimes.put(group, groupOrchestra);
				}
				else if(effectType == 5)
				{
					float effectDuration = 1.4f;
					groupOrchestra.setEffectDuration(effectDuration);
					allGroupEffectsAndStartTimes.put(group, groupOrchestra);
				}
				else if(effectType == 6)
				{
					float effectDuration = 0.18f;
					groupOrchestra.setEffectDuration(effectDuration);
					allGroupEffectsAndStartTimes.put(group, groupOrchestra);
				}
				else if(effectType == 0)
				{
					// Stopping a group's effect removes it, so a device joining that group later
					// has nothing to catch up on.
					allGroupEffectsAndStartTimes.remove(group);
				}
			}
		}
	}
	
	/**
	 * Decides whether a timed socket code concerns this device. Two-digit codes are filtered only
	 * for kind 9; three-digit codes read the group from position 1 for kinds 0 and 1, from
	 * position 2 for kinds 3, 5, 6, 7, 8 and 9, and count every other kind, such as 2, as mine.
	 * Any other length counts as mine too.
	 */
	private boolean isItMyGroup(ArrayList<String> code)
	{
		boolean itsMyGroup = false;

		if(code.size()==2)
		{
			int startStop = Integer.parseInt(code.get(0));
			
			// Example: groupNumber 4 with [9, 4] is mine and [9, 3] is not; [4, 2] is mine
			// whatever the group.
			if(startStop == 9)
			{
				int group = Integer.parseInt(code.get(1));
				
				if(groupNumber == group)
				{
					itsMyGroup = true;
				}
			}
			else
			{
				itsMyGroup = true;
			}
		}
		else if(code.size()==3)
		{
			// Example: groupNumber 4 with [6, 2, 4] is mine and [6, 2, 3] is not.
			int startStop = Integer.parseInt(code.get(0));

			if(startStop == 0 || startStop == 1) //set new group color
			{
				int group = Integer.parseInt(code.get(1));
				
				if(groupNumber == group)
				{
					itsMyGroup = true;
				}
			}
			else if(startStop != 5 && startStop != 6 && startStop != 9 && startStop != 3 && startStop != 8 && startStop != 7)
			{
				itsMyGroup = true;
			}
			else
			{
				int group = Integer.parseInt(code.get(2));
				
				if(groupNumber == group)
				{
					itsMyGroup = true;
				}
			}
		}
		else
		{
			itsMyGroup = true;
		}
			
		return itsMyGroup;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Only the signal source is stopped here; effect threads, the torch and beacon ranging
		// carry on.
		SonicLights.sharedSonicLights().stopListening();
	}
	
	/**
	 * A strobe still running ends here, and the camera it holds is released.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Clearing the flag ends the strobe thread's loop at its next 100 ms wake.
		startStrobeFlashlight = false;
		
		if(cam != null)
		{
			cam.release();
			cam = null;
		}
	}
	
	/**
	 * Codes from the launch intent, sound, socket, sync and script paths all end here. The list's
	 * size chooses the family: two digits for group off, brightness, blackout, same colour and
	 * magnitude mode; three for colours, global commands, effects, group loop, torch strobe and
	 * blackout; four for the winner check; five for script control. The first digit then picks the
	 * action, and each digit is parsed as an int.
	 */
	public void decodeSignal(ArrayList<String> code)
	{
		// Null or empty codes are ignored.
		if(code!=null && code.size() > 0)
		{
			// Any received code ends the intro pulse and leaves the screen white before it is
			// applied.
			if(startIntroPulse)
			{
				stopIntroPulsing();
			}
			
			Log.i("Main", "CODE FOR TONES RECEIVED " + code);
			
			SonicLights.signalMode currentMode = SonicLights.sharedSonicLights().mode;

			if(currentMode == SonicLights.signalMode.sonicMode)
			{
				ssd = SonicSignalDetector.getInstance(this);
			}

			int startStop;
			final int colorIndex;
			int strobeAction;

			if(code.size()==2)
			{
				startStop = Integer.parseInt(code.get(0));
				
				if(startStop == 9) //turn off group
				{
					// Only the named group turns off; its colour modes are cleared first so
					// turnOff goes black instead of restoring colour.
					int group = Integer.parseInt(code.get(1));
					
					if(groupNumber == group)
					{
						startColorSequence = false;
						startSameColorSequence = false;
						startMagColorSensitivity = false;
						startFreqColorSensitivity = false;
						turnOff();
					}
				}
				else if(startStop == 4) //set brightness level
				{
					// Levels 1 to 5 set layout alpha from 0.2 to 1.0 in steps of 0.2, and other
					// levels leave alpha unchanged. Both audio-reactive modes stop first, so
					// freqSync no longer rewrites alpha.
					int brightnessLevel = Integer.parseInt(code.get(1));
					startFreqColorSensitivity = false;
					startMagColorSensitivity = false;
					
					if(brightnessLevel == 1)
					{
						 runOnUiThread(new Runnable(){
						     public void run() {
								 layout.setAlpha(.2f);
						     }
						 });
					}
					else if(brightnessLevel == 2)
					{
						runOnUiThread(new Runnable(){
						    public void run() {
								 layout.setAlpha(.4f);
						    }
						});
					}
					else if(brightnessLevel == 3)
					{
						runOnUiThread(new Runnable(){
						    public void run() {
								 layout.setAlpha(.6f);
						    }
						});
					}
					else if(brightnessLevel == 4)
					{
						runOnUiThread(new Runnable(){
						    public void run() {
								layout.setAlpha(.8f);
							}
						});
					}
					else if(brightnessLevel == 5)
					{
						runOnUiThread(new Runnable(){
						    public void run() {
								layout.setAlpha(1f);
							}
						});
					}
				}
				else if(startStop == 7) //blackout
				{
					// Action 1 blacks out and remembers any running loop effect, 2 lifts the
					// blackout and lets turnOff restore colour or the paused effect, and 4 lights
					// up only if a blackout is active. Unlike the three-digit form this applies to
					// every group.
					int action = Integer.parseInt(code.get(1));

					if(action == 1)
					{
						blackedOut = true;
						blackOut();
					}
					else if(action == 2)
					{
						blackedOut = false;
						turnOff();
					}
					else if(action == 4)
					{
						if(blackedOut)
						{
							blackedOut = false;
							lightUp();
						}
					}
				}
				else if(startStop == 1 || startStop == 8) //same color for all groups
				{
					// Code 1 n paints colour n on every device and stores its index; code 8 n ends
					// same-colour mode. Example: [1, 6] gives index 5.
					colorIndex = Integer.parseInt(code.get(1)) - 1;
					
					if(startStop == 1)
					{
						startSameColorSequence = true;

						// A running group loop is left undisturbed; it picks up the new colour on
						// its next run.
						if(!startGroupLoop)
						{
							allGroupsLightUpAtIndex(colorIndex);
						}
						
						allGroupsColor = colorIndex;
					}
					else if(startStop == 8)
					{
						startSameColorSequence = false;
						turnOff();
					}
				}
				else if(startStop == 5) //magnitude color sensitivity
				{
					// Action 1 turns magnitude mode on; action 2 turns it and its variants off and
					// resets the screen on the main thread.
					int action = Integer.parseInt(code.get(1));

					if(action == 1)
					{
						startMagColorSensitivity = true;
					}
					else if(action == 2)
					{
						startMagColorSensitivity = false;
						insensitiveMagColorSensitivity = false;
						inverseMagColorSensitivity = false;
						
						runOnUiThread(new Runnable(){
						    public void run() 
						    {
						    	turnOff();
						    }
						});
					}
				}
			}
			else if(code.size()==3)
			{
				startStop = Integer.parseInt(code.get(0));

				if(startStop == 0) //set new group color
				{
					int group = Integer.parseInt(code.get(1));
					int color = Integer.parseInt(code.get(2));

					// Every device stores every group's colour under that group's number, so a
					// device that later moves into the group already has its colour. Only devices
					// in the group switch to colour mode and repaint, and not while a looping
					// effect runs.
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt(Integer.toString(group), color);
					editor.commit();

					if(groupNumber == group)
					{
						startColorSequence = true;
						startSameColorSequence = false;
						
						if(!startLoopingColorEffects)
						{
							lightUp();
						}
					}
				}
				else if(startStop == 1) //updates group/fan color in real-time
				{
					// Stores the colour without a repaint; the next effect cycle or repaint that
					// reads the preference shows it.
					int group = Integer.parseInt(code.get(1));
					int color = Integer.parseInt(code.get(2));
					currentColorIndex = color - 1;
					
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt(Integer.toString(group), color);
					editor.commit();
				}
				else if(startStop == 2) //global commands
				{
					int type = Integer.parseInt(code.get(1));
					int start = Integer.parseInt(code.get(2));
					
					// Type 1 stops every effect and the torch but keeps colour mode, so turnOff
					// repaints the group colour. The camera is released 1 s later on the main
					// thread, by when the strobe thread, which wakes every 100 ms, has seen the
					// cleared flag.
					if(type == 1 && start == 1) //stop effects and flashlight
					{
						startColorSequence = true;
						startSameColorSequence = false;
					    startMagColorSensitivity = false;
					    startFreqColorSensitivity = false;
					    startStrobeFlashlight = false;

					    runOnUiThread(new Runnable(){
						    public void run() 
						    {
								Handler handler = new Handler();
								
								handler.postDelayed(new Runnable() 
								{
								     public void run() 
								     {
								    	if(cam != null)
								    	{ 
											cam.release();
							    			cam = null;
								    	}
										
										stopFlashLight();
								     }
								}, 1000);
						    }
						});
					    
					    stopLoopingColorEffects();
						turnOff();
					}
					else if(type == 2 && start == 1) //reset and exit
					{
						// Type 2 does the same with colour mode cleared, so turnOff goes black,
						// and then leaves the activity through exitSonicLights.
						startColorSequence = false;
						startSameColorSequence = false;
					    startMagColorSensitivity = false;
					    startFreqColorSensitivity = false;
					    startStrobeFlashlight = false;

					    runOnUiThread(new Runnable(){
						    public void run() 
						    {
								Handler handler = new Handler();
								
								handler.postDelayed(new Runnable() 
								{
								     public void run() 
								     {
								    	 if(cam != null)
								    	 { 
									    	cam.release();
									    	cam = null;
								    	 }
										
								    	 stopFlashLight();
								     }
								}, 1000);
						    }
						});
					    
					    stopLoopingColorEffects();
						turnOff();
						exitSonicLights();
					}
					else if(type == 3 && start == 1) //turn on debugging
					{
						// Debugging is only ever switched on here; the debug views are added 100
						// ms later on the main thread.
						if(!SonicLights.sharedSonicLights().debug)
						{
							SonicLights.sharedSonicLights().debug = true;

							runOnUiThread(new Runnable(){
							    public void run() 
							    {
									Handler handler = new Handler();
									
									handler.postDelayed(new Runnable() 
									{
									     public void run() 
									     {
											 addDebugViews();
									     }
									}, 100);
							    }
							});
						}
					}
				}
				else if(startStop == 5) //turn on magnitude color sensitivity
				{
					// For the named group only: type 1 turns magnitude mode on and pitch mode off,
					// 5 selects normal response, 6 inverse, 7 insensitive, and 2 turns the mode
					// off and resets the screen.
					int group = Integer.parseInt(code.get(2));
					int sensitivityType = Integer.parseInt(code.get(1));

					if(sensitivityType == 1 && groupNumber == group)
					{
						startMagColorSensitivity = true;
						startFreqColorSensitivity = false;
					}
					else if(sensitivityType == 5 && groupNumber == group)
					{
						insensitiveMagColorSensitivity = false;
						inverseMagColorSensitivity = false;
					}
					else if(sensitivityType == 6 && groupNumber == group)
					{
						insensitiveMagColorSensitivity = false;
						inverseMagColorSensitivity = true;
					}
					else if(sensitivityType == 7 && groupNumber == group)
					{
						insensitiveMagColorSensitivity = true;
						inverseMagColorSensitivity = false;
					}
					else if(sensitivityType == 2 && groupNumber == group)
					{
						startMagColorSensitivity = false;
						insensitiveMagColorSensitivity = false;
						inverseMagColorSensitivity = false;
						
						runOnUiThread(new Runnable(){
						    public void run() 
						    {
						    	turnOff();
						    }
						});
					}
				}
				else if(startStop == 6) //start & stop effects
				{
					// Code 6 type group toggles a looping effect. A first receipt stops other
					// loops and starts it; a repeat while it runs stops it and starts it again
					// after a delay, which for pulse, single flash, slow strobe and fast strobe is
					// the period plus 5 ms (2755, 505, 1405 and 185 ms).
					int group = Integer.parseInt(code.get(2));
					int effectType = Integer.parseInt(code.get(1));
					
					// Any code 6 for this group marks looping effects active, including type 0,
					// which clears the mark again through stopLoopingColorEffects.
					if(groupNumber == group)
					{
						startLoopingColorEffects = true;
					}
					
					if(effectType == 1 && groupNumber == group)
					{
						startFreqColorSensitivity = false;
						startMagColorSensitivity = false;
						
						// Sparkle started by code 6 always uses the 1800 ms period.
						sparkleFast = true;
						
						if(!startSparkle)
						{
							stopLoopingColorEffects();
							startSparkle = true;
							startSparkling();
							Log.d("test","robin started sparkle");
						}
						else
						{
							Log.d("test","robin stopped sparkle");
							startSparkle = false;
							stopSparkling();

			    			runOnUiThread(new Runnable(){
							    public void run() 
							    {
									Handler handler = new Handler();
									
									handler.postDelayed(new Runnable() 
									{
									     public void run() 
									     {
											startSparkle = true;
											startSparkling();
									     }
									}, 4855);
							    }
							});
						}
					}
					else if(effectType == 2 && groupNumber == group)
					{
						startFreqColorSensitivity = false;
						startMagColorSensitivity = false;
						
						if(!startSlowPulse)
						{
							stopLoopingColorEffects();
							startSlowPulse = true;
							startSlowPulsing();
						}
						else
						{
							startSlowPulse = false;
							stopSlowPulsing();
							
			    			runOnUiThread(new Runnable(){
							    public void run() 
							    {
									Handler handler = new Handler();
									
									handler.postDelayed(new Runnable() 
									{
									     public void run() 
									     {
											startSlowPulse = true;
											startSlowPulsing();
									     }
									}, 2755);
							    }
							});
						}
					}
					else if(effectType == 3 && groupNumber == group)
					{
						startFreqColorSensitivity = false;
						startMagColorSensitivity = false;
						
						if(!startSingleFlash)
						{
							stopLoopingColorEffects();
							startSingleFlash = true;
							startSingleFlashing();
						}
						else
						{
							startSingleFlash = false;
							stopSingleFlashing();
							
			    			runOnUiThread(new Runnable(){
							    public void run() 
							    {
									Handler handler = new Handler();
									
									handler.postDelayed(new Runnable() 
									{
									     public void run() 
									     {
											startSingleFlash = true;
											startSingleFlashing();
									     }
									}, 505);
							    }
							});
						}
					}
					else if(effectType == 4 && groupNumber == group)
					{
						startFreqColorSensitivity = false;
						startMagColorSensitivity = false;

						if(!startDoubleFlash)
						{
							stopLoopingColorEffects();
							startDoubleFlash = true;
							
				    		// Double flash begins 350 ms after the code, and the start flag is set
				    		// at once so a repeat within that gap is treated as a stop.
				    		runOnUiThread(new Runnable(){
							    public void run() 
							    {
									Handler handler = new Handler();
									
									handler.postDelayed(new Runnable() 
									{
									     public void run() 
									     {
											startDoubleFlashing();
									     }
									}, 350);
							    }
							});
						}
						else
						{
							startDoubleFlash = false;
							stopDoubleFlashing();

							// Stopping double flash also resets the screen through turnOff before
							// the restart 505 ms later.
							turnOff();
							
							runOnUiThread(new Runnable(){
							    public void run() 
							    {
									Handler handler = new Handler();
									
									handler.postDelayed(new Runnable() 
									{
									     public void run() 
									     {
											startDoubleFlash = true;
											startDoubleFlashing();
									     }
									}, 505);
							    }
							});
						}
					}
					else if(effectType == 5 && groupNumber == group)
					{
						startFreqColorSensitivity = false;
						startMagColorSensitivity = false;
						
						if(!startSlowStrobe)
						{
							stopLoopingColorEffects();
							startSlowStrobe = true;
							startSlowStrobing();
						}
						else
						{
							startSlowStrobe = false;
							stopSlowStrobing();
							
			    			runOnUiThread(new Runnable(){
							    public void run() 
							    {
									Handler handler = new Handler();
									
									handler.postDelayed(new Runnable() 
									{
									     public void run() 
									     {
											startSlowStrobe = true;
											startSlowStrobing();
									     }
									}, 1405);
							    }
							});
						}
					}
					else if(effectType == 6 && groupNumber == group)
					{
						startFreqColorSensitivity = false;
						startMagColorSensitivity = false;

						if(!startFastStrobe)
						{
							stopLoopingColorEffects();
							startFastStrobe = true;
							startFastStrobing();
						}
						else
						{
							startFastStrobe = false;
							stopFastStrobing();

							runOnUiThread(new Runnable(){
							    public void run() 
							    {
									Handler handler = new Handler();
									
									handler.postDelayed(new Runnable() 
									{
									     public void run() 
									     {
											startFastStrobe = true;
											startFastStrobing();
									     }
									}, 185);
							    }
							});
						}
					}
					else if(effectType == 0 && groupNumber == group)
					{
						stopLoopingColorEffects();
						turnOff();
					}
				}
				else if(startStop == 9) //single-shot effects
				{
					// Types 1 to 6 run a single cycle of the effect for the named group after
					// stopping any loop; no loop thread is started, and the start flag stays set
					// so that cycle's listeners can paint.
					final int group = Integer.parseInt(code.get(2));
					final int pulseStartStop = Integer.parseInt(code.get(2));
					int effectType = Integer.parseInt(code.get(1));

					if(effectType == 1 && groupNumber == group)
					{
						startFreqColorSensitivity = false;
						startMagColorSensitivity = false;
						
						sparkleFast = true;
						stopLoopingColorEffects();
						startSparkle = true;
						sparkle();
					}
					else if(effectType == 2 && groupNumber == group)
					{
						startFreqColorSensitivity = false;
						startMagColorSensitivity = false;
						stopLoopingColorEffects();
						startSlowPulse = true;
						slowPulse();
					}
					else if(effectType == 3 && groupNumber == group)
					{
						startFreqColorSensitivity = false;
						startMagColorSensitivity = false;
						stopLoopingColorEffects();
						startSingleFlash = true;
						singleFlash();
					}
					else if(effectType == 4 && groupNumber == group)
					{
						startFreqColorSensitivity = false;
						startMagColorSensitivity = false;
						stopLoopingColorEffects();
						startDoubleFlash = true;
						doubleFlash();
					}
					else if(effectType == 5 && groupNumber == group)
					{
						startFreqColorSensitivity = false;
						startMagColorSensitivity = false;
						stopLoopingColorEffects();
						startSlowStrobe = true;
						slowStrobe();
					}
					else if(effectType == 6 && groupNumber == group)
					{
						startFreqColorSensitivity = false;
						startMagColorSensitivity = false;
						stopLoopingColorEffects();
						startFastStrobe = true;
						fastStrobe();
					}
					else if(effectType == 7 && pulseStartStop == 1)
					{
						// Type 7 applies to every device and reads the third digit as an action: 1
						// toggles slow pulse with the same restart delay as code 6, 2 stops loops
						// and resets the screen.
						startMagColorSensitivity = false;
						
						if(!startSlowPulse)
						{
							stopLoopingColorEffects();
							startSlowPulse = true;
							startSlowPulsing();
						}
						else
						{
							startSlowPulse = false;
							stopSlowPulsing();
							
			    			runOnUiThread(new Runnable(){
							    public void run() 
							    {
									Handler handler = new Handler();
									
									handler.postDelayed(new Runnable() 
									{
									     public void run() 
									     {
											startSlowPulse = true;
											startSlowPulsing();
									     }
									}, 2755);
							    }
							});
						}
					}
					else if(effectType == 7 && pulseStartStop == 2)
					{
						stopLoopingColorEffects();
						turnOff();
					}
				}
				else if(startStop == 3) //start group loop
				{
					// Code 3 type group first relights every device with its own group colour,
					// clearing same-colour mode, unless a loop runs; then the named group flashes
					// allGroupsColor, type 1 with a slow fade out and back and type 2 with a fast
					// alpha flicker.
					int type = Integer.parseInt(code.get(1));
					int group = Integer.parseInt(code.get(2));

					if(!startGroupLoop)
					{
						startSameColorSequence = false;
						lightUp();
					}
					
					// startGroupLoop blocks overlapping loops until the loop clears it, and a
					// blacked-out device never starts one.
					if(!startGroupLoop && !blackedOut)
					{
						if(groupNumber==group)
						{
							startGroupLoop = true;
							startFreqColorSensitivity = false;
							startMagColorSensitivity = false;

							if(type==1)
							{
								groupLoopSlow(allGroupsColor);
							}
							else if(type==2)
							{
								groupLoopFast(allGroupsColor);
							}
						}
					}
				}
				else if(startStop == 8) //strobe flashlight
				{
					// Code 8 1 g starts the torch strobe once for the group; 8 2 g stops it and
					// releases the camera 1 s later.
					int group = Integer.parseInt(code.get(2));
					strobeAction = Integer.parseInt(code.get(1));

					if(groupNumber==group)
					{
						if(strobeAction == 1)
						{
							if(!startStrobeFlashlight)
							{
								startStrobeFlashlight = true;
								strobeFlashLight();
							}
						}
						else if(strobeAction == 2)
						{
							startStrobeFlashlight = false;
		
						    runOnUiThread(new Runnable(){
							    public void run() 
							    {
									Handler handler = new Handler();
									
									handler.postDelayed(new Runnable() 
									{
									     public void run() 
									     {
									    	if(cam != null)
									    	{ 
												cam.release();
								    			cam = null;
									    	}
											
											stopFlashLight();
									     }
									}, 1000);
							    }
							});
						}
					}
				}
				else if(startStop == 7)
				{
					// Actions 1 (black out) and 2 (lift it) affect only the named group.
					int group = Integer.parseInt(code.get(2));
					int blackOutAction = Integer.parseInt(code.get(1));

					if(groupNumber==group)
					{
						if(blackOutAction == 1) //blackout
						{
							blackedOut = true;
							blackOut();
						}
						else if(blackOutAction == 2) //blackin
						{
							blackedOut = false;
							turnOff();
						}
					}

					// Action 3 spotlights the named group: it lights up while every other device
					// blacks out, except those running a looping effect.
					if(blackOutAction == 3) //light only this group, black out the others
					{
						if(groupNumber==group)
						{
							lightUp();
						}
						else
						{
							if(!startLoopingColorEffects)
							{
								blackedOut = true;
								blackOut();
							}
						}
					}
				}
			}
			else if(code.size()==4) //WINNING BEACON
			{
				// A four-digit code carries a three-digit beacon minor ID and a distance setting.
				// Example: [0, 4, 2, 3] joins "042", parses to 42, and asks for beacon 42 within
				// 1.5.
				String minorIDString = code.get(0) + code.get(1) + code.get(2);
				String distanceString = code.get(3);
				int minorID = Integer.parseInt(minorIDString);
				int distance = Integer.parseInt(distanceString);
				
				Log.i("Main", "SONIC LIGHTS WINNING MINOR ID: " + minorID);
				Log.i("Main", "SONIC LIGHTS MY MINOR ID: " + beaconID);
				
				// Same proximity scale as the debug labels, so the threshold of 2 admits immediate
				// and near.
				int winningBeaconProximityInt = 0;
				
				if(winningBeaconProximity == Utils.Proximity.FAR)
				{
					winningBeaconProximityInt = 3;
				}
				else if(winningBeaconProximity == Utils.Proximity.NEAR)
				{
					winningBeaconProximityInt = 2;
				}
				else if(winningBeaconProximity == Utils.Proximity.IMMEDIATE)
				{
					winningBeaconProximityInt = 1;
				}
				
				// This device wins only if its own winning beacon has the broadcast ID, is
				// immediate or near, and is nearer than the distance the setting maps to.
				if(winningBeaconID == minorID && winningBeaconID > 0)
				{
					if(winningBeaconProximityInt <= PROXIMITY_THRESHOLD && winningBeaconProximityInt > 0)
					{
						if(winningBeaconDistance <= getDistanceFromSetting(distance) && winningBeaconDistance > 0)
						{
							// A win triggers only while the promo view is hidden, so the buzz,
							// torch strobe and analytics run once per showing.
							if(promoView.getVisibility()==View.GONE)
							{						
								vibrate();
								strobeALittle();
								SonicLights.sharedSonicLights().captureAnalyticsForWinners();
								showPromo();
							}
						}
					}
				}
			}
			else if(code.size()==5) //SCRIPT OVER AIR
			{
				// Five-digit codes control the script: action 0 carries a start time as HHMM, 1
				// asks for a download, 2 stops playback.
				int scriptAction = Integer.parseInt(code.get(0));
				
				if(scriptAction == 0) //START TIME
				{
					// A start time is ignored while a script is playing.
					if(scriptStarted==false)
					{
						// Example: [0, 2, 0, 3, 0] gives hour "20" and minute "30", so the start
						// is 20:30:00 today in the device's time zone.
						String hour = code.get(1) + code.get(2);
						int hourInt = Integer.parseInt(hour);
						String minute = code.get(3) + code.get(4);
						int minuteInt = Integer.parseInt(minute);
						
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
						String todaysDate = sdf.format(new Date());

						String startTimeString = todaysDate + " " + hour + ":" + minute + ":" + "00";
						SimpleDateFormat sdfT = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss" );
						
						// Hours from 24 and minutes from 60 are rejected.
						if(hourInt < 24 && minuteInt < 60)
						{
							try
							{
								startScriptDate = sdfT.parse(startTimeString);
			
								Log.d("test","ROBIN START DATE RECEIVED " + startScriptDate);
						
								Date now = new Date();
							    float tFloat = timeDifference * 1000;
								long t = (long) tFloat;
								final Date dateAdjusted = new Date(now.getTime() + t);
			
								// Nothing is scheduled until a script has been read; the last
								// entry's time decides whether the show is already over.
								if(lightShowScript!=null)
								{
									Log.d("test","ROBIN LIGHT SHOW SCRIPT NOT NULL");
		
									int lastObjectIndex = lightShowScript.length() - 1;
								
									try 
									{
										dict = lightShowScript.getJSONObject(lastObjectIndex);
										
										
										float timeLapseFloat = Float.parseFloat((String) dict.get("time")) * 1000;
										long timeLapseLong = (long) timeLapseFloat;
			
										Date lastEffectDate = new Date(startScriptDate.getTime() + timeLapseLong);
										
										// Example: start 20:30 and last entry time "600" put the
										// last effect at 20:40, so after 20:40 adjusted the
										// countdown is stopped instead of started.
										if(dateAdjusted.after(lastEffectDate))
										{
											Log.d("test","ROBIN LIGHT SHOW HAS ALREADY PASSED");
											
											displayHandlerRun = false;
											displayHandler.removeCallbacks(displayRunnable);
										}
										else if(startScriptDate!=null)
										{
											Log.d("test","ROBIN LIGHT SHOW STARTING SOON");

											// The NTP offset is refreshed again just before the
											// countdown begins.
											new NetworkTimeTask().execute("");
											
											// This group's colour is set to 8, index 7, which is
											// white in colorsArray.
											SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
											SharedPreferences.Editor editor = preferences.edit();
											editor.putInt(Integer.toString(groupNumber), 8);
											editor.commit();
		
											// The countdown restarts so only one display chain
											// polls for the start.
											displayHandlerRun = false;
											displayHandler.removeCallbacks(displayRunnable);
											displayHandlerRun = true;
									        displayHandler.postDelayed(displayRunnable, 16);
										}
									} 
									catch (JSONException e1) 
									{
										e1.printStackTrace();
									}

								}
							} 
							catch (ParseException e1) 
							{
								e1.printStackTrace();
							}
						}	
					}
				}
				else if(scriptAction == 1) //DOWNLOAD SCRIPT
				{
			        // The cache is read 3 seconds after the download is asked for, the same fixed
			        // wait onResume uses.
			        SonicLights.sharedSonicLights().downloadScript();
			        
			    	runOnUiThread(new Runnable(){
						public void run() 
						{
					    	Handler handler = new Handler();
					    	
					    	handler.postDelayed(new Runnable() {
					    		
								@Override
								public void run() 
								{
					                getScript();
								}
					    	}, 3000);
				    	}
				    });
				}
				else if(scriptAction == 2) //STOP SCRIPT
				{
					// Stops both the countdown and playback and clears the flags, so a new start
					// code is accepted.
					displayHandlerRun = false;
					displayHandler.removeCallbacks(displayRunnable);
					scriptHandlerRun = false;
					scriptHandler.removeCallbacks(scriptRunnable);	
										
					loop = false;
					scriptStarted = false;
					timeReached = false;
				}
			}
		}
	}
	
	/**
	 * Chooses the resting look on the main thread from the mode flags: with no colour mode it
	 * stops the audio modes, torch and sparkle and goes black; with same-colour mode it paints
	 * allGroupsColor; with a torch strobe wanted and no camera it restarts the strobe; otherwise
	 * it resumes the first effect a blackout paused, or shows the group colour. Alpha returns to 1
	 * in each case.
	 */
	private void turnOff()
	{
		runOnUiThread(new Runnable(){
		    public void run() 
		    {
				if(!startColorSequence && !startSameColorSequence)
				{
					startMagColorSensitivity = false;
					startFreqColorSensitivity = false;
					setActivityBackgroundColor(Color.BLACK);
					startStrobeFlashlight = false;
					stopFlashLight();
					startSparkle = false;
					stopSparkling();
				}
				else
				{
					if(startSameColorSequence)
					{
						allGroupsLightUpAtIndex(allGroupsColor);
					}
					else if(startStrobeFlashlight && cam==null)
					{
						strobeFlashLight();
					}
					else
					{
						// Only the first paused effect in this order is resumed.
						if(pauseSparkleFromBlackout)
						{
							startSparkle = true;
							pauseSparkleFromBlackout = false;
							startSparkling();
						}
						else if(pauseSlowPulseFromBlackout)
						{
							startSlowPulse = true;
							pauseSlowPulseFromBlackout = false;
							startSlowPulsing();
						}
						else if(pauseSingleFlashFromBlackout)
						{
							startSingleFlash = true;
							pauseSingleFlashFromBlackout = false;
							startSingleFlashing();
						}
						else if(pauseDoubleFlashFromBlackout)
						{
							startDoubleFlash = true;
							pauseDoubleFlashFromBlackout = false;
							startDoubleFlashing();
						}
						else if(pauseSlowStrobeFromBlackout)
						{
							startSlowStrobe = true;
							pauseSlowStrobeFromBlackout = false;
							startSlowStrobing();
						}
						else if(pauseFastStrobeFromBlackout)
						{
							startFastStrobe = true;
							pauseFastStrobeFromBlackout = false;
							startFastStrobing();
						}
						else
						{
							lightUp();
						}
					}
				}
				
				layout.setAlpha(1);
		    }
		});
	}
	
	/**
	 * Reads the group's stored colour on the calling thread and applies it on the main thread. A
	 * stored colour sets currentColorIndex and full window brightness, and it is painted only if
	 * its index lies within colorsArray; with none stored (999) nothing changes.
	 */
	private void lightUp()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final int colorNum = preferences.getInt(Integer.toString(groupNumber), 999);

		runOnUiThread(new Runnable(){
		    public void run() 
		    {
				if(groupNumber <= colorsArray.length && colorNum!=999)
				{
					int colorIndex = colorNum - 1;
					
					currentColorIndex = colorIndex;
					
					WindowManager.LayoutParams windowLayout = getWindow().getAttributes();
					// 1 is the window's maximum brightness and overrides the system setting while
					// this window shows.
					windowLayout.screenBrightness = 1F;
					getWindow().setAttributes(windowLayout);

					if(colorIndex < colorsArray.length && colorIndex >= 0)
					{
						layout.setBackgroundColor(colorsArray[colorIndex]);
					}
				}
		    }
		});
	}
	
	/**
	 * Paints one colour at full window brightness; indices outside colorsArray do nothing.
	 */
	private void allGroupsLightUpAtIndex(final int index)
	{
		if(index < colorsArray.length && index >= 0)
		{
			runOnUiThread(new Runnable(){
			    public void run() 
			    {
				    WindowManager.LayoutParams windowLayout = getWindow().getAttributes();
				    windowLayout.screenBrightness = 1F;
				    getWindow().setAttributes(windowLayout);
		
				    layout.setBackgroundColor(colorsArray[index]);
			    }
			});
		}
	}
	
    /**
     * Opens the camera and starts a preview on an unattached SurfaceTexture, then runs a thread
     * that every 100 ms posts toggleFlashlight to the main thread until startStrobeFlashlight is
     * cleared. The torch is thus on for one 100 ms tick and off for the next.
     */
    private void strobeFlashLight()
    {
    	if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
    	{  
       		try 
       		{
       			// Any failure to open or start the camera is dropped here, and each later toggle
       			// then catches its own error.
       			cam = Camera.open(); 
       			cam.setPreviewTexture(new SurfaceTexture(0));
       			cam.startPreview();
       		} 
       		catch (Exception e1) 
       		{
    		}
       		
    		new Thread(new Runnable()
    		{
                public void run() 
                {
                    while(startStrobeFlashlight)
                    {
	                	try
	                	{
	                    	Thread.sleep(100);
	                        flashLightHandler.post(new Runnable()
	                        {
	                            public void run() 
	                            {
	                            	toggleFlashlight();
	                            }
	                        });
	                	}
	                	catch(Exception e)
	                	{
	                	}
	                }
                }
            }).start();
		}
    }
    
    /**
     * Runs on the main thread through flashLightHandler: when off it sets the open camera to torch
     * mode, when on it calls stopFlashLight.
     */
    private void toggleFlashlight()
    {
	    if(!strobeFlashlightOn)
	    {  
	    	strobeFlashlightOn = true;
	    	
	    	try 
	    	{
	    		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
	    		{  
	    			Camera.Parameters p = cam.getParameters();
	    			p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	    			cam.setParameters(p);
	    		}
	    	} 
	    	catch (Exception e) 
	    	{
	    		e.printStackTrace();
	    	}
	    }
	    else
	    {
	    	stopFlashLight();
	    }
    }
    
    /**
     * With no camera held it only clears the on flag; otherwise it sets flash mode off and stops
     * the preview, keeping the camera open.
     */
    private void stopFlashLight()
    {
    	strobeFlashlightOn = false;
    	
    	try 
    	{
    	   	if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
    	   	{
       	   		if(cam!=null)
       	   		{
	                Camera.Parameters p = cam.getParameters();
	                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	                cam.setParameters(p);
	                cam.stopPreview();
       	   		}
    	   	}
    	} 
    	catch (Exception e1) 
    	{
    		e1.printStackTrace();
    	}
    }
    
    /**
     * Restores full alpha, runs one sparkle at once and then one per period from a background
     * thread while startSparkle holds. The period is read once here, so a change to sparkleFast
     * only counts at the next start.
     */
    private void startSparkling()
    {
		runOnUiThread(new Runnable(){
		    public void run() {
		    	layout.setAlpha(1f);
		    }
		});
    	
    	sparkle();
    	
    	long sparkleIntervalSet = sparkleTimeInterval;
    	
    	if(sparkleFast)
    	{
    		sparkleIntervalSet = sparkleTimeIntervalFast;
    	}
    	
    	final long sparkleInterval = sparkleIntervalSet;
    	
		new Thread(new Runnable()
		{
            public void run() 
            {
                while(startSparkle)
                {
                	try
                	{
                    	// Sleeping before each post means one more cycle can be posted after the
                    	// flag clears; sparkle then shows nothing, because it only starts the
                    	// animation and paints while the flag holds.
                    	Thread.sleep(sparkleInterval);
                        sparkleHandler.post(new Runnable()
                        {
                            public void run() 
                            {
                            	sparkle();
                            }
                        });
                	}
                	catch(Exception e)
                	{
                	}
                }
            }
        }).start();
    }
    
    private void stopSparkling()
    {
    	sparkleAnimationHandler.removeCallbacks(null);
    }
    
    /**
     * A sparkle animation lasts 7 x 95 + 1000 = 1665 ms, so the fast 1800 ms period leaves 135 ms
     * of black between cycles and the slow 4850 ms period leaves 3185 ms.
     */
    private final int sparkleTimeInterval = 4850;
    private final int sparkleTimeIntervalFast = 1800;
    
    /**
     * One sparkle: black, then four quick rises to the colour through seven 95 ms fades
     * alternating with black, ending in a 1 s fade to black. The colour is this group's stored
     * colour or allGroupsColor in same-colour mode; with no colour stored, 999 - 1 = 998 is out of
     * range and nothing is animated.
     */
    private void sparkle()
    {
    	if(startSparkle)
    	{
			runOnUiThread(new Runnable(){
			    public void run() 
			    {
		    		setActivityBackgroundColor(Color.BLACK);
			    }
			});
    	}
    	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final int colorNum = preferences.getInt(Integer.toString(groupNumber), 999);
		
		int colorIndexSet = colorNum - 1;
		
		if(startSameColorSequence)
		{
			colorIndexSet = allGroupsColor;
		}
		
		final int colorIndex = colorIndexSet;

		if(colorIndex < colorsArray.length && colorIndex >= 0)
		{
	        runOnUiThread(new Runnable() 
	        {
	            @Override
	            public void run() 
	            {
	            	ValueAnimator animation1 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.BLACK, colorsArray[colorIndex]);
	    			animation1.setDuration(95);
	    			ValueAnimator animation2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorsArray[colorIndex], Color.BLACK);
	    			animation2.setDuration(95);
	    			ValueAnimator animation3 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.BLACK, colorsArray[colorIndex]);
	    			animation3.setDuration(95);
	    			ValueAnimator animation4 = ValueAnimator.ofObject(new ArgbEvaluator(), colorsArray[colorIndex], Color.BLACK);
	    			animation4.setDuration(95);
	    			ValueAnimator animation5 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.BLACK, colorsArray[colorIndex]);
	    			animation5.setDuration(95);
	    			ValueAnimator animation6 = ValueAnimator.ofObject(new ArgbEvaluator(), colorsArray[colorIndex], Color.BLACK);
	    			animation6.setDuration(95);
	    			ValueAnimator animation7 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.BLACK, colorsArray[colorIndex]);
	    			animation7.setDuration(95);
	    			ValueAnimator animation8 = ValueAnimator.ofObject(new ArgbEvaluator(), colorsArray[colorIndex], Color.BLACK);
	    			animation8.setDuration(1000);
	    			animation1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	    				@Override
	    				public void onAnimationUpdate(ValueAnimator animator) {
	    					if(startSparkle) {
	    						layout.setBackgroundColor((Integer) animator.getAnimatedValue());
	    					}
	    				}
	    			});
	    			animation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	    				@Override
	    				public void onAnimationUpdate(ValueAnimator animator) {
	    					if(startSparkle) {
	    						layout.setBackgroundColor((Integer) animator.getAnimatedValue());
	    					}
	    				}
	    			});
	    			animation3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	    				@Override
	    				public void onAnimationUpdate(ValueAnimator animator) {
	    					if(startSparkle) {
	    						layout.setBackgroundColor((Integer) animator.getAnimatedValue());
	    					}
	    				}
	    			});
	    			animation4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	    				@Override
	    				public void onAnimationUpdate(ValueAnimator animator) {
	    					if(startSparkle) {
	    						layout.setBackgroundColor((Integer) animator.getAnimatedValue());
	    					}
	    				}
	    			});
	    			animation5.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	    				@Override
	    				public void onAnimationUpdate(ValueAnimator animator) {
	    					if(startSparkle) {
	    						layout.setBackgroundColor((Integer) animator.getAnimatedValue());
	    					}
	    				}
	    			});
	    			animation6.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	    				@Override
	    				public void onAnimationUpdate(ValueAnimator animator) {
	    					if(startSparkle) {
	    						layout.setBackgroundColor((Integer) animator.getAnimatedValue());
	    					}
	    				}
	    			});
	    			animation7.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	    				@Override
	    				public void onAnimationUpdate(ValueAnimator animator) {
	    					if(startSparkle) {
	    						layout.setBackgroundColor((Integer) animator.getAnimatedValue());
	    					}
	    				}
	    			});
	    			animation8.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	    				@Override
	    				public void onAnimationUpdate(ValueAnimator animator) {
	    					if(startSparkle) {
	    						layout.setBackgroundColor((Integer) animator.getAnimatedValue());
	    					}
	    				}
	    			});
	
	    			AnimatorSet animatorSet = new AnimatorSet();
	    			// Chaining each animation after the one before plays all eight in order from a
	    			// single start.
	    			animatorSet.play(animation2).after(animation1);
	    			animatorSet.play(animation3).after(animation2);
	    			animatorSet.play(animation4).after(animation3);
	    			animatorSet.play(animation5).after(animation4);
	    			animatorSet.play(animation6).after(animation5);
	    			animatorSet.play(animation7).after(animation6);
	    			animatorSet.play(animation8).after(animation7);
	
	    			if(startSparkle) {
	    				animatorSet.start();
	    			}
	            }
	        });
		}


    }
    
    /**
     * Resets the cycle counter so the first pulse begins from the group colour, then repeats
     * slowPulse every 2750 ms while startSlowPulse holds.
     */
    private void startSlowPulsing()
    {
		slowPulseLoopCount = 0;
    	
    	slowPulse();
    	
		new Thread(new Runnable()
		{
            public void run() 
            {
                while(startSlowPulse)
                {
                	try
                	{
                    	Thread.sleep(slowPulseTimeInterval);
                        slowPulseHandler.post(new Runnable()
                        {
                            public void run() 
                            {
                            	slowPulse();
                            }
                        });
                	}
                	catch(Exception e)
                	{
                	}
                }
            }
        }).start();
    }
    
    private void stopSlowPulsing()
    {
    	slowPulseAnimationHandler.removeCallbacks(null);
    }
    
    private final int slowPulseTimeInterval = 2750;
    
    /**
     * 250 ms from the start colour (the group colour on the first pulse, black after) to black, a
     * 1000 ms fade in, 250 ms to white and 250 ms back, then a 1000 ms fade out.
     * That totals 2750 ms, exactly slowPulseTimeInterval, so the repeats join end to start.
     */
    private void slowPulse()
    {
    	slowPulseLoopCount++;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final int colorNum = preferences.getInt(Integer.toString(groupNumber), 999);
		
		int colorIndexSet = colorNum - 1;
		
		if(startSameColorSequence)
		{
			colorIndexSet = allGroupsColor;
		}

		// Indices past the end, such as 998 when no colour is stored, fall back to 7, which is
		// white; exactly 9 is not caught here and fails the range check below instead.
		if(colorIndexSet > colorsArray.length)
		{
			colorIndexSet = 7;
		}

		final int colorIndex = colorIndexSet;

		if(colorIndex < colorsArray.length && colorIndex >= 0)
		{
	    	runOnUiThread(new Runnable(){
			    public void run() 
			    {
			    	// Only the first cycle starts from the colour already shown, so a pulse that
			    	// begins on a lit screen fades out before its first rise.
			    	int startColor = Color.BLACK;
	
			    	if(slowPulseLoopCount == 1)
			    	{
			    		startColor = colorsArray[colorIndex];
			    	}
			    	else
			    	{
			    		startColor = Color.BLACK;
			    	}

					ValueAnimator animation1 = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, Color.BLACK);
					animation1.setDuration(250);
					ValueAnimator animation2 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.BLACK, colorsArray[colorIndex]);
					animation2.setDuration(1000);
					ValueAnimator animation3 = ValueAnimator.ofObject(new ArgbEvaluator(), colorsArray[colorIndex], Color.WHITE);
					animation3.setDuration(250);
					ValueAnimator animation4 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, colorsArray[colorIndex]);
					animation4.setDuration(250);
					ValueAnimator animation5 = ValueAnimator.ofObject(new ArgbEvaluator(), colorsArray[colorIndex], Color.BLACK);
					animation5.setDuration(1000);
					animation1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startSlowPulse) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
					animation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startSlowPulse) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
					animation3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startSlowPulse) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
					animation4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startSlowPulse) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
					animation5.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startSlowPulse) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
	
					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.play(animation2).after(animation1);
					animatorSet.play(animation3).after(animation2);
					animatorSet.play(animation4).after(animation3);
					animatorSet.play(animation5).after(animation4);
	
					if(startSlowPulse) {
						animatorSet.start();
					}
			    }
		    });
		}
    }
    
    private void startIntroPulsing()
    {
    	startIntroPulse = true;
    	
    	introPulse();
    	
		new Thread(new Runnable()
		{
            public void run() 
            {
                while(startIntroPulse)
                {
                	try
                	{
                    	Thread.sleep(introPulseTimeInterval);
                        introPulseHandler.post(new Runnable()
                        {
                            public void run() 
                            {
                            	introPulse();
                            }
                        });
                	}
                	catch(Exception e)
                	{
                	}
                }
            }
        }).start();
    }
    
    /**
     * Clears the intro flag, which ends the intro loop thread at its next wake and stops its
     * listeners painting, and leaves the screen white.
     */
    private void stopIntroPulsing()
    {
    	startIntroPulse = false;
    	
		runOnUiThread(new Runnable(){
		    public void run() {
		    	setActivityBackgroundColor(Color.WHITE);
		    }
		});
    	
    	introPulseAnimationHandler.removeCallbacks(null);
    }
    
    private final int introPulseTimeInterval = 3000;
    
    private void introPulse()
    {
    	runOnUiThread(new Runnable(){
		    public void run() {

		    	if(startIntroPulse)
		    	{
		    		layout.setBackgroundColor(Color.WHITE);
		    	}
		    	
				ValueAnimator animation1 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, Color.DKGRAY);
				animation1.setDuration(1500);
				ValueAnimator animation2 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.DKGRAY, Color.WHITE);
				animation2.setDuration(1500);

				animation1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						if(startIntroPulse) {
							layout.setBackgroundColor((Integer) animator.getAnimatedValue());
						}
					}
				});
				animation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						if(startIntroPulse) {
							layout.setBackgroundColor((Integer) animator.getAnimatedValue());
						}
					}
				});

				AnimatorSet introPulseAnimatorSet = new AnimatorSet();
				introPulseAnimatorSet.play(animation2).after(animation1);

				if(startIntroPulse) {
					introPulseAnimatorSet.start();
				}
		    }
		});
    }

    /**
     * One flash now and one every 500 ms while startSingleFlash holds.
     */
    private void startSingleFlashing()
    {
    	singleFlash();
    	
		new Thread(new Runnable()
		{
            public void run() 
            {
                while(startSingleFlash)
                {
                	try
                	{
                    	Thread.sleep(singleFlashTimeInterval);
                        singleFlashHandler.post(new Runnable()
                        {
                            public void run() 
                            {
                            	singleFlash();
                            }
                        });
                	}
                	catch(Exception e)
                	{
                	}
                }
            }
        }).start();
    }
    
    private void stopSingleFlashing()
    {
    	singleFlashAnimationHandler.removeCallbacks(null);
    }
    
    /**
     * Each flash takes 300 ms (100 ms up, 100 ms hold, 100 ms down), so 200 ms of black remain in
     * every 500 ms period.
     */
    private final int singleFlashTimeInterval = 500;
    
    /**
     * One flash of this group's colour, or allGroupsColor in same-colour mode, from black; an
     * out-of-range index leaves the screen black.
     */
    private void singleFlash()
    {
    	if(startSingleFlash)
    	{
			runOnUiThread(new Runnable(){
			    public void run() {
		    		layout.setBackgroundColor(Color.BLACK);
			    }
			});
    	}
    	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final int colorNum = preferences.getInt(Integer.toString(groupNumber), 999);
		
		int colorIndexSet = colorNum - 1;
		
		if(startSameColorSequence)
		{
			colorIndexSet = allGroupsColor;
		}

		final int colorIndex = colorIndexSet;

		if(colorIndex < colorsArray.length && colorIndex >= 0)
		{
	    	runOnUiThread(new Runnable(){
			    public void run() 
			    {
					ValueAnimator animation1 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.BLACK, colorsArray[colorIndex]);
					animation1.setDuration(100);
					// Animating from a colour to itself acts as a 100 ms hold at full colour.
					ValueAnimator animation2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorsArray[colorIndex], colorsArray[colorIndex]);
					animation2.setDuration(100);
					ValueAnimator animation3 = ValueAnimator.ofObject(new ArgbEvaluator(), colorsArray[colorIndex], Color.BLACK);
					animation3.setDuration(100);

					animation1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startSingleFlash) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
					animation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startSingleFlash) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
					animation3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startSingleFlash) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});

					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.play(animation2).after(animation1);
					animatorSet.play(animation3).after(animation2);

					if(startSingleFlash) {
						animatorSet.start();
					}
			    }
		    });
		}
    }
    
    /**
     * One double flash now and one every 498 ms while startDoubleFlash holds.
     */
    private void startDoubleFlashing()
    {
    	doubleFlash();
    	
		new Thread(new Runnable()
		{
            public void run() 
            {
                while(startDoubleFlash)
                {
                	try
                	{
                    	Thread.sleep(doubleFlashTimeInterval);
                        doubleFlashHandler.post(new Runnable()
                        {
                            public void run() 
                            {
                            	doubleFlash();
                            }
                        });
                	}
                	catch(Exception e)
                	{
                	}
                }
            }
        }).start();
    }
    
    private void stopDoubleFlashing()
    {
    	doubleFlashAnimationHandler.removeCallbacks(null);
    }
    
    private final int doubleFlashTimeInterval = 498;
    
    /**
     * Sets the layout black and lays a white overlay view over it; the overlay shrinks to a
     * quarter at 80 ms and grows back at 160 ms, each scale taking 80 ms, while its colour holds
     * white until 160 ms, fades to the group colour by 320 ms and to black by 480 ms, when the
     * overlay is removed. The shrinking shows the black layout around it, giving the two beats.
     */
    private void doubleFlash()
    {

    	if(startDoubleFlash)
    	{
			runOnUiThread(new Runnable(){
			    public void run() {
		    		setActivityBackgroundColor(Color.BLACK);
			    }
			});
    	}
    	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final int colorNum = preferences.getInt(Integer.toString(groupNumber), 999);
		
		int colorIndexSet = colorNum - 1;
		
		if(startSameColorSequence)
		{
			colorIndexSet = allGroupsColor;
		}

		final int colorIndex = colorIndexSet;

		if(colorIndex < colorsArray.length && colorIndex >= 0)
		{
	        // A fresh overlay for each cycle; it is removed at 480 ms, before the next 498 ms
	        // cycle adds another.
	        final TextView tempView = new TextView(this);
	        tempView.setBackgroundColor(Color.WHITE);
	        
	        // Steps are timed on doubleFlashAnimationHandler, which runs on the main thread, so
	        // the overlay is added, scaled and removed there.
	        doubleFlashAnimationHandler.postDelayed(new Runnable() 
	        {
	             public void run() 
	             {
	            	 if(startDoubleFlash)
	            	 {
			        	 tempView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT, 1f));
				         layout.addView(tempView);
	            	 }
	             }
	        }, 0);
	        
	        doubleFlashAnimationHandler.postDelayed(new Runnable() 
	        {
	             public void run() 
	             {
	            	 if(startDoubleFlash)
	            	 {
	            		 scaleView(tempView, 1f, 0.25f);
	            	 }
	             }
	        }, 80);
	    	
	        doubleFlashAnimationHandler.postDelayed(new Runnable() 
	        {
	             public void run() 
	             {
	            	 if(startDoubleFlash)
	            	 {
	            		 scaleView(tempView, 0.25f, 1f);
	            	 }
	             }
	        }, 160);
	        
	        // The removal does not check the start flag, so the overlay is taken off even after
	        // the effect has stopped.
	        doubleFlashAnimationHandler.postDelayed(new Runnable() 
	        {
	             public void run() 
	             {
	            	 if(tempView!=null)
	            	 {
			        	 layout.removeView(tempView);
	            	 }
	             }
	        }, 480);
	        
	    	// The colour fade runs beside the posted scale steps; both count from roughly the same
	    	// moment, keeping the 160 ms marks aligned.
	    	runOnUiThread(new Runnable(){
			    public void run() 
			    {
					ValueAnimator animationDelay = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, Color.WHITE);
					animationDelay.setDuration(160);
					ValueAnimator animation1 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, colorsArray[colorIndex]);
					animation1.setDuration(160);
					ValueAnimator animation2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorsArray[colorIndex], Color.BLACK);
					animation2.setDuration(160);
	
						animationDelay.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animator) {
								if(startDoubleFlash) {
									tempView.setBackgroundColor((Integer) animator.getAnimatedValue());
								}
							}
						});
	
					animation1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startDoubleFlash) {
								tempView.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
	
					animation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startDoubleFlash) {
								tempView.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
	
					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.play(animation1).after(animationDelay);
					animatorSet.play(animation2).after(animation1);
	
					if(startDoubleFlash) {
						animatorSet.start();
					}
			    }
			});
		}
    }
    
    /**
     * Scales a view about its centre over 80 ms; fillAfter keeps the end scale until the next
     * animation replaces it.
     */
    public void scaleView(View v, float startScale, float endScale) 
    {
	    Animation anim = new ScaleAnimation(
	            startScale, endScale,   // Start and end values for the X axis scaling
	            startScale, endScale,  // Start and end values for the Y axis scaling
	            Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
	            Animation.RELATIVE_TO_SELF, 0.5f);    // Pivot point of Y scaling
	    anim.setDuration(80);
	    anim.setFillAfter(true);

	    v.startAnimation(anim);
    }
    
    /**
     * One slow strobe now and one every 1400 ms while startSlowStrobe holds.
     */
    private void startSlowStrobing()
    {
    	slowStrobe();
    	
		new Thread(new Runnable()
		{
            public void run() 
            {
                while(startSlowStrobe)
                {
                	try
                	{
                    	Thread.sleep(slowStrobeTimeInterval);
                        slowStrobeHandler.post(new Runnable()
                        {
                            public void run() 
                            {
                            	slowStrobe();
                            }
                        });
                	}
                	catch(Exception e)
                	{
                	}
                }
            }
        }).start();
    }
    
    private void stopSlowStrobing()
    {
    	slowStrobeAnimationHandler.removeCallbacks(null);
    }
    
    private final int slowStrobeTimeInterval = 1400;
    
    /**
     * Three white flashes of 140 ms each (70 ms up, 70 ms down), 420 ms in all, then black for the
     * rest of the 1400 ms period. The group colour only decides whether the strobe runs, since the
     * flashes are white.
     */
    private void slowStrobe()
    {
    	if(startSlowStrobe)
    	{
			runOnUiThread(new Runnable(){
			    public void run() {
			    	layout.setAlpha(1f);
		    		layout.setBackgroundColor(Color.BLACK);
			    }
			});
    	}
    	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final int colorNum = preferences.getInt(Integer.toString(groupNumber), 999);
		
		int colorIndexSet = colorNum - 1;
		
		if(startSameColorSequence)
		{
			colorIndexSet = allGroupsColor;
		}

		final int colorIndex = colorIndexSet;

		if(colorIndex < colorsArray.length && colorIndex >= 0)
		{
	    	runOnUiThread(new Runnable(){
			    public void run() 
			    {
					ValueAnimator animation1 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.BLACK, Color.WHITE);
					animation1.setDuration(70);
					ValueAnimator animation2 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, Color.BLACK);
					animation2.setDuration(70);
					ValueAnimator animation3 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.BLACK, Color.WHITE);
					animation3.setDuration(70);
					ValueAnimator animation4 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, Color.BLACK);
					animation4.setDuration(70);
					ValueAnimator animation5 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.BLACK, Color.WHITE);
					animation5.setDuration(70);
					ValueAnimator animation6 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, Color.BLACK);
					animation6.setDuration(70);
	
					animation1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startSlowStrobe) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
					animation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startSlowStrobe) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
					animation3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startSlowStrobe) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
					animation4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startSlowStrobe) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
					animation5.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startSlowStrobe) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
					animation6.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startSlowStrobe) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
	
					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.play(animation2).after(animation1);
					animatorSet.play(animation3).after(animation2);
					animatorSet.play(animation4).after(animation3);
					animatorSet.play(animation5).after(animation4);
					animatorSet.play(animation6).after(animation5);
	
					if(startSlowStrobe) {
						animatorSet.start();
					}
			    }
		    });
		}
    }
    
    /**
     * One fast strobe now and one every 180 ms while startFastStrobe holds.
     */
    private void startFastStrobing()
    {
    	fastStrobe();
    	
		new Thread(new Runnable()
		{
            public void run() 
            {
                while(startFastStrobe)
                {
                	try
                	{
                    	Thread.sleep(fastStrobeTimeInterval);
                        fastStrobeHandler.post(new Runnable()
                        {
                            public void run() 
                            {
                            	fastStrobe();
                            }
                        });
                	}
                	catch(Exception e)
                	{
                	}
                }
            }
        }).start();
    }
    
    private void stopFastStrobing()
    {
    	fastStrobeAnimationHandler.removeCallbacks(null);
    }
    
    private final int fastStrobeTimeInterval = 180;
    
    /**
     * Black to the group colour to white to black in 3 x 60 = 180 ms, exactly
     * fastStrobeTimeInterval, so the cycles join end to start.
     */
    private void fastStrobe()
    {
    	if(startFastStrobe)
    	{
			runOnUiThread(new Runnable(){
			    public void run() 
			    {
			    	layout.setAlpha(1f);
		    		layout.setBackgroundColor(Color.BLACK);
			    }
			});
    	}
    	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final int colorNum = preferences.getInt(Integer.toString(groupNumber), 999);
		
		int colorIndexSet = colorNum - 1;
		
		if(startSameColorSequence)
		{
			colorIndexSet = allGroupsColor;
		}

		final int colorIndex = colorIndexSet;

		if(colorIndex < colorsArray.length && colorIndex >= 0)
		{
	    	runOnUiThread(new Runnable(){
			    public void run() 
			    {
					ValueAnimator animation1 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.BLACK, colorsArray[colorIndex]);
					animation1.setDuration(60);
					ValueAnimator animation2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorsArray[colorIndex], Color.WHITE);
					animation2.setDuration(60);
					ValueAnimator animation3 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, Color.BLACK);
					animation3.setDuration(60);
	
					animation1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startFastStrobe) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
					animation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startFastStrobe) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
					animation3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startFastStrobe) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
	
					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.play(animation2).after(animation1);
					animatorSet.play(animation3).after(animation2);
	
					if(startFastStrobe) {
						animatorSet.start();
					}
			    }
		    });
		}
    }
    
    /**
     * Clears every loop flag, which ends each loop thread at its next wake and stops running
     * animations from painting, and forgets any effect a blackout paused. The screen is left as it
     * is, so callers follow with turnOff or a new effect.
     */
    private void stopLoopingColorEffects()
    {
    	startLoopingColorEffects = false;
		startSparkle = false;
		startSlowPulse = false;
		startSingleFlash = false;
		startDoubleFlash = false;
		startSlowStrobe = false;
		startFastStrobe = false;
		pauseSparkleFromBlackout = false;
		pauseSlowPulseFromBlackout = false;
		pauseSingleFlashFromBlackout = false;
		pauseDoubleFlashFromBlackout = false;
		pauseSlowStrobeFromBlackout = false;
		pauseFastStrobeFromBlackout = false;
    	
    	stopSparkling();
		stopSlowPulsing();
		stopSingleFlashing();
		stopDoubleFlashing();
		stopSlowStrobing();
		stopFastStrobing();
    }
    
    /**
     * Fades from the current group colour to the given colour in 200 ms, starts the fade back at
     * 1200 ms, and clears startGroupLoop at 1400 ms so another code 3 can run.
     */
    private void groupLoopSlow(final int colorIndex)
    {	
    	if(colorIndex < colorsArray.length && colorIndex >= 0)
    	{
	    	runOnUiThread(new Runnable(){
			    public void run() 
			    {
			    	layout.setAlpha(1f);

					ValueAnimator animation1 = ValueAnimator.ofObject(new ArgbEvaluator(), colorsArray[currentColorIndex], colorsArray[colorIndex]);
					animation1.setDuration(200);
					final ValueAnimator animation2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorsArray[colorIndex], colorsArray[currentColorIndex]);
					animation2.setDuration(200);
					
					animation1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startGroupLoop) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
					animation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							if(startGroupLoop) {
								layout.setBackgroundColor((Integer) animator.getAnimatedValue());
							}
						}
					});
	
					final AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.play(animation1);
					animatorSet.start();

					// This Handler is made on the main thread inside runOnUiThread, so its steps
					// run there too.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
				         public void run() {
								animatorSet.play(animation2);
								animatorSet.start();
				         }
				    }, 1200);

					handler.postDelayed(new Runnable() {
				         public void run() 
				         {
				        	startGroupLoop = false;
				         }
				    }, 1400);

			    }
			});
    	}
    }
    
    /**
     * Paints the colour at full alpha, then switches alpha between 0.2 and 1 every 180 ms, four
     * dips through 1440 ms; at 4100 ms it clears the loop flag and calls turnOff to restore the
     * resting look.
     */
    private void groupLoopFast(final int colorIndex)
    {
    	if(colorIndex < colorsArray.length && colorIndex >= 0)
    	{
    		runOnUiThread(new Runnable(){
			    public void run() 
			    {
			    	layout.setAlpha(1f);
					layout.setBackgroundColor(colorsArray[colorIndex]);
			    }
			});
    		
    		// Each alpha step checks startGroupLoop, so a loop cleared early stops dimming; the
    		// final reset at 4100 ms runs regardless.
    		groupLoopHandler.postDelayed(new Runnable() 
            {
                public void run() 
                {
                	if(startGroupLoop)
                	{
                		layout.setAlpha(0.2f);
	                }
                }
            }, 180);

    		groupLoopHandler.postDelayed(new Runnable() 
            {
                public void run() 
                {
                	if(startGroupLoop)
                	{
                		layout.setAlpha(1f);
	                }
                }
            }, 360);

    		groupLoopHandler.postDelayed(new Runnable() 
            {
                public void run() 
                {
                	if(startGroupLoop)
                	{
                		layout.setAlpha(0.2f);
	                }
                }
            }, 540);

    		groupLoopHandler.postDelayed(new Runnable() 
            {
                public void run() 
                {
                	if(startGroupLoop)
                	{
                		layout.setAlpha(1f);
	                }
                }
            }, 720);

    		groupLoopHandler.postDelayed(new Runnable() 
            {
                public void run() 
                {
                	if(startGroupLoop)
                	{
                		layout.setAlpha(0.2f);
	                }
                }
            }, 900);

    		groupLoopHandler.postDelayed(new Runnable() 
            {
                public void run() 
                {
                	if(startGroupLoop)
                	{
                		layout.setAlpha(1f);
	                }
                }
            }, 1080);
    		
    		groupLoopHandler.postDelayed(new Runnable() 
            {
                public void run() 
                {
                	if(startGroupLoop)
                	{
                		layout.setAlpha(0.2f);
	                }
                }
            }, 1260);

    		groupLoopHandler.postDelayed(new Runnable() 
            {
                public void run() 
                {
                	if(startGroupLoop)
                	{
                		layout.setAlpha(1f);
	                }
                }
            }, 1440);

    		groupLoopHandler.postDelayed(new Runnable() 
            {
                public void run() 
                {
        	        startGroupLoop = false;
        	        turnOff();
                }
            }, 4100);
    	}
    }
    
    /**
     * Back does nothing; within this activity only exitSonicLights calls finish, reached from the
     * close text or the global reset-and-exit code.
     */
    @Override
    public void onBackPressed(){
    }

    /**
     * Paints black, turns the torch off with the camera kept open, and for each looping effect
     * records whether it was running before stopping it, so turnOff can resume it later.
     */
    private void blackOut()
    {    	
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	layout.setBackgroundColor(Color.BLACK);
			}
		});

		stopFlashLight();

		// Each check runs before its flag is cleared, which is what lets the pause flag capture
		// the running state.
		if(startSparkle)
		{
			pauseSparkleFromBlackout = true;
		}
		
		startSparkle = false;
    	stopSparkling();
    	
		if(startSlowPulse)
		{
			pauseSlowPulseFromBlackout = true;
		}
		
		startSlowPulse = false;
		stopSlowPulsing();
		
		if(startSingleFlash)
		{
			pauseSingleFlashFromBlackout = true;
		}
		
		startSingleFlash = false;
		stopSingleFlashing();
		
		if(startDoubleFlash)
		{
			pauseDoubleFlashFromBlackout = true;
		}
		
		startDoubleFlash = false;
		stopDoubleFlashing();
		
		if(startSlowStrobe)
		{
			pauseSlowStrobeFromBlackout = true;
		}
		
		startSlowStrobe = false;
		stopSlowStrobing();
		
		if(startFastStrobe)
		{
			pauseFastStrobeFromBlackout = true;
		}
		
		startFastStrobe = false;
		stopFastStrobing();
    }
    
    /**
     * Each audio buffer's RMS joins a window of six samples; the average divided by
     * ampSyncSensitivity gives a level where above 191 counts as loud. Loud shows the group
     * colour, or black in inverse mode; quiet shows colour value 0, fully transparent, or the
     * group colour in inverse mode.
     */
    private void magSync(double mag) // adapts background color to the recent sound magnitude
    {
    	// At most six samples are kept, so one loud buffer moves the average by a sixth of its
    	// excess.
    	if(recentSoundMagnitudesArray.size() > 5)
    	{
    		recentSoundMagnitudesArray.remove(0);
    	}

    	recentSoundMagnitudesArray.add(mag);
    	
    	double totalMag = 0;
    	
    	for(int c = 0; c < recentSoundMagnitudesArray.size(); c++)
    	{
    		Double thisMag = recentSoundMagnitudesArray.get(c);
    		totalMag += thisMag;
    	}

    	double averageMag = totalMag / recentSoundMagnitudesArray.size();
		// Example: average 3000 with divisor 15 gives 200, which is above 191; if this sample is
		// within 200 of the average, the divisor becomes 16 and the level is recomputed below as
		// 3000 / 16 = 187, which counts as quiet.
		float alpha = (int) (averageMag / ampSyncSensitivity);
    	float difference = (float) Math.abs(mag - averageMag);
    	
    	// Samples close to the average nudge the divisor by 1 toward putting the level at 191, so
    	// the loud threshold follows the room's volume.
    	if(difference < 200 && alpha < 191 && ampSyncSensitivity > 4)
    	{
    		ampSyncSensitivity = ampSyncSensitivity - 1;

    		Log.i("Main", "INCREASE MAG SYNC SENSITIVITY " + ampSyncSensitivity);
    	}
    	else if(difference < 200 && alpha > 191 && ampSyncSensitivity < 100)
    	{
    		ampSyncSensitivity = ampSyncSensitivity + 1;
    		
    		Log.i("Main", "DECREASE MAG SYNC SENSITIVITY " + ampSyncSensitivity);
    	}
    	
		// The level is recomputed with the adjusted divisor before choosing loud or quiet.
		alpha = (int) (averageMag / ampSyncSensitivity);
    	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final int colorNum = preferences.getInt(Integer.toString(groupNumber), 999);
		
		int colorIndexSet = colorNum - 1;
		
		if(startSameColorSequence)
		{
			colorIndexSet = allGroupsColor;
		}

		// No color stored (999) leaves the screen as it is, as lightUp does.
		if(colorIndexSet < 0 || colorIndexSet >= colorsArray.length)
		{
			return;
		}

		final int colorIndex = colorIndexSet;
		
		// Stays 0 unless a branch below sets it.
		int colorOrig = 0;
		
		if(alpha > 191)
		{
			pauseColorChange = true;
			
			if(inverseMagColorSensitivity)
			{
				colorOrig = Color.BLACK;
			}
			else
			{
				colorOrig = colorsArray[colorIndex];
			}
			
			final int colorCopy = colorOrig;

			// In insensitive mode a loud paint is skipped while the pause flag is set; the flag is
			// set 100 ms after each loud sample and cleared 600 ms after a loud sample that finds
			// it set, so loud frames repaint far less often.
			if(insensitiveMagColorSensitivity && pauseInsensitiveMagColorSensitivity)
			{
				runOnUiThread(new Runnable(){
				    public void run() 
				    {
						Handler handler = new Handler();
						
						handler.postDelayed(new Runnable() 
						{
						     public void run() 
						     {
			    				 pauseInsensitiveMagColorSensitivity = false;
						     }
						}, 600);
				    }
				});
			}

	    	// The loud colour is painted on the main thread; pauseColorChange is cleared by a
	    	// zero-delay post there, and it is already set on this thread, so the paint at the end
	    	// of this method is skipped for loud samples.
	    	runOnUiThread(new Runnable(){
			    public void run() 
			    {
			    	if((insensitiveMagColorSensitivity && !pauseInsensitiveMagColorSensitivity) || !insensitiveMagColorSensitivity)
			    	{
			    		layout.setBackgroundColor(colorCopy);
			    	}
			    	
					Handler handler = new Handler();
					
					handler.postDelayed(new Runnable() 
					{
					     public void run() 
					     {
		    				 pauseColorChange = false;
					     }
					}, 0);
			    }
			});
	    	
			// Arms the pause 100 ms after this loud sample.
			if(insensitiveMagColorSensitivity)
			{
				runOnUiThread(new Runnable(){
				    public void run() 
				    {
						Handler handler = new Handler();
						
						handler.postDelayed(new Runnable() 
						{
						     public void run() 
						     {
			    				 pauseInsensitiveMagColorSensitivity = true;
						     }
						}, 100);
				    }
				});
			}
		}
		else if(alpha < 191)
		{
			// Quiet: alpha becomes 255 or 0; in inverse mode the group color is painted below.
			if(inverseMagColorSensitivity)
			{
				alpha = 255;
				colorOrig = colorsArray[colorIndex];
			}
			else
			{
				alpha = 0;
			}
		}

		if(!pauseColorChange)
		{
			final int tempAlpha = (int) alpha;
			
			final int colorCopy = colorOrig;

			if(tempAlpha==0)
			{
				if(insensitiveMagColorSensitivity && !pauseInsensitiveMagColorSensitivity)
				{
			    	runOnUiThread(new Runnable(){
					    public void run() 
					    {
				    		 layout.setBackgroundColor(colorCopy);
					    }
					});
				}
				else
				{
			    	runOnUiThread(new Runnable(){
					    public void run() 
					    {
				    		layout.setBackgroundColor(colorCopy);
					    }
					});
				}
			}
			else
			{
				if(insensitiveMagColorSensitivity && !pauseInsensitiveMagColorSensitivity)
				{
			    	runOnUiThread(new Runnable(){
					    public void run() 
					    {
				    		layout.setBackgroundColor(colorCopy);
					    }
					});
				}
				else
				{
			    	runOnUiThread(new Runnable(){
					    public void run() 
					    {
				    		layout.setBackgroundColor(colorCopy);
					    }
					});
				}
			}
		}
    }
    
    /**
     * Same six-sample window as magSync, applied to pitch: the average divided by
     * freqSyncSensitivity becomes layout alpha on a 0 to 255 scale, never below 51 (20 percent). A
     * level above 255 shows full alpha and holds off further updates for 250 ms.
     */
    private void freqSync(double d) // adapts layout alpha to the recent sound frequency
    {
    	if(recentSoundFrequenciesArray.size() > 5)
    	{
    		recentSoundFrequenciesArray.remove(0);
    	}

    	recentSoundFrequenciesArray.add(d);

    	double totalFreq = 0;
    	
    	for(int c = 0; c < recentSoundFrequenciesArray.size(); c++)
    	{
    		Double thisFreq = recentSoundFrequenciesArray.get(c);
    		totalFreq = totalFreq + thisFreq;
    	}
    	
    	double averageFreq = totalFreq / recentSoundFrequenciesArray.size();
		// Example: average 2000 with divisor 20 gives 100; if this sample is within 100 of the
		// average, being under 102 lowers the divisor to 19, and the recomputed level 2000 / 19 =
		// 105 gives alpha 105 / 255, about 0.41.
		float alpha = (int) (averageFreq / freqSyncSensitivity);
    	float difference = (float) Math.abs(d - averageFreq);
    	
    	if(difference < 100 && alpha < 102 && freqSyncSensitivity > 5)
    	{
    		freqSyncSensitivity = freqSyncSensitivity - 1;
    		 
    		Log.i("Main", "INCREASE FREQ SYNC SENSITIVITY " + freqSyncSensitivity);
    	}
    	else if(difference < 100 && alpha > 102 && freqSyncSensitivity < 100)
    	{
    		freqSyncSensitivity = freqSyncSensitivity + 1;
    		
    		Log.i("Main", "DECREASE FREQ SYNC SENSITIVITY " + freqSyncSensitivity);
    	}

		alpha = (int) (averageFreq / freqSyncSensitivity);
    	
		// The floor of 51 keeps the screen at least 20 percent visible while the pitch is low.
		if(alpha < 51)
		{
			alpha = 51;
		}
		else if(alpha > 255)
		{
			// Set on this thread before posting, so the normal update below is skipped for this
			// sample and for any sample in the next 250 ms.
			pauseColorChange = true;
			alpha = 255;
			
			final int tempAlpha = (int) alpha;

	    	runOnUiThread(new Runnable(){
			    public void run() 
			    {
			    	layout.setAlpha(tempAlpha/255f);
					Handler handler = new Handler();
					
					handler.postDelayed(new Runnable() 
					{
					     public void run() 
					     {
		    				 pauseColorChange = false;
					     }
					}, 250);
			    }
			});
		}

		if(!pauseColorChange)
		{
			final int tempAlpha = (int) alpha;
			
	    	runOnUiThread(new Runnable(){
			    public void run() 
			    {
			    	layout.setAlpha(tempAlpha/255f);
			    }
			});
		}
    }
    
    private void singlePulse()
    {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final int colorNum = preferences.getInt(Integer.toString(groupNumber), 999);
		
		int colorIndexSet = colorNum - 1;
		
		if(startSameColorSequence)
		{
			colorIndexSet = allGroupsColor;
		}

		final int colorIndex = colorIndexSet;

		if(colorIndex < colorsArray.length && colorIndex >= 0)
		{
	    	runOnUiThread(new Runnable(){
			    public void run() 
			    {

				    layout.setBackgroundColor(colorsArray[colorIndex]);
					
					Handler handler = new Handler();
					
					handler.postDelayed(new Runnable() 
					{
					     public void run() 
					     {
							layout.setBackgroundColor(Color.BLACK);
					     }
					}, 50);
			    }
			});
		}
    }

    /**
     * Root mean square about the mean, which is the standard deviation, so a constant offset in
     * the samples does not count as volume. Empty input returns 0. Example: samples 1, -1, 1, -1
     * have mean 0 and RMS 1.
     */
    private double calculateVolume(double[] raw)
    {
    	double sum = 0;
    		
    	if(raw.length!=0)
    	{
    	    for (int ii=0;ii<raw.length;ii++)
    	    {
    	    	sum = sum + raw[ii];
    	    }
    	
    	    double average = sum / raw.length;
    	   
    	    double sumMeanSquare=0;
    	    
    	    for(int ii=0;ii<raw.length;ii++)
    	    {
    	    	// Squares each sample's distance from the mean before averaging.
    	    	sumMeanSquare += Math.pow(raw[ii]-average,2.d);
    	    }
    	    
    	    double averageMeanSquare= sumMeanSquare/raw.length;
    	    sum = Math.sqrt(averageMeanSquare);
    	}
    	
    	return sum;
    }
    
    /**
     * Touches a view, so every caller here calls it inside runOnUiThread.
     */
    private void setActivityBackgroundColor(int newColor)
    {
    	layout.setBackgroundColor(newColor);
    }
    
    /**
     * Prepends the text with line breaks, so the newest code appears first in the panel; nothing
     * happens unless debugging is on.
     */
    private void setDebugText(String debugText)
    {
    	if(SonicLights.sharedSonicLights().debug)
    	{
    		runOnUiThread(new Runnable(){
			    public void run() 
			    {
			    	if(debugText!=null && debugPanel!=null)
			    	{
			    		String text = "\n" + debugText + "\n " + debugPanel.getText();

			    		debugPanel.setText(text);
			    	}
			    }
			});
    	}
    }

    /**
     * Three 300 ms buzzes starting at 0, 500 and 1000 ms, timed on the main thread.
     */
    private void vibrate()
    {
    	final Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

    	runOnUiThread(new Runnable(){
		    public void run() {
		    	 
				v.vibrate(300);
		    	
				Handler handler1 = new Handler();
				
				handler1.postDelayed(new Runnable() 
				{
				     public void run() 
				     {
				    	v.vibrate(300);
				     }
				}, 500);
				
				Handler handler2 = new Handler();
				
				handler2.postDelayed(new Runnable() 
				{
				     public void run() 
				     {
				    	v.vibrate(300);
				     }
				}, 1000);
		    }
		});
    }
    
    /**
     * Runs the torch strobe for 3 seconds, then clears its flag, releases the camera and turns the
     * torch off.
     */
    private void strobeALittle()
    {
    	runOnUiThread(new Runnable(){
		    public void run() 
		    {
				startStrobeFlashlight = true;
				strobeFlashLight();
	
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						startStrobeFlashlight = false;
						
						if(cam != null)
						{
							cam.release();
							cam = null;
						}
	
						stopFlashLight();
					}
				}, 3000);
		    }
		});
    }
    
    private void captureAnalyticsWinner()
    {
    	GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        analytics.setLocalDispatchPeriod(1);
        Tracker t = analytics.newTracker("UA-00000000-0");
    	String campaignID = SonicLights.sharedSonicLights().campaignID;
    	String deviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

    	t.send(new HitBuilders.EventBuilder().setCategory(campaignID).setAction("Contest Winners").setLabel(deviceID + "/Android " + Build.VERSION.RELEASE + "/" + Build.MODEL).build());
    }
    
    /**
     * Shown when this device wins the beacon contest; while visible it blocks a second win.
     */
    private void showPromo()
    {
    	runOnUiThread(new Runnable(){
		    public void run() 
		    {
				promoView.setVisibility(View.VISIBLE);
		    }
		});
    }
    
    private void closePromo()
    {
    	runOnUiThread(new Runnable(){
		    public void run() 
		    {
				promoView.setVisibility(View.GONE);
		    }
		});
    }
    
    /**
     * Settings 2 to 5 map to 1.0 to 2.5 in steps of 0.5, and 1 or any other value gives 0.5; the
     * result is compared with the winning beacon's reported distance.
     */
    private double getDistanceFromSetting(int setting)
    {
    	double d = 0.5;
    	
    	switch(setting)
    	{
	    	case 2: 
	    		d = 1.0;
	    		break;
    		case 3: 
    			d = 1.5;
    			break;
    		case 4: 
    			d = 2.0;
    			break;
    		case 5: 
    			d = 2.5;
    			break;
		}
    	
    	return d;
    }
    
    /**
     * Hides the four beacon labels while the info view shows; closeInfo reverses both.
     */
    private void showInfo()
    {
    	runOnUiThread(new Runnable(){
		    public void run() 
		    {
		    	groupNumText.setVisibility(View.GONE);
		    	beaconIDText.setVisibility(View.GONE);
		    	beaconProximityText.setVisibility(View.GONE);
		    	beaconDistanceText.setVisibility(View.GONE);
				infoView.setVisibility(View.VISIBLE);
		    }
		});
    }
    
    private void closeInfo()
    {
    	runOnUiThread(new Runnable(){
		    public void run() 
		    {
		    	groupNumText.setVisibility(View.VISIBLE);
		    	beaconIDText.setVisibility(View.VISIBLE);
		    	beaconProximityText.setVisibility(View.VISIBLE);
		    	beaconDistanceText.setVisibility(View.VISIBLE);
		    	infoView.setVisibility(View.GONE);
		    }
		});
    }
	
	/**
	 * Leaves the show: finish only requests the end, so the listening and ranging stops below
	 * still run in this call.
	 */
	private void exitSonicLights()
	{
		finish();

		SonicLights.sharedSonicLights().stopListening();
		
		if(bgm!=null)
		{
			bgm.stopRangingBeacons();
		}
	}
	
	/**
	 * Serves pages already present in the layout instead of inflating new ones: position 0 returns
	 * page one and 1 returns page two, matched by identity in isViewFromObject.
	 */
	class WizardPagerAdapter extends PagerAdapter
	{
	    @Override
	    public Object instantiateItem(View collection, int position) 
	    {
	        int resId = 0;
	       
	        switch (position) 
	        {
	        	case 0:
	        		resId = R.id.page_one;
	        		break;
	        		
		        case 1:
		        	resId = R.id.page_two;
		        	break;
	        }
	       
	        // Looked up in the activity's own view tree, so the pager only shows views that are in
	        // the layout.
	        return findViewById(resId);
	    }
	   
	    @Override
	    public int getCount() 
	    {
	        return 2;
	    }
	   
	    @Override
	    public boolean isViewFromObject(View pageView, Object object) 
	    {
	        return pageView == object;
	    }
	}
	
	private void toggleWinningBeaconDisplay()
	{
    	if(!toggleWinningBeaconInfo)
    	{
    		toggleWinningBeaconInfo = true;
    	}
    	else
    	{
    		toggleWinningBeaconInfo = false;
    	}
	}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }

    /**
     * Stores the holder and hands it to the camera as preview display only when a camera is
     * already open.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    	mHolder = holder;
    	
        try
        {
        	if(mHolder!=null) 
        	{
        		if(cam!=null)
        		{
            		cam.setPreviewDisplay(mHolder);
        		}
        	}
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops the camera preview, keeping the camera open, and forgets the holder.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    	if(cam!=null)
    	{
    		cam.stopPreview();
    	}
    	
    	mHolder = null;
    }
	
	//timeserver sync
	private class NetworkTimeTask extends AsyncTask<String, Void, String> 
	{
		SntpClient client;
		
		/**
		 * Queries the NTP host named in the app meta-data "soniclights_ntp_host" with a 30 s
		 * timeout, off the main thread, and stores the clock offset in seconds. On failure
		 * timeDifference keeps its last value.
		 */
		@Override
		protected String doInBackground(String... params) 
		{
			client = new SntpClient();
			
			if (client.requestTime(SonicLights.sharedSonicLights().getMetaData("soniclights_ntp_host"), 30000)) 
			{
				long time = client.getNtpTime();
				
				// Positive when the server is ahead of the device. Example: NTP time 1 000 250 ms
				// against a device clock of 1 000 000 ms gives 0.25.
				timeDifference = (float) ((time - System.currentTimeMillis()) * 0.001);
				
				if(SonicLights.sharedSonicLights().debug)
				{
					runOnUiThread(new Runnable(){
					    public void run() 
					    {
							millisecondsText.setText("Difference: " + timeDifference);
					    }
					});
				}
			}
			
			return "Executed";
		}
	}
}
