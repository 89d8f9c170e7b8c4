/*
 * Goes from the Autres tab to the contact screen and taps each button in turn, checking the intent
 * each one starts. The taps make a call to a fixed number, open a send chooser wrapping a mail to
 * one address, and open two fixed web sites. The return button then finishes the screen.
 */
package net.bellarix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.bellarix.android.activity.ContactActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

	@Test
	public void contactCallsMailsOpensBothSitesAndGoesBack() {
		Activity autre = Screens.openTab(Screens.start(), "autre");
		Screens.tap(autre.findViewById(R.id.btn_contact));
		Activity contact = Screens.follow(autre);
		assertTrue(contact instanceof ContactActivity);

		Screens.tap(contact.findViewById(R.id.Tel));
		// getNextStartedActivity takes started intents in order, so each check reads the one
		// started by the tap just before it.
		Intent call = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:0100000000"), call.getData());

		Screens.tap(contact.findViewById(R.id.Mail));
		Intent chooser = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real mail intent as its EXTRA_INTENT, so the address is read
		// from there.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "contact@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		Screens.tap(contact.findViewById(R.id.www));
		Intent www = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, www.getAction());
		assertEquals(Uri.parse("http://www.departement.example"), www.getData());

		Screens.tap(contact.findViewById(R.id.tv));
		assertEquals(Uri.parse("http://www.departement-tv.example"), shadowOf(contact).getNextStartedActivity().getData());

		Screens.tap(contact.findViewById(R.id.backReturn));
		assertTrue(contact.isFinishing());
	}
}
