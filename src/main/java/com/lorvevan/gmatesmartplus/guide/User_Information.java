/*
 * Collects the user's name during first setup and then returns to the home screen. onCreate loads
 * the fonts and wires the save row to mClickListener. It also focuses the name field with the soft
 * keyboard shown and immediately stores initUserSetting as true in the GMATESMART preferences.
 * Tapping save runs saveUserName, which writes the field text under UserName, then opens
 * HomeActivity and finishes. onDestroy strips drawables and child views through RecycleUtils
 * before the activity goes away.
 */
package com.lorvevan.gmatesmartplus.guide;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.R;

public class User_Information extends BaseActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_information);
		
		Typeface typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface typefaceCondensed = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Condensed.ttf");
        Typeface typefaceLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        

		LinearLayout layout_Save = (LinearLayout)findViewById(R.id.linearLayout_ActUserInfo_Save);
		layout_Save.setOnClickListener(mClickListener);

		EditText user_Name_Textview = (EditText) findViewById(R.id.User_Name_Textview);
		user_Name_Textview.setTypeface(typefaceRegular);
		// Focusing the field with the cursor at position 0 lets the visible soft-input mode set
		// below open the keyboard straight into the name field.
		user_Name_Textview.requestFocus();
		user_Name_Textview.setSelection(0);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); 

		// The flag is written as soon as the screen opens, so it is already true even if the user
		// leaves without saving a name; mode 0 is MODE_PRIVATE.
		SharedPreferences pref = getSharedPreferences("GMATESMART", 0);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("initUserSetting", true);
        edit.commit();		
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_user__information, menu);
        // Returning false keeps the inflated menu from being shown, so its action bar items never
        // appear.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
		{
			// The home item finishes with RESULT_OK and still falls through to the superclass
			// call; the info and search items do nothing here, and unknown ids report not handled.
			case android.R.id.home:
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.menu_info:
			case R.id.menu_search:
				break;
			default:
				return false;
		}
        return super.onOptionsItemSelected(item);
    }

    View.OnClickListener mClickListener = new View.OnClickListener() {
    	@Override
		public void onClick(View v) 
    	{
        	switch (v.getId()) 
        	{
        		case R.id.linearLayout_ActUserInfo_Save:
        			saveUserName();

        			// CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity in the task and
        			// drops the activities above it instead of stacking a new copy.
        			Intent intentMain = new Intent(User_Information.this, HomeActivity.class);
        			intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        			startActivity(intentMain);
        			overridePendingTransition(R.anim.left_in, R.anim.right_out);
        			setResult(RESULT_OK, intentMain);
        			finish();
    			break;
        	}
    	}
	};

	public void saveUserName(){
		EditText user_Name_Textview = (EditText) findViewById(R.id.User_Name_Textview);
		SharedPreferences pref = getSharedPreferences("GMATESMART", 0);
		SharedPreferences.Editor edit = pref.edit();
		// Stores the text exactly as typed, an empty string if nothing was entered; commit writes
		// synchronously.
		edit.putString("UserName", user_Name_Textview.getText().toString());
		edit.commit();
		
		edit.putBoolean("initUserSetting", true);
		edit.commit();    		
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{		
	    // Every key is consumed because all paths return true; only back has an effect, finishing
	    // with RESULT_OK, while the volume and menu keys are just logged.
	    switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            Log.d("My Tag", "KEYCODE_VOLUME_DOWN Clicked!");
            return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
            Log.d("My Tag", "KEYCODE_VOLUME_UP Clicked!");
            return true;
        case KeyEvent.KEYCODE_BACK:
        	setResult(RESULT_OK);
			finish();
        	Log.d("My Tag", "KEYCODE_BACK Clicked!");
            return true;
        case KeyEvent.KEYCODE_MENU:
            Log.d("My Tag", "KEYCODE_MENU Clicked!");
            return true;
	    }

		return true; 
	}
    
	public void onStop(){
	    super.onStop();
	    Log.d("My Tag", "User_Information onStop");
	}

    public void onDestroy(){
		// Set thisActivity Class removeAll Views & Recycle
		Log.d("My Tag", "User_Information onDestroy");
		// Recycling runs before super.onDestroy, while the window and its decor view still exist.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		super.onDestroy();
	}	

	public static class RecycleUtils {
	    private RecycleUtils(){}
	    /**
	     * Walks the tree depth first: each view loses its background, children are processed
	     * before their parent is emptied, and ImageViews also lose their image. AdapterView is
	     * exempt from removeAllViews because that call throws UnsupportedOperationException there.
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
}
