/*
 * Menu screen with a back button and three entries (Édito, Agenda, Biographie). A tap starts a 300
 * ms transition on the control and posts animation_Runnable with the same delay. The runnable
 * resets the drawable and calls launch, which finishes the activity or opens
 * President_SubviewsActivity with a title and an id. The shared runnable_Anim_Ident both chooses
 * the action and, while it is non-null, makes onClick ignore further taps, so only one action is
 * pending at a time.
 */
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

public class PresidentActivity extends Activity implements View.OnClickListener {
    
	/**
	 * back animates its image drawable, while the other three animate their background; each of
	 * these must be a TransitionDrawable.
	 */
	protected ImageButton back;
	protected View btn_edito;
	protected View btn_agenda;
	protected View btn_biographie;
	
	/**
	 * Null means idle. Otherwise it names the control whose delayed action is pending. It is
	 * static, so all instances share it.
	 */
	public static String runnable_Anim_Ident = null;  
	
	/**
	 * launch reads runnable_Anim_Ident, so it must run before the identifier is cleared at the end
	 * of run.
	 */
	private Runnable animation_Runnable = new Runnable () {	
	    	public void run() {
	    		if(runnable_Anim_Ident == "back"){
		       	   	 TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
		       	 	 drawable.resetTransition();
		       	 	 launch();
	    		}
	    		if(runnable_Anim_Ident == "btn_edito"){
		       	   	 TransitionDrawable drawable = (TransitionDrawable) btn_edito.getBackground();
		       	 	 drawable.resetTransition();
		       	 	 launch();
	    		}
	    		if(runnable_Anim_Ident == "btn_agenda"){
		       	   	 TransitionDrawable drawable = (TransitionDrawable) btn_agenda.getBackground();
		       	 	 drawable.resetTransition();
		       	 	 launch();
	    		}
	    		if(runnable_Anim_Ident == "btn_biographie"){
		       	   	 TransitionDrawable drawable = (TransitionDrawable) btn_biographie.getBackground();
		       	 	 drawable.resetTransition();
		       	 	 launch();
	    		}
	    		 // Clearing the identifier re-enables taps in onClick.
	    		 runnable_Anim_Ident = null;
			}
		};
	
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.president_activity);
        
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        
        btn_edito = (View) findViewById(R.id.edito);
        btn_edito.setOnClickListener(this);
        
        btn_agenda = (View) findViewById(R.id.agenda);
        btn_agenda.setOnClickListener(this);
        
        btn_biographie = (View) findViewById(R.id.biographie);
        btn_biographie.setOnClickListener(this);
    }
    
    /**
     * Branches on the pending identifier. For example, "btn_agenda" opens the subview with
     * activityTitle "Agenda" and activityId "2". The subview appends that id to its request and,
     * for "2", fills only the detail placeholder of its template.
     */
    private void launch(){

    	if(runnable_Anim_Ident == "back"){
    		finish();
    	}
    	
    	if(runnable_Anim_Ident == "btn_edito"){
	    	System.gc();
	        Intent itemintent = new Intent(PresidentActivity.this, President_SubviewsActivity.class);
	        
	        Bundle b = new Bundle();    
	        b.putString("activityTitle", "Édito");
	        // Stored as a string because President_SubviewsActivity reads it with getString and
	        // compares it with "2".
	        b.putString("activityId", "1");
	        
	        // Wrapped in one nested Bundle, which President_SubviewsActivity unpacks with
	        // getBundleExtra(Intent.EXTRA_INTENT).
	        itemintent.putExtra(android.content.Intent.EXTRA_INTENT, b);              
	        startActivityForResult(itemintent, 0);
    	}
        
    	if(runnable_Anim_Ident == "btn_agenda"){
	    	System.gc();
	        Intent itemintent = new Intent(PresidentActivity.this, President_SubviewsActivity.class);
	        
	        Bundle b = new Bundle();    
	        b.putString("activityTitle", "Agenda");
	        b.putString("activityId", "2");
	        
	        itemintent.putExtra(android.content.Intent.EXTRA_INTENT, b);              
	        startActivityForResult(itemintent, 0);
    	}
        
    	if(runnable_Anim_Ident == "btn_biographie"){
	    	System.gc();
	        Intent itemintent = new Intent(PresidentActivity.this, President_SubviewsActivity.class);
	        
	        Bundle b = new Bundle();    
	        b.putString("activityTitle", "Biographie");
	        b.putString("activityId", "3");
	        
	        itemintent.putExtra(android.content.Intent.EXTRA_INTENT, b);              
	        startActivityForResult(itemintent, 0);
    	}
    }

	@Override
	public void onClick(View v) {	        

		// Every branch also requires runnable_Anim_Ident to be null, so taps during a running
		// transition are dropped.
		if(v == back && runnable_Anim_Ident == null){
       	 	TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
       	 	drawable.startTransition(300);
		 
       	 	Handler myHandler = new Handler();
       	 	runnable_Anim_Ident = "back";
       	 	// The delay matches the 300 ms transition, so the action starts once the highlight has
       	 	// finished.
       	 	myHandler.postDelayed(animation_Runnable, 300);   	 	
		}
	       
		if(v == btn_edito && runnable_Anim_Ident == null){

			TransitionDrawable drawable = (TransitionDrawable) btn_edito.getBackground();
			drawable.startTransition(300);
	        
	    	Handler myHandler = new Handler();
	    	runnable_Anim_Ident = "btn_edito";
	    	myHandler.postDelayed(animation_Runnable, 300); 
		}
	        
		if(v == btn_agenda && runnable_Anim_Ident == null){

			TransitionDrawable drawable = (TransitionDrawable) btn_agenda.getBackground();
			drawable.startTransition(300);
	        
	    	Handler myHandler = new Handler();
	    	runnable_Anim_Ident = "btn_agenda";
	    	myHandler.postDelayed(animation_Runnable, 300); 
		}
	        
		if(v == btn_biographie && runnable_Anim_Ident == null){

			TransitionDrawable drawable = (TransitionDrawable) btn_biographie.getBackground();
			drawable.startTransition(300);
	        
	    	Handler myHandler = new Handler();
	    	runnable_Anim_Ident = "btn_biographie";
	    	myHandler.postDelayed(animation_Runnable, 300); 
		}
	}
}
