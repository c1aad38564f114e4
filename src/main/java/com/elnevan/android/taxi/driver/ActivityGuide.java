/*
 * Shows the guide layout and moves on to ActivityMain either when its start button is tapped or
 * when back is pressed.
 */
package com.elnevan.android.taxi.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ActivityGuide extends Activity {

	private SharedPreferences preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		final Button btnStart = (Button) this.findViewById(R.id.btn_start);
		btnStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled first so a second tap before finish cannot start ActivityMain twice.
				btnStart.setEnabled(false);
				startActivityMain();
				ActivityGuide.this.finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// super finishes this screen, then ActivityMain is still opened.
		super.onBackPressed();
		startActivityMain();
	}

	private void startActivityMain() {
		startActivity(new Intent(this, ActivityMain.class));
	}

}
