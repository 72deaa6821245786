/*
 * Drives the lap timer activity under Robolectric: it launches it from the package's launch
 * intent, feeds GPS fixes through the shadow LocationManager, and moves the paused main looper
 * forward for clock time. Each helper that acts on the app then idles the looper, so the work the
 * app posted has run before a test asserts. Tests read the app's views and package-visible fields,
 * and they also set fields such as tickcount or beforepass to reach a state quickly. Preferences
 * are the application's default SharedPreferences, so a value written before launch is in place
 * when the activity starts.
 */
package biz.norrolia.aselaptimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

// The app's jobs as it runs: GPS fixes from the host's LocationManager, clock seconds from the main looper.
@RunWith(RobolectricTestRunner.class)
public class ASELapTimerTest {
	/**
	 * One degree of latitude is about 111 km, so FAR lies about 111 m north of 35.0, far from
	 * every finish point used here. A fixed longitude puts all points on one meridian, so each
	 * distance comes from the latitude difference alone.
	 */
	private static final double FAR = 35.001, LON = 139.0;
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private final ShadowLocationManager gps = shadowOf(
			(LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
	private ActivityController<ASELapTimer> controller;
	private ASELapTimer app;

	/**
	 * The app's timer keeps ticking on its own, so it is cancelled here to stop it running on into
	 * later tests.
	 */
	@After
	public void stopTimer() {
		if (app != null && app.timer != null) app.timer.cancel();
	}

	private void launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("biz.norrolia.aselaptimer");
		controller = Robolectric.buildActivity(ASELapTimer.class, intent).setup();
		app = controller.get();
	}

	/**
	 * Speed is in metres per second, so 10 gives the "36 k/h" that one test expects (10 × 3.6).
	 */
	private void fix(double lat, float metresPerSecond) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(LON);
		location.setSpeed(metresPerSecond);
		location.setTime(System.currentTimeMillis());
		gps.simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Advances the looper's fake clock, running every post that falls due within n seconds.
	 */
	private void seconds(int n) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
	}

	/** Lets the real timer tick for a while, then runs the ticks it posted. */
	private void ticks() throws InterruptedException {
		// The app's timer runs in real time, so the test waits in real time and then runs the
		// ticks the timer queued on the main looper.
		Thread.sleep(80);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		app.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Set Finish at latitude 35.0, then line ends at lat1 and lat2, OK on both dialogs. */
	private void setFinishLine(double lat1, double lat2) {
		fix(35.0, 0);
		shadowOf(app).clickMenuItem(3);
		fix(lat1, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		fix(lat2, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** Chooses a menu item and builds the screen that it starts, which must be the given one. */
	private <T extends Activity> T openFromMenu(int item, Class<T> screen) {
		shadowOf(app).clickMenuItem(item);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * The fix taken at rest arms a moving start, and the 10 m/s fix then begins the run.
	 */
	private void startMovingRun() {
		fix(FAR, 0);
		click(R.id.start_button);
		fix(FAR, 10);
	}

	@Test
	public void launchShowsIdleScreenAndAsksGpsForEveryFix() {
		launch();
		seconds(1);
		assertEquals("00:00.00", text(R.id.MainView));
		assertEquals("STANBY", text(R.id.InfoView));
		assertEquals(View.INVISIBLE, app.findViewById(R.id.signalImage).getVisibility());
		LocationRequest request = gps.getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		assertEquals(0, request.getIntervalMillis());
		assertEquals(0, request.getMinUpdateDistanceMeters(), 0);
	}

	@Test
	public void launchWithGpsOffOpensLocationSettingsAndStillRuns() {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		launch();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		seconds(1);
		assertEquals("STANBY", text(R.id.InfoView));
	}

	/**
	 * The line ends sit 0 m and 0.0004 degrees (about 44 m) from the fix, and 22, 11 and 33 are
	 * the half and quarters of 44.
	 */
	@Test
	public void fixShowsSpeedAndDistancesToTheLinePoints() {
		prefs.edit().putString("finishLat1", "35.0").putString("finishLon1", "139.0")
				.putString("finishLat2", "35.0004").putString("finishLon2", "139.0").commit();
		launch();
		fix(35.0, 10);
		assertEquals("36 k/h", text(R.id.SpeedView));
		assertEquals("0--44--22--11--33", text(R.id.TextView));
	}

	@Test
	public void setFinishSavesThePointsAndCancelKeepsThem() {
		launch();
		setFinishLine(35.0001, 35.0003);
		assertEquals("Set OK", ShadowToast.getTextOfLatestToast());
		// 0.0002 degrees of latitude is about 22.2 m, so the radius is a quarter of that, about
		// 5.6 m.
		assertEquals(22.2, app.finishdis, 0.5);
		assertEquals(app.finishdis / 4, app.finishRadius, 0);

		// Choosing the menu item saves the current fix as the finish point at once, while
		// cancelling the first dialog leaves the old line end in place.
		fix(35.0005, 0);
		shadowOf(app).clickMenuItem(3);
		assertEquals("35.0005", prefs.getString("finishLat", null));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("35.0001", prefs.getString("finishLat1", null));

		// A second launch builds a fresh activity, which shows that the saved points are read back
		// as floats.
		launch();
		assertEquals(35.0005f, app.finishLat, 0);
		assertEquals(35.0001f, app.finishLat1, 0);
		assertEquals(35.0003f, app.finishLat2, 0);
	}

	@Test
	public void shortLineGetsTheTwoMetreRadius() {
		launch();
		setFinishLine(35.0001, 35.00012);
		assertEquals(2.0f, app.finishRadius, 0);
	}

	@Test
	public void startIsRefusedBeforeAFixAndNearTheFinishPoint() {
		launch();
		click(R.id.start_button);
		seconds(1);
		assertEquals("STANBY", text(R.id.InfoView));
		setFinishLine(35.0001, 35.0003);
		fix(35.00001, 0);
		click(R.id.start_button);
		assertEquals(0, app.startflag);

		fix(FAR, 0);
		click(R.id.start_button);
		seconds(1);
		assertEquals("READY?", text(R.id.InfoView));
		click(R.id.MainView);
		assertEquals(0, app.startflag);
	}

	@Test
	public void lightCountdownStartsTheRunAndWarnsOfAJumpStart() {
		launch();
		prefs.edit().putBoolean("startmode", true).commit();
		fix(FAR, 0);
		click(R.id.start_button);
		assertEquals(View.INVISIBLE, app.findViewById(R.id.BestView).getVisibility());
		seconds(1);
		assertEquals("READY?", text(R.id.InfoView));
		ImageView signal = app.findViewById(R.id.signalImage);
		int[] lights = { R.drawable.signal_5, R.drawable.signal_4, R.drawable.signal_3, R.drawable.signal_2,
				R.drawable.signal_1, R.drawable.signal_0 };
		for (int light : lights) {
			if (light == R.drawable.signal_3) fix(FAR, 1);
			seconds(1);
			assertEquals(light, shadowOf(signal.getDrawable()).getCreatedFromResId());
		}
		assertTrue(ShadowToast.showedToast("JUMP START!"));
		assertEquals(2, app.startflag);
		assertEquals("GO!!", text(R.id.InfoView));
	}

	@Test
	public void movingStartBeginsOnTheFirstMovingFix() {
		launch();
		fix(FAR, 0);
		click(R.id.start_button);
		fix(FAR, 0);
		assertEquals(1, app.startflag);
		fix(FAR, 0.5f);
		seconds(1);
		assertEquals("GO!!", text(R.id.InfoView));
	}

	@Test
	public void timingDeadReckonsAndStopsAtTheLineWithTheBestTime() throws Exception {
		launch();
		setFinishLine(35.0001, 35.0003);
		startMovingRun();
		// One tick is a hundredth of a second, so at 10 m/s each tick takes 0.1 m off dbdist1 and
		// the sum stays the same.
		double distance = app.dbdist1 + app.tickcount * 0.1;
		ticks();
		assertEquals(distance - app.tickcount * 0.1, app.dbdist1, 1e-6);

		// The screen shows t as minutes, seconds and hundredths: 12345 gives 12345 / 6000 = 2, 123
		// % 60 = 3, 45, so "02:03.45".
		app.tickcount = 12344;
		ticks();
		int t = app.tickcount;
		assertEquals(String.format("%02d:%02d.%02d", t / 6000, t / 100 % 60, t % 100), text(R.id.MainView));

		// With beforepass raised, the next fix on the line at 35.0001 ends the run and copies its
		// time into BestView.
		app.beforepass = 1000;
		fix(35.0001, 10);
		ticks();
		assertEquals(0, app.startflag);
		assertEquals(text(R.id.MainView), text(R.id.BestView));
		assertTrue(app.BestTime >= 12345);
	}

	@Test
	public void onlyAFasterRunReplacesTheBestTime() {
		launch();
		app.BestTime = 500;
		app.startflag = 2;
		app.tickcount = 600;
		app.stageTime = "00:06.00";
		app.stopWatch();
		assertEquals(500, app.BestTime);
		assertEquals("00:00.00", text(R.id.BestView));
		app.startflag = 2;
		app.tickcount = 400;
		app.stageTime = "00:04.00";
		app.stopWatch();
		assertEquals("00:04.00", text(R.id.BestView));
	}

	@Test
	public void secondPassEndsARunSetToTwoPasses() throws Exception {
		prefs.edit().putString("finish_passage", "2nd").commit();
		launch();
		setFinishLine(35.0001, 35.0003);
		startMovingRun();
		app.beforepass = 1000;
		fix(35.0001, 10);
		ticks();
		assertEquals("1", ShadowToast.getTextOfLatestToast());
		assertEquals(2, app.startflag);
		app.beforepass = 1000;
		ticks();
		assertEquals(0, app.startflag);
	}

	@Test
	public void tapOnTheTimeResetsARunningRun() throws Exception {
		launch();
		setFinishLine(35.0001, 35.0003);
		startMovingRun();
		ticks();
		app.beforepass = 1000;
		// Read before the looper runs again: a tick that the timer posted just before the tap still runs once.
		app.findViewById(R.id.MainView).performClick();
		assertEquals("00:00.00", text(R.id.MainView));
		assertEquals(0, app.startflag);
		assertEquals(null, app.timer);
		assertEquals(View.INVISIBLE, app.findViewById(R.id.signalImage).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.BestView).getVisibility());

		// The next run must not count a pass at once.
		startMovingRun();
		fix(35.0001, 10);
		ticks();
		assertEquals(2, app.startflag);
	}

	@Test
	public void leavingTheScreenStopsGpsUpdatesAndTheTimer() throws Exception {
		launch();
		startMovingRun();
		controller.pause().stop().destroy();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		ticks();
		int t = app.tickcount;
		ticks();
		assertEquals(t, app.tickcount);
	}

	@Test
	public void helpMenuOpensTheHelpScreen() {
		launch();
		Help help = openFromMenu(1, Help.class);
		assertEquals(help.getString(R.string.warning_text), ((TextView) help.findViewById(R.id.warning_text)).getText());
		assertEquals(help.getString(R.string.manual_text1), ((TextView) help.findViewById(R.id.manual_text1)).getText());
	}

	@Test
	public void settingMenuOpensBothPreferences() {
		launch();
		PreferenceActivity settings = openFromMenu(2, Preference01.class);
		assertTrue(settings.findPreference("startmode") instanceof CheckBoxPreference);
		assertEquals("1st", ((ListPreference) settings.findPreference("finish_passage")).getValue());
	}
}
