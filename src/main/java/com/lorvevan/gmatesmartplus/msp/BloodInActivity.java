/*
 * Shows the screen that prompts for a blood or control-solution sample as a two-page ViewPager
 * whose DummySectionFragment pages display the strip code. onCreate derives stripCode from the
 * intent and the meter kind, and creates text-to-speech only for meter kind 110. It then either
 * starts a full-screen loading dialog (blood extra 1) or resets the stored page flag to blood
 * (blood extra 0). The selected page is saved under bloodControlStats in the GMATESMART
 * preferences and, for kind 110, announced aloud. Once TTS initialises, ttsHandler chains a code
 * announcement and an apply prompt through the utterance-done callback, and onDestroy cancels the
 * timers, dialogs, thread and TTS.
 */
package com.lorvevan.gmatesmartplus.msp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.PHLib;
import com.lorvevan.libmicrocom.LibComOnParser;
import com.lorvevan.libsmartcom.LibComSmart;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("unused")
public class BloodInActivity extends FragmentActivity implements TextToSpeech.OnInitListener{

    private static final String TAG = "BloodInActivity";
	
    /**
     * True while the blood page is selected and false for control; mirrored to the
     * bloodControlStats preference.
     */
    private boolean bloodControlStats;
	private int blood;
    
    private DonutProgress donutProgress;

	private AlertDialog alertDialog;
    /**
     * Dialog id handled by onCreateDialog.
     */
    private static final int PROGRESS_DIALOG = 0;
    private ProgressThread progressThread = null;
    private Timer timer = null;
    private ProgressBar progressbar;
    private ProgressbarTask progressTask = null;
    private Timer progressBarTimer = null;
    /**
     * Static so the static DummySectionFragment can read it; it must be set in onCreate before the
     * pager builds its pages.
     */
    private static int stripCode;
    
    /**
     * 0 after the code prompt was requested and 1 after the apply prompt; the done callback only
     * advances from 0, so the chain runs once.
     */
    private int nTTSStep = 0;
    private TextToSpeech m_tts = null;
    private ttsHandler mTTSHandler = null;
    private Dialog fullDialog;
    
    /**
     * Carries the utterance id passed to speak, which the engine needs in order to report progress
     * to the utterance listener.
     */
    private HashMap<String, String> mTTSMap = new HashMap<String, String>();
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_in);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        donutProgress = (DonutProgress) findViewById(R.id.donut_progress);


        Intent intent = this.getIntent();
		blood = intent.getIntExtra("blood", 0);

		// Example: kind 104 with LibComSmart.nMeterType 100 ignores the extra and uses 15; kind
		// 110 with code extra 3 and LibComOnParser.nMeterType 100 gives 11; other kinds take the
		// extra, defaulting to 0.
		if ( PHCommon.nMeterKind == 104 )
		{
			if ( LibComSmart.nMeterType == 100 )
				stripCode = 15;
			else
				stripCode = intent.getIntExtra("code", 0);
		}
		else if ( PHCommon.nMeterKind == 110 )
		{
    		stripCode = intent.getIntExtra("code", 0);
			if ( LibComOnParser.nMeterType == 100 )
				stripCode +=8;
			
			// m_tts stays null for other kinds; the page listener checks for kind 110 before
			// speaking, and ttsHandler exists only after onInit, so no speak call runs without an
			// engine.
			if ( m_tts == null )
				m_tts = new TextToSpeech(this, this);
		}
		else
			stripCode = intent.getIntExtra("code", 0);

		SharedPreferences pref = getSharedPreferences("GMATESMART", 0);


		// Blood extra 1 shows the loading dialog and leaves the stored page flag untouched; extra
		// 0 forces the flag to true so the pager opens on the blood page; other values do neither.
		if ( blood == 1)
		{
			loadingTimer();
		}
		else if ( blood == 0)
		{
			bloodControlStats = true;
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("bloodControlStats", bloodControlStats);
			edit.commit();
		}

		Button back = (Button) findViewById(R.id.button_Toolbar_Back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Log.w(TAG, "!!!! on bakc pressed ");
            	// Calling the superclass directly bypasses the empty onBackPressed override, so
            	// this button still leaves the screen while the back key does not.
            	BloodInActivity.super.onBackPressed();
            }
        });


        // ViewPager and its adapters use support library
        // fragments, so use getSupportFragmentManager.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // The flag defaults to true, so with nothing stored the blood page is shown.
        if (pref.getBoolean("bloodControlStats", true)) {
        	//현재 Blood 상태 일때
        	mViewPager.setCurrentItem(0);
        } else {
        	// 현재 Control 상태 일때
        	mViewPager.setCurrentItem(1);
        }
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) { // 페이지 변경 감지
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) { // 페이지가 선택 되었을 때 위치 알려줌
				 if (position == 0) {
					 bloodControlStats = true;
				 } else {
					 bloodControlStats = false;
				 }
				 // Speaking with QUEUE_FLUSH cuts off any prompt still playing, so quick swipes
				 // only voice the latest page.
				 SharedPreferences pref = getSharedPreferences("GMATESMART", 0);
				 if ( PHCommon.nMeterKind == 110 ) {
					 if ( pref.getBoolean("tts_onoff", true) ) {
	            		 if ( bloodControlStats )
	                		 m_tts.speak(getResources().getString(R.string.tts_apply_blood), TextToSpeech.QUEUE_FLUSH,  null);
	            		 else
	            			 m_tts.speak(getResources().getString(R.string.tts_apply_control),TextToSpeech.QUEUE_FLUSH,  null);
	            	 }
				 }
				 SharedPreferences.Editor edit = pref.edit();
				 edit.putBoolean("bloodControlStats", bloodControlStats);
				 PHLib.LOG(TAG, "2. bloodControlStats :"  + bloodControlStats);
				 edit.commit();
			}
		});
    }
    
	/**
	 * Replaces any showing loading dialog with a new full-screen one and repoints donutProgress at
	 * the dialog's donut. The timer fires every 50 ms after a 100 ms delay, and count runs from 0
	 * to 100, about 5 seconds; after that the ticks change nothing, but the timer keeps running
	 * until onDestroy cancels it.
	 */
	public void loadingTimer(){
    	// exit Loading Dialog
        if(fullDialog != null && fullDialog.isShowing()) {
        	fullDialog.cancel();
        	fullDialog = null;
        }
        
    	fullDialog = new Dialog(this, R.style.fullDialog);
    	View dialog_view = LayoutInflater.from(this).inflate(R.layout.result_progress, null);
    	fullDialog.setContentView(dialog_view);
    	fullDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
    	
   	 	donutProgress = (DonutProgress) dialog_view.findViewById(R.id.donut_progress);
   	 	fullDialog.show();

		timer = new Timer();
		timer.schedule(new TimerTask() {
			int count = 0;
			@Override
			public void run() {
				// The count is read and incremented inside the UI-thread runnable, so the timer
				// thread itself never touches it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (count <= 100)
							donutProgress.setDonut_progress(Integer.toString(count++));
					}
				});

			}
		}, 100, 50);
	}
	
	
	@Override
	public void onPause(){
        super.onPause();
        // onResume stops the same timer after PHCommon.checkBackgroud runs; pausing also silences
        // any speech in progress.
        PHCommon.startActivityTransitionTimer();
        if (m_tts != null) m_tts.stop();
    }

    @Override
    public void onResume() {
    	super.onResume();
    	PHCommon.checkBackgroud();
    	PHCommon.stopActivityTransitionTimer();            	
    }
	
	public void onStop(){
	    super.onStop();
	    Log.d("My Tag", "BloodInActivity onStop");
	}


    /**
     * Timers and the task are cancelled first so no tick touches views being released; dialogs are
     * dismissed before the view tree is recycled, and TTS is shut down before super.onDestroy.
     */
    public void onDestroy(){

    	if(timer != null) {
    		timer.cancel();
    		timer.purge();
    		timer = null;
    	}

    	if(progressBarTimer != null){
			progressBarTimer.cancel();
			progressBarTimer.purge();
			progressBarTimer = null;
		}

		if(progressTask != null){
			progressTask.cancel();
			progressTask = null;
		}
    	
    	if(fullDialog != null)
    	{
    		if(fullDialog.isShowing()) {
   			fullDialog.dismiss();
   		}

    		fullDialog = null;
     	}

    	if(alertDialog != null) {
    		if(alertDialog.isShowing()) {
    			alertDialog.dismiss();
    		}
    		alertDialog = null;
     	}
    	
    	if(progressbar != null){
    		progressbar = null;
    	}
    	    	
    	// Interrupting only cuts the thread's current sleep short; its loop keeps running while
    	// mState equals STATE_RUNNING.
    	if(progressThread != null && progressThread.isAlive()){
    		progressThread.interrupt();
    	}
    	progressThread = null;
    	
	// Set thisActivity Class removeAll Views & Recycle
	RecycleUtils.recursiveRecycle(getWindow().getDecorView());
	System.gc();
	
	if (m_tts != null) {
		m_tts.stop();
		m_tts.shutdown();
	}
	
	PHLib.LOG(TAG, TAG + " onDestroy");
	super.onDestroy();
    }
	
    public static class RecycleUtils {
	    private RecycleUtils(){}
	    /**
	     * Depth-first cleanup: every view's background is cleared, children are processed before
	     * the parent is emptied, AdapterView is exempt from removeAllViews because it throws
	     * there, and ImageView images are cleared.
	     */
	    public static void recursiveRecycle(View root){

	        if(null == root)
	            return;
	        root.setBackgroundDrawable(null);
	        if (root instanceof ViewGroup) {
	            ViewGroup group = (ViewGroup)root;
	            int count = group.getChildCount();
	            for (int i = 0; i <count; i++) {
	                recursiveRecycle(group.getChildAt(i));
	            }
	            if (!(root instanceof AdapterView))
	                group.removeAllViews();
	        }
	        
	        if (root instanceof ImageView){
	            ((ImageView)root).setImageDrawable(null);
	        }
	    }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated leaves the options menu empty.
        return true;
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Volume keys are consumed and only logged; all other keys return false without the
	    // superclass being called.
	    switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            Log.d("My Tag", "KEYCODE_VOLUME_DOWN Clicked!");
            return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
            Log.d("My Tag", "KEYCODE_VOLUME_UP Clicked!");
            return true;
	    }
		return false;
	}
    
	/**
	 * Non-cancelable, so only the OK button, which just closes it, dismisses the dialog; the
	 * activity stays open.
	 */
	public void comCheckErrorDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.COM_ERROR_MESSAGE))
		.setCancelable(false)
		.setNegativeButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.setTitle(getResources().getString(R.string.COM_ERROR_TITLE));

		builder.create().show();
	}

    /**
     * For PROGRESS_DIALOG this builds, shows and returns the measuring dialog and starts
     * ProgressbarTask every 100 ms after a 100 ms delay; any other id returns null. The bar's max
     * of 50 matches the 50-step counts used by ProgressbarTask and the handler.
     */
    protected Dialog onCreateDialog(int id) {
    	LinearLayout linear;
    	LayoutInflater inflater;

    	switch (id) {
    		case PROGRESS_DIALOG:
    	    inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	    linear 	 = (LinearLayout) inflater.inflate(R.layout.resultdialog, null);

    	    String str = getResources().getString(R.string.Msg_MeasureDialog);
    	    alertDialog = new AlertDialog.Builder(this).setTitle(str)
    	    						   .setCancelable(false)
									   .setView(linear).show();
    		progressbar = (ProgressBar) linear.findViewById(R.id.progressBar1);
    		progressbar.setMax(50);
    		progressTask = new ProgressbarTask();
    		progressBarTimer = new Timer();
    		progressBarTimer.schedule(progressTask, 100, 100);
  	    	
    		return alertDialog;
    	}
    	return null;
    }
    

    /**
     * Sends total values 0 through 50 to the handler, one per 100 ms sleep, about 5 seconds; after
     * 50 it keeps looping without sending. A caught interrupt only ends the current sleep.
     */
    private class ProgressThread extends Thread {
    	Handler mHandler;
    	final static int STATE_RUNNING = 1;
    	int mState;
    	int total;
    	
    	ProgressThread(Handler h) {
    		mHandler = h;
    	}
    	
    	public void run() {
    		mState = STATE_RUNNING;   
    		total = 0;
    		while (mState == STATE_RUNNING) {
    			try {
    				Thread.sleep(100);
    			} catch (InterruptedException e) {
    			}

    			Message msg = mHandler.obtainMessage();
    			Bundle b = new Bundle();
    			b.putInt("total", total);
    			msg.setData(b);
    			if(total <= 50){
 					mHandler.sendMessage(msg);
 	    			total++;
    			}
    		}
    	}
    }
    
  /**
   * setProgress is called on every message, so progressbar must already be set by onCreateDialog
   * before any message arrives.
   */
  final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
    	int total = msg.getData().getInt("total");
    	progressbar.setProgress(total);
    	// Reaching 50 tears down every timer, dialog and thread, then shows the communication
    	// error dialog.
    	if(total == 50){
			if(timer != null){
				timer.cancel();
				timer.purge();
				timer = null;
			}

    		if(progressBarTimer != null){
				progressBarTimer.cancel();
				progressBarTimer.purge();
    			progressBarTimer = null;
    		}

    		if(progressTask != null){
    			progressTask.cancel();
    			progressTask = null;
    		}
    		
        	if(fullDialog != null)
        	{
        		if(fullDialog.isShowing()) {
       			fullDialog.dismiss();
       		}
        		fullDialog = null;
         	}
        	if(alertDialog != null) {
        		if(alertDialog.isShowing()) {
        			alertDialog.dismiss();
        		}
        		alertDialog = null;
         	}

        	if(progressbar != null){
        		progressbar = null;
        	}
        	
        	if(progressThread != null && progressThread.isAlive()){
        		progressThread.interrupt();
        	}
            
        	progressThread = null;
    		comCheckErrorDialog();
    	}
    }
  };
  
  /**
   * Message 0 speaks the code prompt followed by stripCode; message 1 speaks the apply-blood or
   * apply-control prompt for the current page. Both speak only when blood is 0 and tts_onoff is
   * on, and both pass mTTSMap so onDone fires. nTTSStep is set even when nothing is spoken.
   */
  @SuppressLint("HandlerLeak") class ttsHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				nTTSStep = 0;
				 if ( blood == 0 ){
					 SharedPreferences pref = getSharedPreferences("GMATESMART", 0);
	            	 if ( pref.getBoolean("tts_onoff", true) ) {
	            		 m_tts.speak(getResources().getString(R.string.tts_code) + String.valueOf(stripCode) , 
	            				 TextToSpeech.QUEUE_FLUSH, mTTSMap);
	            	 }
				 }
				break;
			case 1:
				nTTSStep = 1;
				 if ( blood == 0 ) {
					 SharedPreferences pref = getSharedPreferences("GMATESMART", 0);
	            	 if ( pref.getBoolean("tts_onoff", true) ) {
	            		 if ( bloodControlStats )
	                		 m_tts.speak(getResources().getString(R.string.tts_apply_blood), TextToSpeech.QUEUE_FLUSH, mTTSMap);
	            		 else
	            			 m_tts.speak(getResources().getString(R.string.tts_apply_control), TextToSpeech.QUEUE_FLUSH, mTTSMap);
	            	 }
				 }
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onInit(int status) {
		// Speech is set up only when the engine reports SUCCESS and PHCommon.setTTSConfigDef
		// returns true; otherwise no prompts play.
		if ( status == TextToSpeech.SUCCESS ) {
			mTTSMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "unique_id");
			if ( PHCommon.setTTSConfigDef(m_tts) ) {
				
				if ( blood == 0 ) {
					SharedPreferences pref = getSharedPreferences("GMATESMART", 0);
					if ( pref.getBoolean("tts_onoff", true) ) {
						// The handler is created only with TTS enabled, so onDone's null check
						// keeps the chain from starting when it is off.
						mTTSHandler = new ttsHandler();
						mTTSHandler.sendEmptyMessage(0);
					}
					
					m_tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				        @Override
				        public void onDone(String utteranceId) {
				            
				            // Example: the code prompt finishes with nTTSStep 0, so message 1
				            // queues the apply prompt; when that finishes nTTSStep is 1 and
				            // nothing more is sent.
				            if ( mTTSHandler != null && nTTSStep == 0 )
				            	mTTSHandler.sendEmptyMessage(1);
				        }

				        @Override
				        public void onError(String utteranceId) {

				        }

				        @Override
				        public void onStart(String utteranceId) {

				        }
				    });
					
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The back key is ignored on this screen.
	}
    
	
	class ProgressbarTask extends TimerTask{
		int count = 0;
				   
		@Override
		public void run() {
			// Runs on the timer thread; count moves from 0 to 49, one step per 100 ms, then the
			// task idles until cancelled.
			if(count < 50){
				progressbar.setProgress(count++);
			}
		}
	}
	
	
	public static class DummySectionFragment extends Fragment {
        public static final String ARG_SECTION_NUMBER = "section_number";

        public DummySectionFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Section numbers come from the adapter as position + 1; any number other than 1 or 2
            // returns a null view.
            int section_number = getArguments().getInt(ARG_SECTION_NUMBER);
            View rootView = null;
            
            // Kind 110 uses the _on layout variants; both pages show the same stripCode, formatted
            // as a plain decimal.
            if ( section_number == 1 ) {
            	if ( PHCommon.nMeterKind == 110 )
            		rootView = inflater.inflate(R.layout.activity_blood_in_blood_on, container, false);
            	else
            		rootView = inflater.inflate(R.layout.activity_blood_in_blood, container, false);
            	
            	LinearLayout linearCodeNo = (LinearLayout) rootView.findViewById(R.id.linearLayout_CodeNo);
                TextView codeText = (TextView) rootView.findViewById(R.id.textView_CodeNo);
                
                codeText.setText(String.format("%d", stripCode));
            } else if ( section_number == 2) {
            	if ( PHCommon.nMeterKind == 110 )
            		rootView = inflater.inflate(R.layout.activity_blood_in_control_on, container, false);
            	else
            		rootView = inflater.inflate(R.layout.activity_blood_in_control, container, false);

				LinearLayout linearCodeNo = (LinearLayout) rootView.findViewById(R.id.linearLayout_CodeNo);
                TextView codeText = (TextView) rootView.findViewById(R.id.textView_CodeNo);

                codeText.setText(String.format("%d", stripCode));
            }
            return rootView;
        }
    }
	
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a DummySectionFragment with the page number as its lone argument.
            Fragment fragment = new DummySectionFragment();
            Bundle args = new Bundle();
            args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow page order, whole blood first and control solution second, matching
            // the page flag where page 0 means blood.
            switch (position) {
                case 0:
                    return getString(R.string.WHOLEBLOOD);
                case 1:
                    return getString(R.string.CONTROLSOLUTION);
            }
            return null;
        }
    }
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
}
