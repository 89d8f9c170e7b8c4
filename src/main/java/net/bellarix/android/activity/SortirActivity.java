/*
 * Lists categories loaded from a JSON feed and, after a 300 ms transition on the tapped row, opens
 * subSortir_Activity for that category. onCreate creates the empty adapter, shows a progress
 * dialog and starts DownloadTask. addResults turns each object in the feed's "data" array into a
 * ResultItem, and onPostExecute dismisses the dialog and attaches the adapter. onItemClick saves
 * the position and the row in static fields and posts animation_Runnable, which resets the row and
 * launches the sub screen. runnable_Anim_Ident also acts as a busy flag, so only one launch is
 * pending at a time.
 */
package net.bellarix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.dalsano.Utils;

import net.bellarix.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SortirActivity extends Activity implements AdapterView.OnItemClickListener
{
	public final static String ITEM_TITLE = "title";
	public final static String TAG = "SortirListActivity";

	/**
	 * ListView des potentiels titre de la catégorie
	 */
	private ResultsAdapter adapter;
	private ProgressDialog pd;

	/**
	 * Runnable and Handler to wait to launch next Intent
	 */
	public static View selectedView;
	/**
	 * Set to "detail" by onItemClick and reset to null by the runnable, which reopens taps.
	 */
	public static String runnable_Anim_Ident = null;

	/**
	 * launchSubActivity runs on every call, outside the selectedView check, using whatever
	 * currentIndex holds.
	 */
	private Runnable animation_Runnable = new Runnable() {

		public void run() {
			if ((runnable_Anim_Ident == "detail") && (selectedView != null)) {
				TransitionDrawable drawable = (TransitionDrawable) selectedView
				.getBackground();
				drawable.resetTransition();
				selectedView = null;
			}
			runnable_Anim_Ident = null;
			launchSubActivity();

		}
	};
	/**
	 * Position of the last tapped row, static and read by launchSubActivity.
	 */
	public static int currentIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sortir_activity);

		adapter = new ResultsAdapter(this);

		pd = ProgressDialog.show(this, "Working..", "Chargement en cours...",
				true, true);
		new DownloadTask().execute();

	}

	/**
	 * Wraps one object of the "data" array, with title taken from "nom" and ident from
	 * "id_rubrique".
	 */
	public static class ResultItem {
		final JSONObject item;
		String ident = null;
		String title = null;

		ResultItem(JSONObject item) {
			this.item = item;
			try {
				// This log call reads both keys before either field is set. An object that has
				// "nom" but no "id_rubrique" throws here, so title and ident both stay null.
				Log.v("-->", item.getString("nom") + " / "
						+ item.getString("id_rubrique"));
				title = item.getString("nom");
				ident = item.getString("id_rubrique");

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public String toString() {
			return title;
		}
	}

	public static class ResultsAdapter extends ArrayAdapter<ResultItem> {
		private final LayoutInflater mLayoutInflater;

		ResultsAdapter(SortirActivity context) {
			// Resource id 0 because getView inflates menus_item itself.
			super(context, 0);
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Inflates only when no recycled row is given. Recycled rows reuse the holder stored
			// in the tag.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.menus_item,
						parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
				.findViewById(R.id.sortir_titre);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ResultItem rItem = getItem(position);
			// Refreshed on every bind, so a recycled holder points at the JSON of the row it now
			// shows.
			holder.item = rItem.item;
			// the title is null for an item whose "nom" was missing; Log.v throws on a null message
			Log.v("--title in getView", "" + rItem.title);
			holder.title.setText(rItem.title);

			return convertView;
		}
	}

	public static class ViewHolder {
		JSONObject item;
		TextView title;
	}

	/**
	 * Opens the category at currentIndex, with a bundle under EXTRA_INTENT that holds "title" and
	 * "ident".
	 */
	private void launchSubActivity() {
		ResultItem rItem = adapter.getItem(currentIndex);
		Intent itemintent = new Intent(this, subSortir_Activity.class);
		Bundle b = new Bundle();
		b.putString("title", rItem.title);
		// The "id_rubrique" value is sent as "ident".
		b.putString("ident", rItem.ident);
		itemintent.putExtra(android.content.Intent.EXTRA_INTENT, b);
		Log.v("-->Goto to Sub Sortir Activity" + rItem.title + " / ",
				"" + rItem.ident);
		startActivityForResult(itemintent, 0);
	}

	private void refreshNews() {
		ListView itemlist = (ListView) findViewById(R.id.sortirListView);
		itemlist.setAdapter(adapter);
		itemlist.setOnItemClickListener(this);
		// Removes the separators between rows.
		itemlist.setDivider(null);
	}

	/**
	 * Fills the adapter from the feed. A null JSON result adds nothing, and the list stays empty.
	 */
	private void addResults(String url) {
		JSONObject json;
		json = Utils.getJSONfromURL(url);

		if (json != null) {
			// Runs in its own try, so a missing "nb" only skips the log and parsing of "data"
			// still runs.
			try {
				Log.v("--", json.getString("nb"));
				Log.v("--", json.toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A bad entry ends the loop. For example, with three entries where the second is not
			// an object, the first is kept, the error is logged and the third is skipped.
			try {
				JSONArray json_objets = json.getJSONArray("data");
				JSONObject objet;

				for (int i = 0; i < json_objets.length(); i++) {
					objet = json_objets.getJSONObject(i);
					ResultItem theItem = new ResultItem(objet);
					adapter.add(theItem);
				}
			} catch (JSONException e) {
				Log.e("log_tag", "Error parsing data " + e.toString());
			}
		}

	}

	private class DownloadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... urls) {
			// do some work here
			addResults("http://www.departement-portal.example/fr/json/json.php?idflux=3");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// doing some work and then come back
			// to update the UI here:

			if (pd.isShowing()) {
				pd.dismiss();
			}

			refreshNews();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.v("-->", "onItemClick");
		// a second tap before the sub screen opens is ignored, so it opens once
		if (runnable_Anim_Ident != null)
			return;
		// The row background from menus_item must be a TransitionDrawable, or this cast fails.
		TransitionDrawable drawable = (TransitionDrawable) view.getBackground();
		drawable.startTransition(300);
		currentIndex = position;
		selectedView = view;
		Handler myHandler = new Handler();
		runnable_Anim_Ident = "detail";
		// Same delay as the transition, so the sub screen opens after the highlight has played.
		myHandler.postDelayed(animation_Runnable, 300);

	}

}
