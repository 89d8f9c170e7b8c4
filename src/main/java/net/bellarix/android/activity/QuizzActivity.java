/*
 * Shows a list of quizzes read from an XML feed and, after a short button animation, opens the
 * questions screen for the tapped quiz. onCreate creates an empty adapter, shows a progress dialog
 * and starts DownloadTask. The task fills the adapter in the background, then dismisses the dialog
 * and attaches the adapter to the list. The back button and list taps each start a 300 ms
 * transition and post animation_Runnable with the same delay. The static runnable_Anim_Ident tells
 * that runnable whether to finish the screen or to open the quiz saved in currentIndex.
 */
package net.bellarix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.dalsano.MyLocation;
import eu.dalsano.Utils;

import net.bellarix.android.R;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QuizzActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = "MuseeActivity";

	protected ImageButton backReturn;

	private ResultsAdapter adapter;
	private ProgressDialog pd;
	@SuppressWarnings("unused")
	MyLocation myLocation = new MyLocation();

	/**
	 * Runnable and Handler to wait to launch next Intent
	 */
	public static int currentIndex = 0;
	/**
	 * The row whose arrow is animating, set by onItemClick and cleared by the runnable just before
	 * it opens the sub screen.
	 */
	public static View selectedView;
	/**
	 * Pending action for animation_Runnable: "backReturn" closes the screen and "detail" opens the
	 * selected quiz. It is static, so all instances share it.
	 */
	public static String runnable_Anim_Ident = null;

	/**
	 * Runs once the 300 ms transition started by onClick or onItemClick has played.
	 */
	private Runnable animation_Runnable = new Runnable() {

		public void run() {

			if (runnable_Anim_Ident == "backReturn") {
				TransitionDrawable drawable = (TransitionDrawable) backReturn
				.getDrawable();
				// Puts the back button back on its first layer before the screen closes.
				drawable.resetTransition();
				finish();
			}

			if ((runnable_Anim_Ident == "detail") && (selectedView != null)) {
				ImageView buttonView = (ImageView) selectedView
				.findViewById(R.id.go);
				TransitionDrawable drawable = (TransitionDrawable) buttonView
				.getDrawable();
				drawable.startTransition(300);
				// The reset right after the start leaves the arrow on its first layer, so the row
				// looks unselected when the user comes back.
				drawable.resetTransition();
				selectedView = null;
				launchSubActivity();
			}
			// Cleared after each run so that a stale action is not replayed on the next post.
			runnable_Anim_Ident = null;

		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.quizz_activity);

		backReturn = (ImageButton) findViewById(R.id.backReturn);
		backReturn.setOnClickListener(this);
		ListView itemlist = (ListView) findViewById(R.id.ListView);
		itemlist.setOnItemClickListener(this);

		// Starts empty. DownloadTask fills it, and it is attached to the list only in refreshNews.
		adapter = new ResultsAdapter(this);

		// Indeterminate and cancelable, so the back key can dismiss the dialog while the download
		// continues.
		pd = ProgressDialog.show(this, "Working..", "Chargement en cours...",
				true, true);

		new DownloadTask().execute();

	}

	@Override
	protected void onDestroy() {
		// The loading dialog goes with the screen, even while the list is still loading.
		if (pd.isShowing()) pd.dismiss();
		super.onDestroy();
	}

	/**
	 * One quiz: its id attribute and the text of its title. toString returns the title for
	 * ArrayAdapter's default use.
	 */
	private static class ResultItem {
		String idQuiz;
		String title;

		ResultItem(String idQuizInput, String titleInput) {
			this.idQuiz = idQuizInput;
			this.title = titleInput;

		}

		@Override
		public String toString() {
			return title;
		}
	}

	private static class ResultsAdapter extends ArrayAdapter<ResultItem> {
		private final LayoutInflater mLayoutInflater;

		ResultsAdapter(Activity context) {
			// Resource id 0 because getView inflates quizz_activity_item itself.
			super(context, 0);
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Inflates only when no recycled row is offered. The holder in the tag then saves the
			// findViewById lookup on reuse.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.quizz_activity_item, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ResultItem rItem = getItem(position);

			holder.title.setText(rItem.title);

			return convertView;
		}

	}

	private static class ViewHolder {
		TextView title;
	}

	/**
	 * Reads the quiz at currentIndex and passes a bundle under EXTRA_INTENT, with the title under
	 * "title" and the quiz id under "idflux".
	 */
	private void launchSubActivity() {
		ResultItem rItem = adapter.getItem(currentIndex);
		Intent itemintent = new Intent(this, Quizz_Questions_Activity.class);
		Bundle b = new Bundle();
		b.putString("title", rItem.title);
		b.putString("idflux", rItem.idQuiz);
		itemintent.putExtra(android.content.Intent.EXTRA_INTENT, b);
		startActivityForResult(itemintent, 0);
	}

	private void refreshNews() {

		ListView itemlist = (ListView) findViewById(R.id.ListView);
		// Called after loading, so the list shows every item added during doInBackground.
		itemlist.setAdapter(adapter);
		itemlist.setOnItemClickListener(this);

	}

	/**
	 * Turns each "quiz" node from the feed into a ResultItem. For example, a quiz with id "7" and
	 * title "Histoire" becomes ResultItem("7", "Histoire"). A null node list adds nothing and
	 * leaves the list empty.
	 */
	private void addResults(String url) {
		NodeList nodeList = Utils.getXMLfromURL(url, "quiz");
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {

				Node node = nodeList.item(i);
				// The cast assumes that every node returned for "quiz" is an element.
				Element fstElmnt = (Element) node;
				String idOfNode = fstElmnt.getAttribute("id");

				NodeList titleList = fstElmnt.getElementsByTagName("title");
				// A quiz with no title element is skipped. The title is the text of the first title
				// element, "" when that element is empty.
				if (titleList.getLength() > 0) {
					Element titleElement = (Element) titleList.item(0);
					String titleOfNode = titleElement.getTextContent();

					ResultItem theItem = new ResultItem(idOfNode, titleOfNode);
					adapter.add(theItem);
				}
			}
		}
	}

	/**
	 * Runs addResults on a worker thread. The UI part runs afterwards on the main thread.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... urls) {
			// do some work here
			addResults("http://wap.quiz-provider.example/WS_DIR/wsCG76/quiz/?UA=iPhone");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// doing some work and then come back
			// to update the UI here:
			// A screen already closed is left alone; its onDestroy dismissed the dialog.
			if (isFinishing()) return;

			if (pd.isShowing()) {
				pd.dismiss();
			}

			// Attaches the adapter that is now filled.
			refreshNews();
		}
	}

	/**
	 * Only the back button is handled. Other views registered with this listener do nothing.
	 */
	public void onClick(View v) {

		// 1. retourner menu principal
		if (v == backReturn) {
			TransitionDrawable drawable = (TransitionDrawable) backReturn
			.getDrawable();
			// The drawable and the postDelayed call both use 300 ms, so the screen closes just as
			// the animation ends.
			drawable.startTransition(300);
			Handler myHandler = new Handler();
			runnable_Anim_Ident = "backReturn";
			myHandler.postDelayed(animation_Runnable, 300);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Each row must hold an ImageView with id "go" whose drawable is a TransitionDrawable, or
		// the cast fails.
		ImageView buttonView = (ImageView) view.findViewById(R.id.go);

		TransitionDrawable drawable = (TransitionDrawable) buttonView
		.getDrawable();
		drawable.startTransition(300);
		// Saved for launchSubActivity, which reads it 300 ms later from the runnable.
		currentIndex = position;
		selectedView = view;
		Handler myHandler = new Handler();
		runnable_Anim_Ident = "detail";
		myHandler.postDelayed(animation_Runnable, 300);

	}

}
