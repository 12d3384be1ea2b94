/*
 * Base screen class that reads the installed package's versionName and stamps a creation time in
 * onCreate. It stops PHCommon's transition timer on resume and starts it again on pause. It also
 * holds an upgrade check: setAppUpgrade stores the result of getAppUpgrade in returnCode, then
 * posts returnRes to the UI thread. returnRes compares the "upgradever" string in the shared
 * p_bundle with sAppVersion and shows a forced or optional upgrade dialog.
 */
package com.lorvevan.gmatesmartplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.PHLib;

public class BaseActivity extends Activity {

	private static final String TAG = "BaseActivity";

	protected static String szActTag = "";
	/**
	 * Static, so the "upgradever", "forceupdateyn" and "downloadurl" values are shared by every
	 * instance of every subclass.
	 */
	private static Bundle p_bundle = new Bundle();
	private int returnCode = 0;
	private long nActID = 0;
	public String sAppVersion = "";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			PackageInfo pInfo;
			// Flag 0 asks for no extra package details; if the lookup throws
			// NameNotFoundException, sAppVersion stays empty.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			sAppVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		szActTag="";
		// The creation time in milliseconds becomes this instance's nActID.
		nActID = System.currentTimeMillis();
	}

	protected void onResume() {
		super.onResume();
		PHCommon.checkBackgroud();
		// Runs on every resume after PHCommon.checkBackgroud, undoing the timer that onPause
		// started.
		PHCommon.stopActivityTransitionTimer();
	}

	protected void onPause() {
		super.onPause();
		PHCommon.startActivityTransitionTimer();
	}

	protected void onDestroy() {
		super.onDestroy();
	}
	private void setAppUpgrade() {
		
		
		
		try 
		{
			// Any exception maps to -1, and returnRes treats a negative code as no result and
			// shows nothing.
			returnCode = getAppUpgrade(); 
		} catch (Exception e) { 
			returnCode = -1;
		}

		
		// The dialog has to be built on the UI thread, so the result goes through the returnCode
		// field and is handled in returnRes.
		runOnUiThread(returnRes);
	}

	// UI Thread 안에서 결과를 처리
	private Runnable returnRes = new Runnable() {
		@Override
		public void run() 
		{
			if (returnCode >= 0) {
				// 업그레이드 체크 결과
				if(returnCode == 0) {
					// 업데이트 없음
				} else {
					
					Log.i(TAG, "upgrade check:"+sAppVersion+" upver:"+ p_bundle.getString("upgradever"));
					
					// String compareTo compares character by character: "2.0" against "1.5" gives
					// a positive value and shows a dialog, while an equal version shows nothing.
					if(p_bundle.getString("upgradever").compareTo(sAppVersion) > 0) {
						// 업데이트 필요
						if(p_bundle.getString("forceupdateyn").matches("Y")) {
							// 강제 업데이트시
							AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this); 
							alert.setTitle(getString(R.string.app_name)); 
							alert.setMessage(getString(R.string.app_name)+"앱이 업그레이드 되었습니다. \n\n업그레이드를 진행합니다.");
							alert.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) { 
									// When PHLib.getNullCheck yields an empty string, the store
									// page for this package opens; otherwise the given downloadurl
									// is opened.
									if(PHLib.getNullCheck(p_bundle.getString("downloadurl")).length()==0) {
										//업데이트 하러가기
										Uri uri = Uri.parse("market://details?id="+ getPackageName());
										Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(goMarket);
									} else {
										//link 가기
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
										intent.setData(Uri.parse(p_bundle.getString("downloadurl")));
										startActivity(intent);
									}
								} 
							}); 
							alert.show();
						} else {
							//강제 업데이트 아닐 때
							AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this); 
							alert.setTitle(getString(R.string.app_name)); 
							alert.setMessage(getString(R.string.app_name)+"앱이 업그레이드 되었습니다. \n\n확인하시기 바랍니다.");
							alert.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) { 
									if(PHLib.getNullCheck(p_bundle.getString("downloadurl")).length()==0) {
										//업데이트 하러가기
										Uri uri = Uri.parse("market://details?id="+ getPackageName());
										Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(goMarket);
									} else {
										//link 가기
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
										intent.setData(Uri.parse(p_bundle.getString("downloadurl")));
										startActivity(intent);
									}
								} 
							}); 
							// Cancel only closes the dialog, so the optional path lets the user
							// skip the upgrade.
							alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) { 

								} 
							}); 
							alert.show();
						}
					}	
				}
			}
		}
	};
	private int getAppUpgrade() throws Exception {
		// Always returns 0, so returnRes takes the no-update branch whenever setAppUpgrade runs.
		return 0;
	}
}
