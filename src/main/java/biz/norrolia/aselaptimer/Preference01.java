package biz.norrolia.aselaptimer;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

// The settings screen: the start mode ("startmode") and the finish passage that ends a run.
public class Preference01 extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
	}

	// The chosen number of line passes, "1st" to "5th"; "1st" when none is chosen.
	public static String getFINISH_PASSAGE_ID(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("finish_passage", "1st");
	}
}
