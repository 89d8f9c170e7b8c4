/*
 * Home screen with four buttons: three open other activities, and the fourth places a call to 18
 * with ACTION_CALL. Each button's view is kept in a field and matched by identity in onClick.
 */
package net.bellarix.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import net.bellarix.android.R;

/*
 * Accueil i-défib. : trouver un défibrillateur, mode d'emploi, avertissement, appel des pompiers (18)
 */
public class IdefibActivity extends Activity implements View.OnClickListener {

	protected View btn_idefib, btn_modeEmploi, btn_avertissement, btn_appelPompiers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because the platform throws when a window feature is
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.idefib_activity);

		btn_idefib = findViewById(R.id.ToIdefibSubview);
		btn_idefib.setOnClickListener(this);

		btn_modeEmploi = findViewById(R.id.ModeEmploi);
		btn_modeEmploi.setOnClickListener(this);

		btn_avertissement = findViewById(R.id.Avertissement);
		btn_avertissement.setOnClickListener(this);

		btn_appelPompiers = findViewById(R.id.AppelPompiers);
		btn_appelPompiers.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == btn_idefib) {
			startActivity(new Intent(this, idefib_MainActivity_Activity.class));
		}
		if (v == btn_modeEmploi) {
			startActivity(new Intent(this, idefib_ModeEmploi_Activity.class));
		}
		if (v == btn_avertissement) {
			startActivity(new Intent(this, idefib_Avertissement_Activity.class));
		}
		if (v == btn_appelPompiers) {
			// When no activity handles the call intent, the failure is only logged and this screen
			// stays open.
			try {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:18"));
				startActivity(callIntent);
			} catch (ActivityNotFoundException e) {
				Log.e("IdefibActivity", "Call failed", e);
			}
		}
	}
}
