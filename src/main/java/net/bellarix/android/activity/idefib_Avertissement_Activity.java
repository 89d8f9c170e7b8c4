/*
 * Shows a fixed warning screen whose only control is a back button: a tap plays a 300 ms
 * transition on the button's image, and a runnable posted with the same delay resets the image and
 * finishes the activity.
 */
package net.bellarix.android.activity;

import android.app.Activity;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import net.bellarix.android.R;

public class idefib_Avertissement_Activity extends Activity implements View.OnClickListener
{
	/**
	 * Static marker set by a back tap and cleared once the runnable has run; launch finishes only
	 * while it holds "back".
	 */
	public static String runnable_Anim_Ident = null;
	protected ImageButton back;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.idefib_avertissement_activity);
        
        back = (ImageButton)this.findViewById(R.id.backReturn);
        back.setOnClickListener(this);

    }
    
    
    private void launch(){

    	if (runnable_Anim_Ident == "back"){
    		finish();
		}
    }
    
    private Runnable animation_Runnable = new Runnable() {
		public void run() {
		    
			if (runnable_Anim_Ident == "back") {
    			// The button's image must be a TransitionDrawable; resetting it makes the button
    			// look unpressed again.
    			TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
    	    	drawable.resetTransition();
    			
    			launch();
    		}
			
			runnable_Anim_Ident = null;
		}
	};

	@Override
	public void onClick(View v) {
	
		if (v==back){
			
			TransitionDrawable transition = (TransitionDrawable) back.getDrawable();
			transition.startTransition(300);
			
			Handler myHandler = new Handler(); 
		
			runnable_Anim_Ident = "back" ;
			myHandler.postDelayed(animation_Runnable, 300);
		}
	}

}
