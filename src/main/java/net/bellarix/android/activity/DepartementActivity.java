package net.bellarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import net.bellarix.android.R;

/*
 * Page PRESENTATION DU DEPARTEMENT
 * -> affiche les 4 boutons de menus (présidents , conseil Général, institutions ...
 */
public class DepartementActivity extends Activity implements View.OnClickListener {

	// boutons animés
	protected ImageButton back;
	/**
	 * These are plain Views because their transition lives in the background, while back's lives
	 * in its image drawable.
	 */
	protected View btn_president, btn_conseillers, btn_institution,
			btn_adresses;

	// identifiant de l'anim
	public static String runnable_Anim_Ident = null;

	/**
	 * Runs 300 ms after a click, once the transition has played. It resets the drawable so the
	 * button looks normal when the user comes back, then acts on the stored identifier.
	 */
	private Runnable animation_Runnable = new Runnable() {

		public void run() {

			// retour à l'écran précédent BACK
			if (runnable_Anim_Ident == "back") {
				// The cast needs the drawable to be a TransitionDrawable; any other drawable
				// throws ClassCastException.
				TransitionDrawable drawable = (TransitionDrawable) (back
						.getDrawable());
				// reset de l'animation
				drawable.resetTransition();

				// sortie de l'activité
				finish();
			}

			// lancement Présidents
			if (runnable_Anim_Ident == "btn_president") {
				TransitionDrawable drawable = (TransitionDrawable) (btn_president
						.getBackground());
				// reset de l'animation
				drawable.resetTransition();

				// lancement du point de menu
				launch();
			}

			// lancement Conseillers
			if (runnable_Anim_Ident == "btn_conseillers") {
				TransitionDrawable drawable = (TransitionDrawable) (btn_conseillers
						.getBackground());
				// reset de l'animation
				drawable.resetTransition();

				// lancement du point de menu
				launch();
			}

			// lancement Institution du CG
			if (runnable_Anim_Ident == "btn_institution") {
				TransitionDrawable drawable = (TransitionDrawable) (btn_institution
						.getBackground());
				// reset de l'animation
				drawable.resetTransition();

				// lancement du point de menu
				launch();
			}

			// lancement adresses utiles
			if (runnable_Anim_Ident == "btn_adresses") {
				TransitionDrawable drawable = (TransitionDrawable) (btn_adresses
						.getBackground());
				// reset de l'animation
				drawable.resetTransition();

				// lancement du point de menu
				launch();
			}

			// Cleared after dispatch so a later run without a new click does nothing.
			runnable_Anim_Ident = null;
		}

	};

	// Création de l'activité
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.departement_activity);

		// Button to back
		back = (ImageButton) this.findViewById(R.id.back);
		back.setOnClickListener(this);

		// Button Presidents
		btn_president = (View) this.findViewById(R.id.departement_president);
		btn_president.setOnClickListener(this);

		// Button Conseillers
		btn_conseillers = (View) this
				.findViewById(R.id.departement_conseillers);
		btn_conseillers.setOnClickListener(this);

		// Button Institution
		btn_institution = (View) this
				.findViewById(R.id.departement_institution);
		btn_institution.setOnClickListener(this);

		// Button Adresses
		btn_adresses = (View) this.findViewById(R.id.departement_adresses);
		btn_adresses.setOnClickListener(this);

	}

	// lancement page 
	private void launch() {

		// Retour à l'écran précédent
		if (runnable_Anim_Ident == "back") {
			finish();
		}

		// Lancement de la page Présidents
		if (runnable_Anim_Ident == "btn_president") {
			System.gc();
			Intent i = new Intent(this, PresidentActivity.class);
			startActivity(i);
		}

		// Lancement de la page Conseillers
		if (runnable_Anim_Ident == "btn_conseillers") {
			System.gc();
			Intent i = new Intent(this, ConseillersActivity.class);
			startActivity(i);
		}

		if (runnable_Anim_Ident == "btn_institution") {
			System.gc();
			Intent i = new Intent(this, InstitutionActivity.class);
			startActivity(i);
		}

		if (runnable_Anim_Ident == "btn_adresses") {
			System.gc();
			Intent i = new Intent(this, AdressesActivity.class);
			startActivity(i);
		}

	}

	// tout les cas possibles
	public void onClick(View v) {

		// clic back
		if (v == back && runnable_Anim_Ident == null) {
			TransitionDrawable drawable = (TransitionDrawable) (back
					.getDrawable());
			// Lancement anim sur 300ms
			drawable.startTransition(300);
			// A Handler created here is bound to the main thread's looper, so the runnable runs on
			// the UI thread.
			Handler myHandler = new Handler();
			// The identifier must be set before posting. Clicks are ignored until the run clears
			// it, so a second click within 300 ms cannot overwrite it.
			runnable_Anim_Ident = "back";
			myHandler.postDelayed(animation_Runnable, 300);
		}

		// clic Présidents
		if (v == btn_president && runnable_Anim_Ident == null) {
			TransitionDrawable drawable = (TransitionDrawable) (btn_president
					.getBackground());
			// Lancement anim sur 300ms
			drawable.startTransition(300);
			Handler myHandler = new Handler();
			runnable_Anim_Ident = "btn_president";
			myHandler.postDelayed(animation_Runnable, 300);
		}

		// clic Conseillers
		if (v == btn_conseillers && runnable_Anim_Ident == null) {
			TransitionDrawable drawable = (TransitionDrawable) (btn_conseillers
					.getBackground());
			// Lancement anim sur 300ms
			drawable.startTransition(300);
			Handler myHandler = new Handler();
			runnable_Anim_Ident = "btn_conseillers";
			myHandler.postDelayed(animation_Runnable, 300);
		}

		// clic Institution
		if (v == btn_institution && runnable_Anim_Ident == null) {
			TransitionDrawable drawable = (TransitionDrawable) (btn_institution
					.getBackground());
			// Lancement anim sur 300ms
			drawable.startTransition(300);
			Handler myHandler = new Handler();
			runnable_Anim_Ident = "btn_institution";
			myHandler.postDelayed(animation_Runnable, 300);
		}

		// Clic Adresses
		if (v == btn_adresses && runnable_Anim_Ident == null) {
			TransitionDrawable drawable = (TransitionDrawable) (btn_adresses
					.getBackground());
			// Lancement anim sur 300ms
			drawable.startTransition(300);
			Handler myHandler = new Handler();
			runnable_Anim_Ident = "btn_adresses";
			myHandler.postDelayed(animation_Runnable, 300);
		}
	}
}
