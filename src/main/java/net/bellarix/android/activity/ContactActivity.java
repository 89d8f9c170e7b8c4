package net.bellarix.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import net.bellarix.android.R;

/*
 * Page contact et n° de téléphone 
 */
public class ContactActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	//Définition des boutons
	protected ImageButton backReturn, btn_mail, btn_tel, btn_www, btn_tv;

	//Création
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws; keep
		// this order.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_activity);

		// button to call
		this.btn_tel = (ImageButton) findViewById(R.id.Tel);
		// Every button except backReturn gets the touch listener as well; onTouch returns false,
		// so the click still reaches onClick.
		btn_tel.setOnClickListener(this);
		btn_tel.setOnTouchListener(this);

		// button to mail
		this.btn_mail = (ImageButton) findViewById(R.id.Mail);
		btn_mail.setOnClickListener(this);
		btn_mail.setOnTouchListener(this);

		// button to www
		this.btn_www = (ImageButton) findViewById(R.id.www);
		btn_www.setOnClickListener(this);
		btn_www.setOnTouchListener(this);

		// button to tv
		this.btn_tv = (ImageButton) findViewById(R.id.tv);
		btn_tv.setOnClickListener(this);
		btn_tv.setOnTouchListener(this);

		// Button to return
		backReturn = (ImageButton) this.findViewById(R.id.backReturn);
		backReturn.setOnClickListener(this);

	}

	// Lancement de la composition d'appel
	private void call() {
		Intent callIntent;
		try {
			callIntent = new Intent(Intent.ACTION_CALL);
			// ACTION_CALL places the call directly instead of opening the dialer.
			callIntent.setData(Uri.parse("tel:0100000000"));
			startActivity(callIntent);
		} catch (ActivityNotFoundException | SecurityException activityException) {
			// If no app can handle the intent, or the call permission is not granted, the failure
			// is only logged and the screen stays open.
			Log.e("helloandroid dialing example", "Call failed", activityException);
		}
	}

	// Lancement du navigateur web pour pointer vers l'url donnée
	private void wwwLauch(String url) {
		Intent myIntent;
		try {
			url = "http://" + url;
			Uri uriUrl = Uri.parse(url);
			myIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
			startActivity(myIntent);
		} catch (ActivityNotFoundException activityException) {
			Log.e("helloandroid dialing example", "Call failed", activityException);
		}
	}

	// Lancemement d'un email vers l'adresse de contact
	private void sendMail() {
		Intent sendIntent;
		try {
			sendIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { "contact@mail.example" });
			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Appli ...");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					"... Envoyé via Appli Mobile");
			// The chooser makes the user pick a mail app and avoids silently binding to a default
			// handler.
			startActivity(Intent.createChooser(sendIntent, "Send mail..."));
		} catch (ActivityNotFoundException activityException) {
			Log.e("helloandroid dialing example", "Call failed", activityException);
		
		 }	}

	public void onClick(View v) {

		// retour à l'écran précédent 
		if (v == backReturn) {
			// Each check is a separate if rather than else-if; only one can match because each
			// button is a distinct view.
			finish();
		}

		// Lancemnet du Téléphone
		if (v == btn_tel) {
			call();
		}

		// Lancement des emails
		if (v == btn_mail) {
			Log.v("-->", "btn_departement");
			sendMail();
		}

		// Lancement des pages web du departement
		if (v == btn_www) {
			Log.v("-->", "btn_diaporama");
			wwwLauch("www.departement.example");
		}

		// Lancement des pages web du departement
		if (v == btn_tv) {
			Log.v("-->", "btn_contact");
			wwwLauch("www.departement-tv.example");
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (v == btn_tel || v == btn_mail || v == btn_www) {
		}
		// Returning false leaves the event unconsumed, so the normal press handling and onClick
		// still run.
		return false;
	}
}
