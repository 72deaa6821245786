package biz.norrolia.aselaptimer;

import android.app.Activity;
import android.os.Bundle;

// The help screen opened from the options menu: the warning, the manual and the settings.
public class Help extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
