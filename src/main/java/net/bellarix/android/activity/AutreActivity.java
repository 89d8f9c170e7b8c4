/*
 * Menu screen with five image buttons, each starting a different activity on click and leaving
 * this screen on the back stack. Each button also gets this class as a touch listener, and onTouch
 * always returns false, so the touch never stops the click from being delivered.
 */
package net.bellarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import net.bellarix.android.R;

public class AutreActivity extends Activity implements View.OnClickListener, View.OnTouchListener  {

	protected ImageButton btn_musees;
	protected ImageButton btn_departement;
	protected ImageButton btn_diaporama;
	protected ImageButton btn_contact;
	protected ImageButton btn_quizz;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.autre_activity);
		

		btn_musees = (ImageButton)findViewById(R.id.btn_musees);
		btn_musees.setOnClickListener(this); 
		btn_musees.setOnTouchListener(this); 
		
		btn_departement = (ImageButton)findViewById(R.id.btn_departement);
		btn_departement.setOnClickListener(this); 
		btn_departement.setOnTouchListener(this); 
		
		btn_diaporama = (ImageButton)findViewById(R.id.btn_diaporama);
		btn_diaporama.setOnClickListener(this); 
		btn_diaporama.setOnTouchListener(this); 
		
		btn_contact = (ImageButton)findViewById(R.id.btn_contact);
		btn_contact.setOnClickListener(this); 
		btn_contact.setOnTouchListener(this); 
		
		btn_quizz = (ImageButton)findViewById(R.id.btn_quizz);
		btn_quizz.setOnClickListener(this); 
		btn_quizz.setOnTouchListener(this); 
    }

    // Removes the color filter from every button except v
	private void clearEffectsButtons(View v) {
		
		// The view passed in keeps its filter, so the method can be called with the touched button
		// to clear the highlight from all the others.
		if(v != btn_musees){
			btn_musees.setColorFilter(null);
		}
		if(v != btn_departement){
			btn_departement.setColorFilter(null);
		}
		if(v != btn_diaporama){
			btn_diaporama.setColorFilter(null);
		}
		if(v != btn_contact){
			btn_contact.setColorFilter(null);
		}
		if(v != btn_quizz){
			btn_quizz.setColorFilter(null);
		}
    		
	}

	/**
	 * At most one branch matches because the button fields are distinct; each requests a garbage
	 * collection before starting the next activity, and this activity is not finished, so Back
	 * returns to it.
	 */
	public void onClick(View v) {
		if (v == btn_musees) {
			System.gc();
			Intent i = new Intent(this, MuseeActivity.class);
			startActivity(i);
		}
		if (v == btn_departement) {
			System.gc();
			Intent i = new Intent(this, DepartementActivity.class);
			startActivity(i);
		}
		if (v == btn_diaporama) {
			System.gc();
			Intent i = new Intent(this, DiaporamaActivity.class);
			startActivity(i);
		}
		if (v == btn_contact) {
			System.gc();
			Intent i = new Intent(this, ContactActivity.class);
			startActivity(i);
		}
		if (v == btn_quizz) {
			System.gc();
			Intent i = new Intent(this, QuizzActivity.class);
			startActivity(i);
		}
	}

	// Touch events are never consumed, so clicks still go through
	public boolean onTouch(View v, MotionEvent event) {
		
		if (v != btn_musees && v != btn_departement && v != btn_diaporama && v != btn_contact) {
		}
        return false;
	}
	

}
