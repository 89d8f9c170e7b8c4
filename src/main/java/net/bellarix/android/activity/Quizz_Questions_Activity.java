/*
 * Runs a quiz screen with three answers per question. A background task fetches the quiz as XML,
 * turns each question element into a ResultItem held by the ResultsAdapter, and shows the
 * questions one at a time. Each button click starts a 300 ms drawable transition, then posts the
 * shared animation_Runnable, whose branch is chosen by the static runnable_Anim_Ident string. Each
 * action therefore takes effect only after its animation. When the last question is validated, the
 * score is counted and both flippers move to the results screen. A second task then fetches a
 * comment and an image for that score, and the adapter feeds the correction list. BitmapManager
 * loads question covers on a pool of threads and caches them by URL.
 */
package net.bellarix.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import eu.dalsano.ImageDownloader;
import eu.dalsano.Utils;
import eu.dalsano.drawable.FastBitmapDrawable;
import eu.dalsano.util.ImageUtilities;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.bellarix.android.R;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//------------------------- Quizz_Questions_Activity -----------------------------------
public class Quizz_Questions_Activity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String TAG = "NewsListActivity";

	/**
	 * Map keys used by createItem for the image, title and caption entries.
	 */
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_CAPTION = "description";
	public static final String ITEM_IMG = "img";
	/**
	 * Total shown in the "Qx/N" counter. It is static, so it is shared by every instance of this
	 * screen.
	 */
	private static int NombreDeQuestions = 0;
	/**
	 * Number of matching answers, set by calculerScore and read by afficherLesResultats and by the
	 * score download URL.
	 */
	private static int score = 0;

	/**
	 * Picks which branch of animation_Runnable runs next. It is null when no action is pending,
	 * and the next button acts only while it is null.
	 */
	public static String runnable_Anim_Ident = null;
	
	private ResultsAdapter adapter;
	private ListView itemlist;

	/**
	 * Finishing the questions advances both flippers; each result button then steps one or both
	 * back.
	 */
	private ViewFlipper vf;
	private ViewFlipper mainVf;
	private View questionView;

	protected ImageButton suivantButton;
	protected ImageButton reponses;
	protected ImageButton rejouer;
	protected ImageButton retourAuxQuizz;
	protected ImageButton rejouerLeMeme;
	protected ImageButton back;
	protected ImageView clickAnswer1;
	protected ImageView clickAnswer2;
	protected ImageView clickAnswer3;
	protected ImageView checkView1;
	protected ImageView checkView2;
	protected ImageView checkView3;
	/**
	 * Answer view highlighted for the current question, or null until the user picks one.
	 */
	private ImageView selectedView;
	
	private ProgressDialog pd;

	private int whichView = 0;
	/**
	 * Adapter row currently shown on the question screen.
	 */
	private int currentIndex = 0;

	String mTitle = "";
	String mIdent = "";

	public static final int CASE_INSENSITIVE = java.util.regex.Pattern.CASE_INSENSITIVE;

	/**
	 * Runs on the main thread 300 ms after a click, once the button's transition has played. Each
	 * branch first reverses that transition, then performs the action named by
	 * runnable_Anim_Ident.
	 */
	private Runnable animation_Runnable = new Runnable() {
		public void run() {
			if (runnable_Anim_Ident == "back") {
				TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
				drawable.resetTransition();
				abandonnerQuizz() ;
			}
			if (runnable_Anim_Ident == "suivantButton") {
				// onClick has already incremented currentIndex before posting, so this checks that
				// the new row exists.
				if (currentIndex <= adapter.getCount() - 1) {
					// Level 1 of the next button holds the TransitionDrawable started on click. It
					// is reset before the button returns to level 0, a level at which onClick
					// ignores the button until another answer is picked.
					LevelListDrawable leveldraw = (LevelListDrawable) suivantButton.getDrawable();
					if (leveldraw.getLevel() == 1){
						TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();
						drawable.resetTransition(); 
						}
					leveldraw.setLevel(0);					
					displayDetail(currentIndex);
					// selectedView is set here, because the next button only reached level 1 after
					// an answer click.
					TransitionDrawable drawable = (TransitionDrawable) selectedView.getDrawable();
					drawable.resetTransition();
					selectedView = null;
					// Clears the green check left on the previous question.
					drawable = (TransitionDrawable) checkView1.getDrawable();
					drawable.resetTransition();
					drawable = (TransitionDrawable) checkView2.getDrawable();
					drawable.resetTransition();
					drawable = (TransitionDrawable) checkView3.getDrawable();
					drawable.resetTransition();
				}
			}
			if (runnable_Anim_Ident == "afficherLeBoutonSuivant") {
				LevelListDrawable leveldraw = (LevelListDrawable) suivantButton.getDrawable();
				// Level 2 marks the last question, so the next click scores the quiz instead of
				// advancing. With 5 questions, currentIndex 4 gives level 2 and indices 0 to 3
				// give level 1.
				if (currentIndex == adapter.getCount() -1 ){
					leveldraw.setLevel(2) ;
					}else{
					leveldraw.setLevel(1) ;	
					}
			}
			
			if (runnable_Anim_Ident == "finQuestionsAfficherScore") {
				LevelListDrawable leveldraw = (LevelListDrawable) suivantButton.getDrawable();
					leveldraw.setLevel(1) ;
					// Both flippers move forward, then the correction list is bound and the score
					// is shown.
					mainVf.showNext();
					vf.showNext();
					refreshNews() ;
					afficherLesResultats() ;
			}
			if (runnable_Anim_Ident == "gotoAfficherReponses") {
				TransitionDrawable drawable = (TransitionDrawable) reponses.getDrawable();
				drawable.resetTransition();
				// Only the outer flipper steps back; vf keeps the child it advanced to.
				mainVf.showPrevious();
			}
			if (runnable_Anim_Ident == "gotoRejouerLeMemeQuiz") {
				TransitionDrawable drawable = (TransitionDrawable) rejouer.getDrawable();
				drawable.resetTransition();
				// A replay resets indices and drawables, shows row 0 and undoes both flipper steps
				// taken at the end of the quiz. calculerScore has already cleared every
				// userAnswer.
				reinitDatasAndViews() ;
				displayDetail(0);
				mainVf.showPrevious();
				vf.showPrevious();
			}
			if (runnable_Anim_Ident == "gotoRejouerLeMemeQuizBis") {
				
				TransitionDrawable drawable = (TransitionDrawable) rejouerLeMeme.getDrawable();
				drawable.resetTransition();
				reinitDatasAndViews() ;
				displayDetail(0);
				// Unlike the previous branch, only vf steps back, so mainVf keeps its current
				// child.
				vf.showPrevious();
			}

			if (runnable_Anim_Ident == "gotoFin") {
				TransitionDrawable drawable = (TransitionDrawable) retourAuxQuizz.getDrawable();
				drawable.resetTransition();
				vf.showPrevious();
				// The ImageUtilities cache is cleared before the screen closes.
				ImageUtilities.cleanupCache() ;
				finish();
			}
			// Clearing the identifier lets the next button accept clicks again.
			runnable_Anim_Ident = null;
		}
	};
	private final ImageDownloader imageDownloader = new ImageDownloader();

	/**
	 * Asks for confirmation. "Oui" closes the screen, while "Non" only dismisses the dialog.
	 */
	public void abandonnerQuizz() {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		  alertbox.setTitle("Cette action va vous faire revenir"+"à l'écran d'acceuil des Quizz.");
		  alertbox.setMessage("Voulez-vous abandonner ce Quizz ?");
   
		  alertbox.setNeutralButton("Oui",
		      new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
			  finish();
		  }
		  });
		  
		  alertbox.setNegativeButton("Non", null);
		  alertbox.show();		
	}

	// ---- Fin Animation ----

	public Map<String, ?> createItem(String title, String caption) {
		// The image entry is always an empty string; only title and caption come from the
		// arguments.
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_IMG, "");
		item.put(ITEM_TITLE, title);
		item.put(ITEM_CAPTION, caption);

		return item;
	}

	/**
	 * Returns navigation state and every answer and check drawable to its start state, with the
	 * next button at level 0.
	 */
	private void reinitDatasAndViews() {
		currentIndex = 0;
		whichView = 0;
		selectedView = null ;
		// The counter shown as "Qx/N" is the number of questions the adapter holds (none yet before
		// the first download, which then sets it); a replay keeps the same list and its total.
		NombreDeQuestions = adapter.getCount();
		LevelListDrawable leveldraw = (LevelListDrawable) suivantButton.getDrawable();
		leveldraw.setLevel(0);
		TransitionDrawable drawable = (TransitionDrawable) clickAnswer1.getDrawable();
		drawable.resetTransition();
		drawable = (TransitionDrawable) clickAnswer2.getDrawable();
		drawable.resetTransition();
		drawable = (TransitionDrawable) clickAnswer3.getDrawable();
		drawable.resetTransition();
		drawable = (TransitionDrawable) checkView1.getDrawable();
		drawable.resetTransition();
		drawable = (TransitionDrawable) checkView2.getDrawable();
		drawable.resetTransition();
		drawable = (TransitionDrawable) checkView3.getDrawable();
		drawable.resetTransition();
	}

	/** 
	 * Called when the activity is first created. 
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The image cache is cleared before any view is set up.
		ImageUtilities.cleanupCache();
		
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.flipper_quizz_question_activity);

		vf = (ViewFlipper) findViewById(R.id.viewFlipper);
		mainVf = (ViewFlipper) findViewById(R.id.globalFlipper);
		questionView = findViewById(R.id.questionView);
		questionView.setOnClickListener(this);
		// Nom de l'activité et ident
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// Title and ident come from a Bundle nested under EXTRA_INTENT. If that Bundle is
			// missing, both keep their empty defaults, and mIdent is later placed into the quiz
			// URL.
			final Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
			if (b != null) {
				mTitle = b.getString("title");
				mIdent = b.getString("idflux");

				TextView titleView = (TextView) findViewById(R.id.QuizzQuestionTitre);
				titleView.setText(mTitle);
			}
		}

		// The adapter constructor also sets the BitmapManager placeholder, so it must exist before
		// any cover is loaded.
		adapter = new ResultsAdapter(this);

		// Dialogue de téléchargement
		pd = ProgressDialog.show(this, "Working..", "Chargement en cours...", true, true);		
		//------- Déclaration des controles
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);

		suivantButton = (ImageButton) findViewById(R.id.suivantDansQuestionItem);
		suivantButton.setOnClickListener(this);

		clickAnswer1 = (ImageView) findViewById(R.id.clickAnswer1);
		clickAnswer1.setOnClickListener(this);

		clickAnswer2 = (ImageView) findViewById(R.id.clickAnswer2);
		clickAnswer2.setOnClickListener(this);

		clickAnswer3 = (ImageView) findViewById(R.id.clickAnswer3);
		clickAnswer3.setOnClickListener(this);

		checkView1 = (ImageView) findViewById(R.id.checkView1);
		checkView2 = (ImageView) findViewById(R.id.checkView2);
		checkView3 = (ImageView) findViewById(R.id.checkView3);

		reponses = (ImageButton) findViewById(R.id.reponses);
		reponses.setOnClickListener(this);

		rejouer = (ImageButton) findViewById(R.id.rejouer);
		rejouer.setOnClickListener(this);

		retourAuxQuizz = (ImageButton) findViewById(R.id.retourAuxQuizz);
		retourAuxQuizz.setOnClickListener(this);

		rejouerLeMeme = (ImageButton) findViewById(R.id.rejouerLeMeme);
		rejouerLeMeme.setOnClickListener(this);

		// Started last, because the task's onPreExecute calls reinitDatasAndViews, which needs the
		// adapter and every view assigned above.
		new DownloadTask().execute() ;
	}

	@Override
	protected void onDestroy() {
		// The loading dialog goes with the screen, even while the quiz is still loading.
		if (pd.isShowing()) pd.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is only logged; default handling still runs, so the screen closes without
		// the confirmation dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(getClass().getName(), "back button pressed");

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Animates the check next to the correct answer, mapping goodAnswer 0, 1 and 2 to checkView1,
	 * checkView2 and checkView3.
	 */
	public void displayGreenCheck(int row) {

		TransitionDrawable drawable = null;
		Log.v("displayGreenCheck ----> :", String.valueOf(adapter.getItem(row).goodAnswer));
		
		if (adapter.getItem(row).goodAnswer == 0) {
			drawable = (TransitionDrawable) checkView1.getDrawable();
		}else  if (adapter.getItem(row).goodAnswer == 1) {
			drawable = (TransitionDrawable) checkView2.getDrawable();
		}else if (adapter.getItem(row).goodAnswer == 2) {
			drawable = (TransitionDrawable) checkView3.getDrawable();
		}
			
		drawable.startTransition(300);		
	}
	
	/**
	 * A first pick, or a repeat click on the same answer, schedules the next button to appear.
	 * Picking a different answer instead reverses the old highlight. For example, clicking answer
	 * 2 and then answer 1 shows the button once and leaves only answer 1 lit. In every case the
	 * new choice is stored in the adapter.
	 */
	public void answerButtonClicked(int whatButton,ImageView buttonView ){
		Log.v("onClick ---->", "answerButtonClicked :" + String.valueOf(currentIndex) + " NomBre Total :"
				+ String.valueOf(adapter.getCount()));
		if (selectedView == null || selectedView == buttonView) {
			Handler myHandler = new Handler();
			runnable_Anim_Ident = "afficherLeBoutonSuivant";
			myHandler.postDelayed(animation_Runnable, 300);
		}else {
			TransitionDrawable drawable = (TransitionDrawable) selectedView.getDrawable();
			drawable.resetTransition();
		}
		selectedView = buttonView ;
		TransitionDrawable drawable = (TransitionDrawable) buttonView.getDrawable();
		drawable.startTransition(300);
		adapter.setUserAnswer(currentIndex,whatButton);
	}

	/**
	 * Counts rows whose stored answer equals the good one; for instance, 2 matches out of 3 gives
	 * 2. It also resets each userAnswer to -1, so a replay starts unanswered.
	 */
	public void calculerScore(){
		score = 0 ;
		for (int i = 0; i <adapter.getCount() ; i++) {
			if ( adapter.getItem(i).userAnswer == adapter.getItem(i).goodAnswer ) {
				score ++;
			}
			adapter.getItem(i).userAnswer = -1;
		}
		Log.v("--> calculerScore",String.valueOf(score));
	}
	
	/**
	 * Shows the score at once with placeholder comment text, which the download task later
	 * replaces with the server's comment.
	 */
	public void afficherLesResultats(){
		TextView scoreText = (TextView) findViewById(R.id.score);
		TextView scoreComment= (TextView) findViewById(R.id.scoreComment);
		
		// Out of the number of questions scored.
		scoreText.setText("Vous avez " + String.valueOf(score) + "/" + String.valueOf(adapter.getCount()));	
		scoreComment.setText("Voici les commentaires ...");
		
		new DownloadTaskScoreDisplay().execute() ;
	}
	@Override
	public void onClick(View v) {

		// The confirmation dialog opens only after the 300 ms transition.
		if (v == back) {
			TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
			drawable.startTransition(300);
			Handler myHandler = new Handler();
			runnable_Anim_Ident = "back";
			myHandler.postDelayed(animation_Runnable, 300);
		}
		if (v == suivantButton) {
			if (runnable_Anim_Ident == null) { // pas d'animation en cours 
				LevelListDrawable leveldraw = (LevelListDrawable) suivantButton.getDrawable();
				if (leveldraw.getLevel() == 1){
						Log.v("onClick ---->","suivantButton :" + String.valueOf(currentIndex) + " NomBre Total :"+ String.valueOf(adapter.getCount()));
						// At level 1 the button only advances when a further row exists. The green
						// check for the current row is shown before the index moves on.
						if (currentIndex < adapter.getCount()-1 ) {
							TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();
							drawable.startTransition(300);
							this.displayGreenCheck(currentIndex) ; 
							currentIndex++;
							Handler myHandler = new Handler();
							runnable_Anim_Ident = "suivantButton";	
							myHandler.postDelayed(animation_Runnable, 300);
						}	
				}else if (leveldraw.getLevel() == 2){
					TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();
					drawable.startTransition(300);
					this.displayGreenCheck(currentIndex) ;
					calculerScore() ;
					Handler myHandler = new Handler();
					runnable_Anim_Ident = "finQuestionsAfficherScore";
					myHandler.postDelayed(animation_Runnable, 300);
				}
			}
		}
		// The answer views map to indices 0, 1 and 2, which are the positions in
		// ResultItem.answers and goodAnswer.
		if (v == clickAnswer1) {
			answerButtonClicked(0,clickAnswer1) ;
		}
		if (v == clickAnswer2) {
			answerButtonClicked(1,clickAnswer2) ;
		}
		
		if (v == clickAnswer3) {
			answerButtonClicked(2,clickAnswer3) ;
		}
		
		if (v == reponses) {
			TransitionDrawable drawable = (TransitionDrawable) reponses.getDrawable();
			drawable.startTransition(300);
			Handler myHandler = new Handler();
			runnable_Anim_Ident = "gotoAfficherReponses";
			myHandler.postDelayed(animation_Runnable, 300);
		}
		if (v == rejouer) {
			TransitionDrawable drawable = (TransitionDrawable) rejouer.getDrawable();
			drawable.startTransition(300);
			Handler myHandler = new Handler();
			runnable_Anim_Ident = "gotoRejouerLeMemeQuiz";
			myHandler.postDelayed(animation_Runnable, 300);
		}
		if (v == retourAuxQuizz) {
			TransitionDrawable drawable = (TransitionDrawable) retourAuxQuizz.getDrawable();
			drawable.startTransition(300);
			Handler myHandler = new Handler();
			runnable_Anim_Ident = "gotoFin";
			myHandler.postDelayed(animation_Runnable, 300);
		}

		if (v == rejouerLeMeme) {
			TransitionDrawable drawable = (TransitionDrawable) rejouerLeMeme.getDrawable();
			drawable.startTransition(300);
			Handler myHandler = new Handler();
			runnable_Anim_Ident = "gotoRejouerLeMemeQuizBis";
			myHandler.postDelayed(animation_Runnable, 300);
		}

	}

	/**
	 * Binds the adapter to the correction list on the results screen.
	 */
	private void refreshNews() {
		itemlist = (ListView) findViewById(R.id.correctionView);
		itemlist.setAdapter(adapter);
		itemlist.setOnItemClickListener(this);
	}

	// ---------------------- Get Data ------------------------------
	private void addResults(String url) {
		// Parses the feed into "question" elements; a null result leaves the adapter empty, and
		// the screen then closes.
		final NodeList nodeList = Utils.getXMLfromURL(url, "question");
		// Runs on the task's background thread. Questions are appended in feed order. If an
		// exception occurs, it is swallowed, and items parsed before it stay in the adapter.
		if (nodeList != null) {	
			NombreDeQuestions = nodeList.getLength() ;
			try {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					Element fstElmnt = (Element) node;
					ResultItem theItem = new ResultItem(fstElmnt);
					adapter.add(theItem);
				}
			} catch (Exception e) {
			}
		}
	}

	// Item Click
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only logs the tapped row.
		Log.v("-->", "onItemClick : " + String.valueOf(position));

	}

	/**
	 * Fills the question screen for a row. answers must hold at least three, or get
	 * throws.
	 */
	private void displayDetail(int row) {
		// détails de la question

		ScrollView scroll = (ScrollView) questionView.findViewById(R.id.questionView);
		// Scrolls back to the top so each new question starts from its beginning.
		scroll.fullScroll(ScrollView.FOCUS_UP);

		TextView questionOfNode = (TextView) questionView.findViewById(R.id.questionOfNode);
		// Row 0 of 5 questions is shown as "Q1/5" followed by the question text.
		questionOfNode.setText("Q" + String.valueOf(row + 1) + "/" + String.valueOf(NombreDeQuestions) + " "
				+ adapter.getItem(row).questionOfNode);

		// A null or empty coverName is passed on as the literal "Null", which loadBitmap treats as
		// no image and answers with the placeholder.
		if (adapter.getItem(row).coverName != null && adapter.getItem(row).coverName != "") {
			ImageView cover = (ImageView) questionView.findViewById(R.id.cover);
			BitmapManager.INSTANCE.loadBitmap(adapter.getItem(row).coverName, cover, 0, 0);

		} else {
			ImageView cover = (ImageView) questionView.findViewById(R.id.cover);
			BitmapManager.INSTANCE.loadBitmap("Null", cover, 0, 0);
		}

		TextView answer1 = (TextView) questionView.findViewById(R.id.answer1);
		answer1.setText(adapter.getItem(row).answers.get(0));

		TextView answer2 = (TextView) questionView.findViewById(R.id.answer2);
		answer2.setText(adapter.getItem(row).answers.get(1));

		TextView answer3 = (TextView) questionView.findViewById(R.id.answer3);
		answer3.setText(adapter.getItem(row).answers.get(2));

		// préchargement de l'image de la question suivante
		if (row < adapter.getCount() - 1
				&& adapter.getItem(row + 1).coverName != null
				&& adapter.getItem(row + 1).coverName != "") {
			// Fetches the next cover into the cache only, so it is ready when the user advances;
			// the last row has nothing to preload.
			BitmapManager.INSTANCE.loadNextBitmap(adapter.getItem(row + 1).coverName, 0, 0);

		}

	}

	/**
	 * Scales by a power of ten, adds 0.5 and truncates through an int cast. For example,
	 * round(12.6, 0) gives 13.1, then 13, then 13.0.
	 */
	private static double round(double what, int howmuch) {
		return (((int) ((what * Math.pow(10, howmuch)) + 0.5)) / Math.pow(
				10, howmuch));
	}

	
	/**
	 * Enum singleton, so the cache, pool and placeholder outlive this activity and are shared by
	 * every instance.
	 */
	public enum BitmapManager {
		INSTANCE;

		/**
		 * Shown while a download runs and when it fails. Each new ResultsAdapter sets it.
		 */
		Bitmap placeholder;

		/**
		 * Last URL requested for each view. Weak keys let discarded views be collected, and the
		 * handler in queueJob uses this map to drop downloads that a newer request has replaced.
		 */
		Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
		/**
		 * Soft references can be cleared by the garbage collector under memory pressure; a cleared
		 * entry reads as null and the image is downloaded again.
		 */
		private final Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

		/**
		 * Up to six downloads run at once; extra jobs wait in the pool's queue.
		 */
		private final ExecutorService pool = Executors.newFixedThreadPool(6);

		public void setPlaceholder(Bitmap bmp) {
			placeholder = bmp;
		}

		public Bitmap getBitmapFromCache(String url) {

			// Returns null both when the URL was never cached and when its bitmap was reclaimed.
			return cache.containsKey(url) ? cache.get(url).get() : null;

		}

		public void queueJob(final String url, final ImageView imageView, final int maxWidth, final int maxHeight) {

			// The Handler binds to the looper of the calling thread, here the UI thread, so
			// handleMessage can touch the view safely.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String tag = imageViews.get(imageView);
					// A download finishing after the view was given another URL is ignored, so a
					// stale image never overwrites a newer one.
					if (tag != null && tag.equals(url)) {
						if (msg.obj != null) {
							imageView.setImageBitmap((Bitmap) msg.obj);
						} else {
							imageView.setImageBitmap(placeholder);
						}
					}
				}
			};

			pool.submit(new Runnable() {
				public void run() {
					final Bitmap bmp = downloadBitmap(url,maxWidth,maxHeight);
					Message message = Message.obtain();
					message.obj = bmp;

					handler.sendMessage(message);
				}
			});
		}
		

		/**
		 * The bitmap goes only into the cache; no view is updated.
		 */
		public void loadNextBitmap(final String url, final int maxWidth, final int maxHeight) {
			// Downloaded by the pool, off the UI thread that shows the question.
			pool.submit(new Runnable() {
				public void run() {
					downloadBitmap(url,maxWidth,maxHeight);
				}
			});
		}
		
		public void loadBitmap(final String url, final ImageView imageView,
				final int maxWidth, final int maxHeight) {
			// The "Null" argument from displayDetail means no image: the placeholder is shown and
			// nothing is queued.
			if (url != "Null") {

				imageViews.put(imageView, url);
				// A cache hit is shown at once; a miss shows the placeholder until queueJob
				// delivers the bitmap.
				Bitmap bitmap = getBitmapFromCache(url);

				// check in UI thread, so no concurrency issues
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageBitmap(placeholder);
					queueJob(url, imageView,maxWidth,maxHeight);
				}
			} else {
				imageView.setImageBitmap(placeholder);
			}
		}

		/**
		 * Reads the URL content as a stream, decodes it, scales it, caches it and returns it. It
		 * returns null when decoding yields nothing or when an exception is caught. With both
		 * limits at 0, the copy keeps the original size. With one limit at 0, the aspect ratio is
		 * kept: a 400x200 image with maxHeight 100 becomes 200x100, and with maxWidth 100 it
		 * becomes 100x50.
		 */
		final Bitmap downloadBitmap(String url, int maxWidth, int maxHeight) {
			Log.i("downloadBitmap--->", "downloadBitmap" + url);

			BufferedInputStream is = null;
			try {
				Bitmap bitmap = null;
				final URL aURL = new URL(url);
				is = new BufferedInputStream((InputStream) aURL.getContent(),
						16);

				bitmap = BitmapFactory.decodeStream(is);

				if (bitmap != null) {
					if (maxWidth == 0 && maxHeight == 0) {
						int thewidth = bitmap.getWidth();
						int theheight = bitmap.getHeight();
						bitmap = Bitmap.createScaledBitmap(bitmap, thewidth,
								theheight, true);
					} else if (maxWidth == 0) {
						float thewidth = bitmap.getWidth();
						float theheight = bitmap.getHeight();
						Double scaleDouble = new Double(round(maxHeight * thewidth / theheight, 0));
						int scale = scaleDouble.intValue();
						bitmap = Bitmap
								.createScaledBitmap(bitmap, scale, maxHeight, true);
					} else if (maxHeight == 0) {
						float thewidth = bitmap.getWidth();
						float theheight = bitmap.getHeight();
						final Double scaleDouble = new Double(round(maxWidth * theheight / thewidth, 0));
						final int scale = scaleDouble.intValue();
						bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, scale, true);

					} else {
						bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth,
								maxHeight, true);

					}

					// Cache writes come from several pool threads; the map is synchronized.
					cache.put(url, new SoftReference<Bitmap>(bitmap));

					return bitmap;
				} else {
					Log.i("après downloadBitmap--->BitmapFactory","Bitmap nulle !!!!!!");
					return null;
				}

			} catch (final MalformedURLException e) {
				Log.d(null, "downloadBitmap MalformedURLException: " + url);
				e.printStackTrace();
			} catch (final IOException e) {
				Log.d(null, "IOException: " + url);

				e.printStackTrace();
			} finally {
				// The stream is closed on every path, and a failure while closing is ignored.
				if (is != null) try { is.close(); } catch (final IOException e) { }
			}
			return null;
		}

	}

	// // --------------------- AsncTask ------------------------------

	private class DownloadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			reinitDatasAndViews();
		}

		@Override
		protected Void doInBackground(Void... urls) {

			 // The quiz identifier received in the starting intent selects the feed.
			 addResults("http://wap.service.example/WS_DIR/wsCG76/quiz/"+mIdent+"/?UA=iPhone");
			
			return null;
		}



		@Override
		protected void onPostExecute(final Void result) {
			if(pd.isShowing()) {
				pd.dismiss();
			}
			// Without any question (download failed or empty quiz) the screen closes, back to the list.
			if (adapter.getCount() == 0) {
				finish();
				return;
			}
			displayDetail(0);	
		}
	}
	
	/**
	 * Fetches the comment and image matching the score. The fields are filled in the background
	 * and applied to the views in onPostExecute.
	 */
	private class DownloadTaskScoreDisplay extends AsyncTask<Void, Void, Void> {
		String scoreCommentMessage ;
		String imageOfNode;
		FastBitmapDrawable cover;
	
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Void doInBackground(Void... urls) {
			
			// The score forms part of the path, and only the first "quizResult" element is read.
			final NodeList nodeList = Utils.getXMLfromURL("http://wap.service.example/WS_DIR/wsCG76/quiz/result/numberCorresctAnswer/"+String.valueOf(score)+"/?UA=iPhone","quizResult");
			if (nodeList != null &&  nodeList.getLength() > 0) {
				final Node node = nodeList.item(0);
				final Element fstElmnt = (Element)node;

				final NodeList questionList = fstElmnt.getElementsByTagName("label");
				if (questionList.getLength() > 0)
				{
					Element questionElement = (Element)(questionList.item(0));
					NodeList labelNodes = questionElement.getChildNodes();
					// The comment is the value of the first child node of the first "label"
					// element.
					this.scoreCommentMessage = labelNodes.item(0).getNodeValue();
					Log.v("scoreCommentMessage : ",this.scoreCommentMessage);
				}
				
				
                
				NodeList imageList = fstElmnt.getElementsByTagName("img");
    	    	if (imageList.getLength() > 0) {

	    	    Element imageElement = (Element)(imageList.item(0));
	         	NodeList labelNodes = imageElement.getChildNodes();
	         	imageOfNode = (labelNodes.item(0).getNodeValue()); 
	         	Log.v("imageOfNode", imageOfNode);
	         	
	         	 final ImageUtilities.ExpiringBitmap expiring = ImageUtilities.load(imageOfNode);
                 if (expiring != null && expiring.bitmap != null) {
                     cover = new FastBitmapDrawable(expiring.bitmap);
                     
	             } else {
	            	 // cover stays null when loading fails, and onPostExecute then leaves the
	            	 // image view unchanged.
	            	 cover = null;
	             }
    	    	}
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// The dialog is normally already gone by now, so it is dismissed only if still
			// showing.
			if(pd.isShowing()) {
				pd.dismiss();
			}
			Log.v("scoreCommentMessage : ",String.valueOf(scoreCommentMessage));
			Log.v("String imageOfNode : ",String.valueOf(imageOfNode));
			TextView scoreCommentMessageView = (TextView)findViewById(R.id.scoreComment);
			scoreCommentMessageView.setText(scoreCommentMessage);	
			ImageView scoreCommentImageView = (ImageView)findViewById(R.id.scoreImage);
			if (cover != null) {
			scoreCommentImageView.setImageDrawable(cover);	
			}
		}
	}
	
	// //--------------------- Results ------------------------------

	private static class ResultItem {
		String questionOfNode = null;
		String imageOfNode = null;
		String answerComment = null ;
		int nombreReponses = 0 ; 
		List<String> answers;
		/**
		 * Both indices stay -1 until a "true" answer is parsed or the user picks an answer.
		 */
		int goodAnswer = -1 ;
		int userAnswer = -1 ;
		String coverName;

		ResultItem(final Element fstElmnt) {
			// An answer counts as good when the hashCode of its type attribute equals that of
			// "true". If several answers match, the last one wins.
			int trueHash = "true".hashCode() ;
			try {
				final NodeList questionList = fstElmnt.getElementsByTagName("label");
				if (questionList.getLength() > 0) {
					Element questionElement = (Element) (questionList.item(0));
					final NodeList labelNodes = questionElement.getChildNodes();
					// Only the first child node's value is taken as the text.
					this.questionOfNode = labelNodes.item(0).getNodeValue();
				}

				NodeList imageList = fstElmnt.getElementsByTagName("img");
				if (imageList.getLength() > 0) {
					Element imageElement = (Element) (imageList.item(0));
					NodeList labelNodes = imageElement.getChildNodes();
					imageOfNode = (labelNodes.item(0).getNodeValue());
					this.coverName = imageOfNode;
				} else {
					// The empty string marks a question without an image, which displayDetail
					// shows with the placeholder.
					this.coverName = "";
					Log.v("---->Cover Name Vide", "Cover Name Vide");
				}

				NodeList answersList = fstElmnt.getElementsByTagName("answers");
				if (answersList.getLength() > 0) {

					Element answersElement = (Element) (answersList.item(0));
					NodeList goodAnswerList = answersElement.getElementsByTagName("goodAnswerDetail");
					if (goodAnswerList.getLength() > 0) {
						Element goodAnswerElement = (Element) (goodAnswerList.item(0));
						NodeList labelNodes = goodAnswerElement.getChildNodes();
						this.answerComment = labelNodes.item(0).getNodeValue();
					}
					
					NodeList answerList = answersElement.getElementsByTagName("answer");
					if (answerList.getLength() > 0) {
						this.answers = new ArrayList<String>();
						this.nombreReponses = answerList.getLength();
						for (int i = 0; i < answerList.getLength(); i++) {
							Element answerElement = (Element) (answerList.item(i));
							String answerType = answerElement.getAttribute("type");
							int answerHash = answerType.hashCode();
							if (answerHash == trueHash) {
								goodAnswer = i;
							}
							NodeList detailAnswerList = answerElement.getElementsByTagName("label");
							if (detailAnswerList.getLength() > 0) {
								Element answerLabelElement = (Element) (detailAnswerList.item(0));
								NodeList labelNodes = answerLabelElement.getChildNodes();
								// Labels are prefixed with their 1-based position, so the second
								// answer reads "2. " followed by its text.
								answers.add((i + 1) + ". "+ labelNodes.item(0).getNodeValue());
							}


						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		/**
		 * The question text is what an ArrayAdapter displays by default.
		 */
		public String toString() {
			return questionOfNode;
		}
	}

	// --------------------- ResultItem List ------------------------------
	private static class ResultsAdapter extends ArrayAdapter<ResultItem> {
		private final LayoutInflater mLayoutInflater;

		ResultsAdapter(final Quizz_Questions_Activity activity) {
			// The resource id is 0 because getView inflates its own row layout.
			super(activity, 0);
			mLayoutInflater = LayoutInflater.from(activity);
			Resources res = getContext().getResources() ;
		    // Each new adapter resets the shared placeholder to the icon drawable.
		    BitmapManager.INSTANCE.setPlaceholder(BitmapFactory.decodeResource(res,R.drawable.icon));
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			ResultItem rItem = getItem(position);

			// A fresh row is inflated on every call; convertView is not reused.
			convertView = mLayoutInflater.inflate(R.layout.quizz_question_activity_correction_item3, parent, false);

			
			TextView NumeroQuestion = (TextView) convertView.findViewById(R.id.NumeroQuestion);
			NumeroQuestion.setText("Q. "+ String.valueOf(position+1) );
			
			TextView questionOfNode = (TextView) convertView.findViewById(R.id.questionOfNode);
			questionOfNode.setText(rItem.questionOfNode);

			TextView goodAnswer = (TextView) convertView.findViewById(R.id.goodAnswer);
			// Shows the label at the index of the good answer.
			goodAnswer.setText(rItem.answers.get(rItem.goodAnswer));

			TextView commentAnswer = (TextView) convertView.findViewById(R.id.commentAnswer);
			commentAnswer.setText(rItem.answerComment);
			return convertView;
		}

		public void setUserAnswer(int row, int answer) {
			// Records the chosen index (0 to 2) for the row; calculerScore compares it with
			// goodAnswer.
			getItem(row).userAnswer  = answer;
			
		}

	}

}
