/*
 * Checks the main screen's buttons: opening the screen starts PhoneService, the contact button
 * asks the contacts app to pick a contact, and each other button starts its own screen. The two
 * arrays pair buttons with screens by index, so they must keep the same length and order.
 */
package com.braledex.dead2me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;

import com.braledex.dead2me.services.PhoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void eachButtonOpensItsScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first started service is the bare PhoneService start from AbstractActivity.onCreate.
		assertEquals(PhoneService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		activity.findViewById(R.id.blacklist_contact_button).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		int[] buttons = { R.id.blacklist_number_button, R.id.blacklist_fragment_button, R.id.blacklist_call_button,
				R.id.show_button };
		Class<?>[] screens = { AddContactActivity.class, AddStartsWithActivity.class, CallLogActivity.class,
				GraveyardActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
