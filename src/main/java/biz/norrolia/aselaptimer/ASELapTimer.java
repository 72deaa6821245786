/*
 * A GPS lap timer screen that turns location fixes and a 10 ms tick into lap times against a
 * finish line the user records on site. Each GPS fix updates the speed and the distances to a
 * single finish point and to five points along the line: its two ends, its midpoint and two
 * quarter points. startflag moves from 0 (idle) to 1 (armed) to 2 (timing). The start comes either
 * from a light countdown driven by the clock widget's once-a-second text change, or from the first
 * fix that shows movement. While timing, the tick lowers the distances between fixes and counts a
 * pass when any line point is within a radius. It stops after the configured number of passes and
 * keeps the best time in ticks.
 */
package biz.norrolia.aselaptimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

// ASELapTimerのメインクラス
public class ASELapTimer extends Activity implements LocationListener, View.OnClickListener, GpsStatus.Listener {

	// location（GPS)取得用のクラス
	private LocationManager mLm;
	// 現在値用のLocationクラス
	private Location myLocation;
	/**
	 * dcText holds the DigitalClock widget. Its text changes once a second, and that change is
	 * used as the countdown heartbeat.
	 */
	public TextView mMainView,infoText,mBestView,finishpoint,dcText;
	String starterror,stageTime;
	String strDist1,strDist2,strDist3,strDist4,strDist5;

	// ゴールポイント
	float finishLat = 0, finishLon = 0;
	float nowLat = 0, nowLon = 0;

	// ゴールライン仕様 1
	float finishLat1 = 0, finishLon1 = 0;
	float nowLat1 = 0, nowLon1 = 0;

	// ゴールライン仕様 2
	float finishLat2 = 0, finishLon2 = 0;
	float nowLat2 = 0, nowLon2 = 0;

	/**
	 * dbdist is the distance in metres to the single finish point and only blocks the start
	 * button. dbdist1 to dbdist5 are the distances to the line points: each fix sets them and each
	 * tick lowers them.
	 */
	double acc = 0, dbdist = 0, dbdist1 = 0, dbdist2 = 0, dbdist3 = 0, dbdist4 = 0, dbdist5 = 0;
	/**
	 * finishdis is the line length in metres and finishRadius the detection radius, a quarter of it
	 * but at least 2 m. Both are set from the saved line ends at creation and again on Set Finish.
	 */
	float finishdis = 0, finishRadius = 0;

	long startmili = 0, finishmili = 0, currentTimeMillis = System.currentTimeMillis();

	// 時間宣言
	public Calendar calendar;

	/**
	 * startflag is 0 idle, 1 armed and 2 timing. BestTime is in 10 ms ticks, and 0 means no best
	 * yet. speed is km/h truncated to an int.
	 */
	int startflag = 0, BestTime = 0, tickcount,speed;
	String strBestTime = "00:00.00";
	/**
	 * pass is the number of line crossings that ends a run, re-read from settings on every tick.
	 */
	public int pass = 1;
	// passcountは現在のパス回数のカウント
	public int passcount = 1;
	//beforepassは誤情報防止（二重アドレスのラグ等の為、一定時間確認不可状態）
	int beforepass = 0;

	/**
	 * Counts clock text changes while armed in light mode and selects the step of the signal
	 * sequence.
	 */
	int countdown = 0;

	/**
	 * dbspeed ends up in km/h. dpspeed10 is metres covered per 10 ms tick, for example 20 m/s
	 * gives 0.2 m.
	 */
	double dbspeed = 0,dpspeed10=0;

	Timer timer = null;
	/**
	 * true starts by the light countdown, false starts on the first moving fix. It is reloaded
	 * from "startmode" at creation and on each start press.
	 */
	public boolean ssmode = true;

	//信号用
	public ImageView  mSignalView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		mLm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Asks for every GPS fix with no minimum time or distance, since each fix resets all
		// distance figures.
		mLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

		ssmode = PreferenceManager.getDefaultSharedPreferences(this)
		.getBoolean("startmode", false);

		boolean isGPS = mLm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    // When GPS is off the user is sent to the location settings screen. The rest of setup
	    // still runs.
	    if (!isGPS) {
			startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
	    }

	    // Coordinates are stored as strings. A missing key reads as "0.0", so an unset point sits
	    // at latitude and longitude 0.
	    SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String strFinishLat = sp.getString("finishLat", "0.0");
		finishLat = (float) Double.parseDouble(strFinishLat);

		String strFinishLon = sp.getString("finishLon", "0.0");
		finishLon = (float) Double.parseDouble(strFinishLon);

		String strFinishLat1 = sp.getString("finishLat1", "0.0");
		finishLat1 = (float) Double.parseDouble(strFinishLat1);

		String strFinishLon1 = sp.getString("finishLon1", "0.0");
		finishLon1 = (float) Double.parseDouble(strFinishLon1);

		String strFinishLat2 = sp.getString("finishLat2", "0.0");
		finishLat2 = (float) Double.parseDouble(strFinishLat2);

		String strFinishLon2 = sp.getString("finishLon2", "0.0");
		finishLon2 = (float) Double.parseDouble(strFinishLon2);

		// The radius follows from the saved line ends, as on Set Finish.
		float[] result = new float[3];
		Location.distanceBetween(finishLat1, finishLon1, finishLat2, finishLon2, result);
		finishdis = result[0];
		finishRadius = finishdis / 4;
		if (finishRadius < 2) {
			finishRadius = 2;
		}

		// 時刻を取得
		calendar = Calendar.getInstance();

		mMainView = (TextView) findViewById(R.id.MainView);
		// タッチされた時の動作
		mMainView.setOnClickListener(new TextView.OnClickListener() {
			// Tapping the time resets the display and returns to idle, cancelling the timer and
			// the pass count only if it is running.
			public void onClick(View v) {
				mSignalView.setVisibility(View.INVISIBLE);
				mBestView.setVisibility(View.VISIBLE);
				mMainView.setText("00:00.00");
				if (startflag == 2) {
					timer.cancel();
					timer = null;
					startflag = 0;
					passcount = 1;
					beforepass = 0;
				}else if(startflag==1){
					startflag = 0;
}
			}
		});

		mBestView = (TextView) findViewById(R.id.BestView);
		mBestView.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
			}
		});

		Button startButton = (Button) findViewById(R.id.start_button);
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ASELapTimer.this);
				// Re-read here so a mode changed on the settings screen applies to the next start
				// without a restart.
				ssmode = sharedPreferences.getBoolean("startmode", false);

				mMainView.setText("00:00.00");
				// Before the first fix dbdist is still 0, so the start is refused until GPS has
				// reported a position at least 2 m from the finish point.
				if(dbdist<=2){
					// ゴール地点から2m以内ではスタートしない
				}else if ( startflag == 0) {
					startflag = 1;
					if(ssmode){
						mBestView.setVisibility(View.INVISIBLE);
						countdown=0;
					}else{
						mBestView.setVisibility(View.VISIBLE);
					}
				}
			}

		});

		dcText = (DigitalClock) findViewById(R.id.digitalClock1);
		infoText = (TextView) findViewById(R.id.InfoView);
		mSignalView = (ImageView)findViewById(R.id.signalImage);
		mSignalView.setVisibility(View.INVISIBLE);
		dcText.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {
		    //これはテキストが変更されたあとで呼び出されます
		    	if(ssmode && startflag==1){
		    		// Step 0 hides the best time, steps 1 to 5 show lights signal_5 down to
		    		// signal_1, and step 6 shows signal_0 and starts timing. A speed of 3 km/h or
		    		// more during the lights only shows a jump-start toast and does not halt the
		    		// sequence.
		    		switch (countdown) {
					case 0:
						mBestView.setVisibility(View.INVISIBLE);
						break;
					case 1:
						mSignalView.setVisibility(View.VISIBLE);
						mSignalView.setImageResource(R.drawable.signal_5);
						if(speed >=3){
							Toast.makeText(
									ASELapTimer.this,
									"JUMP START!", Toast.LENGTH_SHORT)
									.show();
						}
						break;
					case 2:
						mSignalView.setVisibility(View.VISIBLE);
						mSignalView.setImageResource(R.drawable.signal_4);
						if(speed >=3){
							Toast.makeText(
									ASELapTimer.this,
									"JUMP START!", Toast.LENGTH_SHORT)
									.show();
						}
						break;
					case 3:
						mSignalView.setVisibility(View.VISIBLE);
						mSignalView.setImageResource(R.drawable.signal_3);
						if(speed >=3){
							Toast.makeText(
									ASELapTimer.this,
									"JUMP START!", Toast.LENGTH_SHORT)
									.show();
						}
						break;
					case 4:
						mSignalView.setVisibility(View.VISIBLE);
						mSignalView.setImageResource(R.drawable.signal_2);
						if(speed >=3){
							Toast.makeText(
									ASELapTimer.this,
									"JUMP START!", Toast.LENGTH_SHORT)
									.show();
						}
						break;
					case 5:
						mSignalView.setVisibility(View.VISIBLE);
						mSignalView.setImageResource(R.drawable.signal_1);
						if(speed >=3){
							Toast.makeText(
									ASELapTimer.this,
									"JUMP START!", Toast.LENGTH_SHORT)
									.show();
						}
						break;
					case 6:
						mSignalView.setVisibility(View.VISIBLE);
						mSignalView.setImageResource(R.drawable.signal_0);
						if(speed >=3){
							Toast.makeText(
									ASELapTimer.this,
									"JUMP START!", Toast.LENGTH_SHORT)
									.show();
						}
						// startflag is set before startWatch, so the status banner and the tick
						// already see the timing state.
						startflag=2;
						startWatch();

						break;
					case 11:
						mSignalView.setVisibility(View.INVISIBLE);
						mBestView.setVisibility(View.VISIBLE);
						break;
					default:
						break;
					}
		    		// This runs only while armed, so after step 6 sets startflag to 2 the counter
		    		// stops advancing.
		    		countdown++;
			    	}
		    	// The status banner is refreshed once a second from startflag, whatever the start
		    	// mode.
		    	if(startflag==0){
		    		infoText.setTextColor(Color.GRAY);
		    		infoText.setBackgroundColor(Color.TRANSPARENT);
		    		infoText.setText("STANBY");
		    	}else if(startflag==1){
		    		infoText.setTextColor(Color.WHITE);
		    		infoText.setBackgroundColor(Color.RED);
		    		infoText.setText("READY?");
		    	}else if(startflag==2){
		    		infoText.setTextColor(Color.WHITE);
		    		infoText.setBackgroundColor(Color.GREEN);
		    		infoText.setText("GO!!");
		    	}
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after){
		    	//これはテキストが変更される前にコールされます
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count){
		    	//これはテキストが変更されている最中にコールされます
		    }
		}
		);
	}

	// メニューの作体
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean ret = super.onCreateOptionsMenu(menu);

		// Item ids 1 to 3 must match the cases in onOptionsItemSelected.
		MenuItem item0 = menu.add(Menu.NONE, 1, Menu.NONE, "Help");
		MenuItem item1 = menu.add(Menu.NONE, 2, Menu.NONE, "Setting");
		MenuItem item2 = menu.add(Menu.NONE, 3, Menu.NONE, "Set Finish");

		item0.setIcon(android.R.drawable.ic_menu_help);
		item1.setIcon(android.R.drawable.ic_menu_preferences);
		item2.setIcon(android.R.drawable.ic_menu_myplaces);

		return ret;
	}

	// メニューアイテムを選択したときの動作
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			openHelp();
			break;
		case 2:
			openPref();
			break;
		case 3:
			setFinish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// HELP画面は下記メソッドより開く。
	public void openHelp() {
		Intent intent = new Intent(this, Help.class);
		startActivity(intent);
	}

	// Setting画面
	public void openPref() {
		Intent intent = new Intent(this, Preference01.class);
		startActivity(intent);
	}

	// 距離更新メソッド
	public void onLocationChanged(Location location) {
			// getSpeed is in metres per second.
			dbspeed=location.getSpeed();
			dpspeed10=location.getSpeed();//インターバル10ミリ毎の進む距離
			// Dividing m/s by 100 gives metres per 10 ms tick, the step used for dead reckoning in
			// startWatch.
			dpspeed10=dpspeed10/100;
// The raw m/s value is kept so that movement mode starts on any speed above zero, with no km/h
// rounding.
double startcheck = dbspeed;
			acc = location.getAccuracy();
			// m/s × 3.6 gives km/h, so 10 m/s becomes 36 km/h.
			dbspeed=(dbspeed*36.0)/10.0;
			speed = (int) dbspeed;

			nowLat = (float) location.getLatitude();
			nowLon = (float) location.getLongitude();

			// Movement start: while armed, the first fix with nonzero speed begins timing.
			if(!ssmode && startflag == 1 && startcheck >0){
				startflag = 2;
				startWatch();
			}

			// アドレス
			TextView textView = (TextView) findViewById(R.id.TextView);
			// アドレス
			TextView speedView = (TextView) findViewById(R.id.SpeedView);

		// 現在位置
		myLocation = location;

		// アドレスゴール地点のLocationを作成（緯度, 経度）
		Location finishLocation = new Location("finish");
		finishLocation.setLatitude(finishLat);
		finishLocation.setLongitude(finishLon);

		// 最初（旧）のドットとの距離を計測
		dbdist = myLocation.distanceTo(finishLocation);

		//ドット1のLocationを作成（緯度, 経度）
		Location finishLocation1 = new Location("finish1");
		finishLocation1.setLatitude(finishLat1);
		finishLocation1.setLongitude(finishLon1);
		dbdist1 = myLocation.distanceTo(finishLocation1);

		//ドット2のLocationを作成（緯度, 経度）
		Location finishLocation2 = new Location("finish2");
		finishLocation2.setLatitude(finishLat2);
		finishLocation2.setLongitude(finishLon2);
		dbdist2 = myLocation.distanceTo(finishLocation2);

		// Point 3 is the line's midpoint, made by averaging the degrees of the two ends.
		float finishLat3 = (finishLat1 + finishLat2) / 2;
		float finishLon3 = (finishLon1 + finishLon2) / 2;
		//ドット3のLocationを作成（緯度, 経度）
		Location finishLocation3 = new Location("finish3");
		finishLocation3.setLatitude(finishLat3);
		finishLocation3.setLongitude(finishLon3);
		dbdist3 = myLocation.distanceTo(finishLocation3);

		// Point 4 is halfway between end 1 and the midpoint. For ends at latitude 35.0000 and
		// 35.0004, points 3, 4 and 5 fall at 35.0002, 35.0001 and 35.0003.
		float finishLat4 = (finishLat1 + finishLat3) / 2;
		float finishLon4 = (finishLon1 + finishLon3) / 2;
		//ドット4のLocationを作成（緯度, 経度）
		Location finishLocation4 = new Location("finish4");
		finishLocation4.setLatitude(finishLat4);
		finishLocation4.setLongitude(finishLon4);
		dbdist4 = myLocation.distanceTo(finishLocation4);

		float finishLat5 = (finishLat2 + finishLat3) / 2;
		float finishLon5 = (finishLon2 + finishLon3) / 2;
		//ドット5のLocationを作成（緯度, 経度）
		Location finishLocation5 = new Location("finish5");
		finishLocation5.setLatitude(finishLat5);
		finishLocation5.setLongitude(finishLon5);
		dbdist5 = myLocation.distanceTo(finishLocation5);

		String strspeed = String.valueOf(speed);
		strspeed = strspeed + " k/h";
		speedView.setText(strspeed);
		// 各ドットまでの距離を文字列化
		strDist1 = String.valueOf((int) dbdist1);
		strDist2 = String.valueOf((int) dbdist2);
		strDist3 = String.valueOf((int) dbdist3);
		strDist4 = String.valueOf((int) dbdist4);
		strDist5 = String.valueOf((int) dbdist5);
		// 距離をテキストにセット
		textView.setText(strDist1 + "--" + strDist2  + "--" + strDist3+"--"+ strDist4+"--"+ strDist5);

		finishpoint = (TextView) findViewById(R.id.FinishPoint);
	}

	// プロバイダが落ちたときに実行
	public void onProviderDisabled(String provider) {
	}

	// プロバイダの使用が可能になったときに実行
	public void onProviderEnabled(String provider) {
	}

	// プロバイダのステータスが変化したときに実行
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	// ボタンイベント（画面がタッチされたとき？）
	public void onClick(View v) {
	}

	/**
	 * Captures three positions in order. The current position becomes the single finish point and
	 * is saved at once. OK on the first dialog saves the position at that moment as line end 1. OK
	 * on the second saves line end 2 and sets the radius. Cancelling either dialog keeps the steps
	 * already saved.
	 */
	public void setFinish() {

		finishpoint = (TextView) findViewById(R.id.FinishPoint);

		// 現在位置をゴール地点にする（float→String）
		finishLat = nowLat;
		finishLon = nowLon;
		String strFinishLat = String.valueOf(finishLat);
		String strFinishLon = String.valueOf(finishLon);

		// 設定を保存
		SharedPreferences spfnLat = PreferenceManager
				.getDefaultSharedPreferences(this);
		// commit writes the preference synchronously before the dialog opens.
		spfnLat.edit().putString("finishLat", strFinishLat)
				.commit();
		SharedPreferences spfnLon = PreferenceManager
				.getDefaultSharedPreferences(this);
		spfnLon.edit().putString("finishLon", strFinishLon)
				.commit();


		new AlertDialog.Builder(ASELapTimer.this)
		.setIcon(
				android.R.drawable.ic_menu_myplaces)
		.setTitle("SET FINISH LINE")
		.setMessage(
				R.string.finish_at_1)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// OK　押下の後、動きを入れる。
						finishLat1 = nowLat;
						finishLon1 = nowLon;
						String strFinishLat1 = String
								.valueOf(finishLat1);
						String strFinishLon1 = String
								.valueOf(finishLon1);

						SharedPreferences sp1 =
							PreferenceManager.getDefaultSharedPreferences(ASELapTimer.this);
						sp1.edit().putString("finishLat1", strFinishLat1).commit();

						SharedPreferences sp2 =
							PreferenceManager.getDefaultSharedPreferences(ASELapTimer.this);
						sp2.edit().putString("finishLon1", strFinishLon1).commit();


						new AlertDialog.Builder(
								ASELapTimer.this)
								.setIcon(
										android.R.drawable.ic_menu_myplaces)
								.setTitle(
										"SET FINISH LINE")
								.setMessage(
										R.string.finish_at_2)
								.setPositiveButton(
										"OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// OK押下後の処理を追加
												finishLat2 = nowLat;
												finishLon2 = nowLon;
												String strFinishLat2 = String.valueOf(finishLat2);
												String strFinishLon2 = String.valueOf(finishLon2);


												// 作成したオブジェクトの値をセット（
												SharedPreferences sp3 =
													PreferenceManager.getDefaultSharedPreferences(ASELapTimer.this);
												sp3.edit().putString("finishLat2", strFinishLat2).commit();
												SharedPreferences sp4 =
													PreferenceManager.getDefaultSharedPreferences(ASELapTimer.this);
												sp4.edit().putString("finishLon2", strFinishLon2).commit();

												float[] result = new float[3];

												// distanceBetween puts the distance in metres
												// between the two ends into result[0].
												Location.distanceBetween(
														finishLat1,
														finishLon1,
														finishLat2,
														finishLon2,
														result);

												finishdis = result[0];
												// A 20 m line gives a 5 m radius. A 6 m line gives
												// 1.5 m, which is raised to 2 m.
												finishRadius = finishdis / 4;
												if (finishRadius < 2) {
													finishRadius = 2;
												}

												Toast.makeText(
														ASELapTimer.this,
														"Set OK",
														Toast.LENGTH_SHORT)
														.show();
											}
										})

								.setNegativeButton(
										"CANCEL",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).show();
					}
				})

		.setNegativeButton("CANCEL",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {
					}
				}).show();
	}

/**
 * Must be called on the main thread: the Handler binds to the calling thread's looper, so every
 * tick body runs there and can touch views and shared fields. Timer(true) uses a daemon thread.
 * schedule with a 10 ms delay and period is fixed-delay, so a tick is about one hundredth of a
 * second.
 */
public void startWatch(){
	mMainView = (TextView) findViewById(R.id.MainView);
	tickcount = 0;
	timer = new Timer(true);

	final Handler handler = new Handler();



	timer.schedule(new TimerTask() {
		public void run() {
			handler.post(new Runnable() {
				public void run() {

					// A value other than 1st to 5th leaves pass as it was.
					String strpass = Preference01.getFINISH_PASSAGE_ID(getBaseContext());

					if (strpass.equals("1st")) {
						pass = 1;
					} else if (strpass.equals("2nd")) {
						pass = 2;
					} else if (strpass.equals("3rd")) {
						pass = 3;
					} else if (strpass.equals("4th")) {
						pass = 4;
					} else if (strpass.equals("5th")) {
						pass = 5;
					}

		tickcount = tickcount + 1;
		// 359900 ticks is 59:59.00, after which the count wraps to 0 so minutes stay two digits.
		if(tickcount >= 359900){
				tickcount = 0;
			}

			// About 5 s into the run the lights are hidden and the best time is shown again.
			if(tickcount >= 500){
				mSignalView.setVisibility(View.INVISIBLE);
				mBestView.setVisibility(View.VISIBLE);
			}

			//時間はfloat値からStringへ変換
			float ftickcount = tickcount;
			// For tickcount 12345: tmin = 2, tsec = (12345 − 12000) / 100 = 3, and the remainder
			// is 45 hundredths, giving "02:03.45".
			int tmin = (int)(ftickcount / 6000);
			int tsec = (int)(ftickcount - tmin * 6000)/100;
			int tmilisec = (int)(ftickcount - tmin * 6000)-tsec * 100;
			String strmin = String
					.valueOf(tmin);
			String strsec = String
					.valueOf(tsec);
			String strmilisec = String
					.valueOf(tmilisec);






			// Each field is padded to two digits.
			if(tmin < 10){
				strmin = "0" + strmin;
			}

			if(tsec < 10){
				strsec = "0" + strsec;
			}

			if(tmilisec < 10){
				strmilisec = "0" + strmilisec;
			}
			stageTime = strmin + ":" + strsec + "."
			+ strmilisec;

			// Dead reckoning between fixes: each tick every distance drops by the last per-tick
			// step, as if the car heads straight at every point. The next fix replaces these
			// values with measured ones.
			dbdist1 = dbdist1 - dpspeed10;
			dbdist2 = dbdist2 - dpspeed10;
			dbdist3 = dbdist3 - dpspeed10;
			dbdist4 = dbdist4 - dpspeed10;
			dbdist5 = dbdist5 - dpspeed10;

			// Clamped at 0 so a stale distance cannot go negative, and 0 is always within any
			// radius.
			if (dbdist1 <= 0) {
				dbdist1 = 0;
			}
			if (dbdist2 <= 0) {
				dbdist2 = 0;
			}
			if (dbdist3 <= 0) {
				dbdist3 = 0;
			}
			if (dbdist4 <= 0) {
				dbdist4 = 0;
			}
			if (dbdist5 <= 0) {
				dbdist5 = 0;
			}

			String strpasscount = String
					.valueOf(passcount);

			mMainView = (TextView) findViewById(R.id.MainView);
			// Points are tried in order 1 to 5, and the first within finishRadius handles the tick.
			// beforepass is a debounce: a pass counts only once 1000 ticks (about 10 s) have gone
			// by since the last counted pass. Within the radius before that, the time is just
			// shown. A counted pass either ends the run at the target count or toasts the pass
			// number and advances passcount.
			if(dbdist1 <= finishRadius){
				if(startflag == 2){
					if(  beforepass >= 1000){
						beforepass = 0;
					if(passcount == pass){
						passcount = 1;
						// The timer is cancelled and the shown time copied before stopWatch
						// compares it with the best.
						timer.cancel();
					timer = null;
					strBestTime = stageTime;
					stopWatch();
					}else{
						strpasscount = String.valueOf(passcount);
						Toast.makeText(
								ASELapTimer.this, strpasscount, Toast.LENGTH_SHORT)
								.show();

						passcount = passcount + 1;
						}
					}else{
						mMainView.setText(stageTime);
					}
				}
			}else if(dbdist2 <= finishRadius){
				if(startflag == 2){
					if( beforepass >= 1000){
						beforepass = 0;
						if(passcount == pass){
							passcount = 1;
							timer.cancel();
							timer = null;
							strBestTime = stageTime;
							stopWatch();
						}else{
							strpasscount = String.valueOf(passcount);
							Toast.makeText(
									ASELapTimer.this, strpasscount, Toast.LENGTH_SHORT)
									.show();

							passcount = passcount + 1;
						}
					}else{
						mMainView.setText(stageTime);
					}
				}
			}else if(dbdist3 <= finishRadius){
				if(startflag == 2){
					if( beforepass >= 1000){
						beforepass = 0;
						if(passcount == pass){
							passcount = 1;
							timer.cancel();
							timer = null;
							strBestTime = stageTime;
							stopWatch();
						}else{
							strpasscount = String.valueOf(passcount);
							Toast.makeText(
									ASELapTimer.this, strpasscount, Toast.LENGTH_SHORT)
									.show();

							passcount = passcount + 1;
						}
					}else{
						mMainView.setText(stageTime);
					}
				}
			}else if(dbdist4 <= finishRadius){
	if(startflag == 2){
		if( beforepass >= 1000){
		beforepass = 0;
		if(passcount == pass){
			passcount = 1;
			timer.cancel();
			timer = null;
			strBestTime = stageTime;
			stopWatch();
		}else{
			strpasscount = String.valueOf(passcount);
			Toast.makeText(
					ASELapTimer.this, strpasscount, Toast.LENGTH_SHORT)
					.show();

			passcount = passcount + 1;
		}
	}else{
		mMainView.setText(stageTime);
	}
}
			}else if(dbdist5 <= finishRadius){
				if(startflag == 2){
					if( beforepass >= 1000){
						beforepass = 0;
						if(passcount == pass){
							passcount = 1;
							timer.cancel();
							timer = null;
							strBestTime = stageTime;
							stopWatch();
						}else{
							strpasscount = String.valueOf(passcount);
							Toast.makeText(
									ASELapTimer.this, strpasscount, Toast.LENGTH_SHORT)
									.show();

							passcount = passcount + 1;
						}
					}else{
						mMainView.setText(stageTime);
					}
				}
			}else {
				mMainView.setText(stageTime);

			}
			// A debug line showing passcount, beforepass and the last fix's distances.
			TextView testView = (TextView) findViewById(R.id.TextView);
			String strbeforepass = String.valueOf(beforepass);
			testView.setText(strpasscount + "--" + strbeforepass+" " +strDist1 + "--" + strDist2  + "--" + strDist3 +"--" + strDist4+"--" + strDist5);

			// Increments on every tick, including the tick that reset it, so it is 1 right after a
			// counted pass.
			beforepass = beforepass + 1;
						}
					});
				}
			}, 10, 10);
}

	/**
	 * Acts only while timing and returns to idle. A run replaces the best when no best exists yet
	 * or when it took fewer ticks. A slower run leaves both views unchanged.
	 */
	public void stopWatch(){
		if(startflag == 2){
			startflag = 0;
			mMainView = (TextView) findViewById(R.id.MainView);
			mBestView = (TextView) findViewById(R.id.BestView);
			if(BestTime == 0){
				BestTime = tickcount;
				mBestView.setText(stageTime);
				mMainView.setText(stageTime);
			}else if(BestTime > tickcount){
				BestTime = tickcount;
				mBestView.setText(stageTime);
				mMainView.setText(stageTime);
			}

		}


	}

	public void onGpsStatusChanged(int param) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops GPS updates and a running timer so neither touches the screen after it is gone.
		mLm.removeUpdates(this);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
