/*
 * Shows a dialog listing share choices read from a string-array resource and turns the tapped
 * position into an intent. Position 0 opens a plain-text send chooser with subject and text, and 1
 * opens a browser on a share page with the encoded link. Position 2 swaps the dialog's content to
 * an editable message that the send button posts through a tweet page. Any other position
 * dismisses the dialog.
 */
package eu.dalsano.share;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import net.bellarix.android.R;

/**
 * Offers to share a page by e-mail, on Facebook or on Twitter (their web share pages).
 */
public class ShareDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {

	private final String subject, text, link;
	private EditText twitterText;

	public ShareDialog(Context context, String subject, String text, String link, String image) {
		super(context);
		this.subject = subject;
		this.text = text;
		this.link = link;
		setTitle(R.string.share);
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, R.layout.simple_list_item, R.id.text1,
				context.getResources().getStringArray(R.array.sharelist)));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	// sharelist: e-mail, Facebook, Twitter, annuler
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case 0:
			Intent mail = new Intent(Intent.ACTION_SEND);
			mail.setType("text/plain");
			mail.putExtra(Intent.EXTRA_SUBJECT, subject);
			mail.putExtra(Intent.EXTRA_TEXT, text);
			launch(Intent.createChooser(mail, getContext().getString(R.string.shareEmail)));
			break;
		case 1:
			launch(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.facebook.com/sharer.php?u=" + Uri.encode(link))));
			break;
		case 2:
			setTitle(R.string.publish_twitter);
			setContentView(R.layout.twitter);
			twitterText = (EditText) findViewById(R.id.editText);
			// Prefilled with the subject and link separated by one space, and still editable
			// before sending.
			twitterText.setText(subject + " " + link);
			findViewById(R.id.send).setOnClickListener(this);
			findViewById(R.id.cancel).setOnClickListener(this);
			break;
		default:
			dismiss();
		}
	}

	public void onClick(View v) {
		// Only the send button posts; the other registered button, cancel, dismisses.
		if (v.getId() == R.id.send)
			launch(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://twitter.com/intent/tweet?text=" + Uri.encode(twitterText.getText().toString()))));
		else
			dismiss();
	}

	private void launch(Intent intent) {
		// Dismisses before starting the intent, so the dialog is closed even when no app handles
		// the intent and the failure is only logged.
		dismiss();
		try {
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("ShareDialog", "Share failed", e);
		}
	}
}
