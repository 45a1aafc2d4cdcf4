/*
 * Checks that the screens reach each other through their menus and that settings changed in
 * SettingsActivity reach a PhoneService that is already running. The service is driven with
 * PhoneServiceTest's static helpers. setUp stores one buried contact. The last test checks that
 * the KitKat warning is shown only while a given package is not the default SMS app.
 */
package com.braledex.dead2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.braledex.dead2me.database.ContactsDataSource;
import com.braledex.dead2me.services.PhoneService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		ContactsDataSource datasource = new ContactsDataSource(app);
		datasource.open();
		// No reply message is needed, since these tests send no texts.
		datasource.createContact("Ex", "5551234567", null);
		datasource.close();
	}

	/** Opens the screen through the menu of the given screen, as the user does. */
	private <T extends Activity> T menu(Activity from, int item) {
		// Runs pending main-looper work before the menu click.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(from).clickMenuItem(item);
		// The result is cast to T without a check, so a wrong T fails in the caller with
		// ClassCastException.
		return BuryTest.start(shadowOf(from).getNextStartedActivity());
	}

	@Test
	public void menuOpensHelpAndSettingsAndUpLeaves() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		HelpActivity help = menu(main, R.id.menu_help);
		String html = shadowOf((WebView) help.findViewById(R.id.help_text)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains(app.getString(R.string.help_text)));

		SettingsActivity settings = menu(help, R.id.menu_settings);
		// With nothing stored, the answer mode reads as "no_answer".
		assertEquals("no_answer", ((ListPreference) settings.findPreference("answer_mode_list")).getValue());

		// android.R.id.home is the action bar's Up item, which finishes the help screen.
		shadowOf(help).clickMenuItem(android.R.id.home);
		assertTrue(help.isFinishing());
	}

	@Test
	public void answerModeChosenInSettingsReachesRunningService() throws Exception {
		PhoneServiceTest.startService();
		SettingsActivity settings = menu(Robolectric.buildActivity(GraveyardActivity.class).setup().get(), R.id.menu_settings);
		((ListPreference) settings.findPreference("answer_mode_list")).setValue("answer_hangup");

		// The service was started before the change, so two key broadcasts on ringing show that it
		// picked up "answer_hangup" while running.
		PhoneServiceTest.phone(TelephonyManager.CALL_STATE_RINGING, "5551234567");
		assertEquals(2, shadowOf(app).getBroadcastIntents().size());
		PhoneServiceTest.phone(TelephonyManager.CALL_STATE_OFFHOOK, null);
		assertEquals(1, PhoneServiceTest.count("call_count", "5551234567"));
	}

	@Test
	public void debugSwitchReachesRunningService() throws Exception {
		// Created but not started: Robolectric only records the intent the settings screen starts,
		// so the test hands that intent to startCommand itself.
		ServiceController<PhoneService> service = Robolectric.buildService(PhoneService.class).create();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBoxPreference) settings.findPreference("pref_debug_mode")).setChecked(true);
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(PhoneService.DEBUG, intent.getStringExtra(PhoneService.TYPE));
		service.withIntent(intent).startCommand(0, 1);

		PhoneServiceTest.phone(TelephonyManager.CALL_STATE_RINGING, "5559990000");
		PhoneServiceTest.phone(TelephonyManager.CALL_STATE_IDLE, null);
		// With debug on, even a call from an unlisted number opens DebugActivity.
		assertEquals(DebugActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void kitKatWarningShowsUnlessSmsManagerIsDefault() {
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		assertEquals(app.getString(R.string.kitkat_warning), shadowOf(warning).getMessage().toString());

		// Once this package is the default SMS app, a new MainActivity shows no dialog, so the
		// latest dialog is still the first one.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.sdmmllc.superdupersmsmanager");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
	}
}
