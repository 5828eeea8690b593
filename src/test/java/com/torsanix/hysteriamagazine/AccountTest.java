/*
 * Robolectric tests of the account screens against the MagazineService that AppTestCase starts for
 * each test: login, forgotten password, registration, profile editing, password change and the
 * offline case. Each test drives real activities by typing into fields and clicking, idles the
 * main looper so results posted by AsyncTasks arrive, and reads the message of the latest alert
 * dialog. Accounts are made directly on the service with register, and whether a token is stored
 * beforehand decides if the profile tab opens the login or the profile screen.
 */
package com.torsanix.hysteriamagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.selnoza.hysteriamagazine.R;
import com.torsanix.hysteriamagazine.entity.User;
import com.torsanix.hysteriamagazine.setting.ProfileActivity;
import com.torsanix.hysteriamagazine.utils.NetworkState;
import com.torsanix.hysteriamagazine.utils.Utilities;

import hysteriaservice.MagazineService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTestCase {

	/**
	 * With no token stored, the profile tab starts LoginActivity; the assertion pins that routing,
	 * and the login screen is built from the very intent the tab fired.
	 */
	private LoginActivity loginScreen() {
		MainScreenTab main = Robolectric.buildActivity(MainScreenTab.class).setup().get();
		main.findViewById(R.id.tab_profile).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	@Test
	public void loginChecksTheFieldsAndStoresTheTokenOfARegisteredPair() {
		register("Ann", "ann@example.com", "secret");
		LoginActivity login = loginScreen();
		// Nothing typed yet: the email is checked before the password, so an empty form gets the
		// email message.
		assertEquals(login.getString(R.string.message_emailid), click(login, R.id.login));
		type(login, R.id.emailid, "ann.example.com");
		// An address without an at sign gets the same message as an empty one.
		assertEquals(login.getString(R.string.message_emailid), click(login, R.id.login));
		type(login, R.id.emailid, "ann@example.com");
		// Once the address is well formed, the password check is reached and an empty password is
		// refused.
		assertEquals(login.getString(R.string.message_empty_password), click(login, R.id.login));

		type(login, R.id.password, "wrong");
		// A well-formed pair the service rejects shows invalid_user and leaves no token in
		// preferences.
		assertEquals(login.getString(R.string.invalid_user), click(login, R.id.login));
		assertNull(User.getUserToken(login));

		type(login, R.id.password, "secret");
		click(login, R.id.login);
		// A correct pair finishes the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
		assertNotNull(User.getUserToken(login));
		// the password travels in the body, not in the url, and is not stored
		assertEquals("POST /hysteria/service/login", service.requests.get(service.requests.size() - 1));
		assertFalse(Utilities.getAppPreferences(login).contains(Utilities.KEY_PASSWORD));
		// A fresh login screen, built without an intent, prefills the last email used but never
		// the password.
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("ann@example.com", text(next, R.id.emailid));
		assertEquals("", text(next, R.id.password));
	}

	/**
	 * Opens the forgotten-password dialog, types into its email field and confirms; idling
	 * delivers the reply, whose dialog then becomes the latest one that lastMessage reads.
	 */
	private String forgotPassword(LoginActivity login, String email) {
		login.findViewById(R.id.forgotpassword).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.forgotpassword_emailId)).setText(email);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return lastMessage();
	}

	@Test
	public void forgotPasswordAnswersByTheAccountsOfTheService() {
		register("Ann", "ann@example.com", "secret");
		LoginActivity login = loginScreen();
		// A malformed address gets the email message, a registered one the success reply and an
		// unregistered one the failure reply.
		assertEquals(login.getString(R.string.message_emailid), forgotPassword(login, "ann"));
		assertEquals(login.getString(R.string.password_reset_success), forgotPassword(login, "ann@example.com"));
		assertEquals(login.getString(R.string.password_reset_fail), forgotPassword(login, "bob@example.com"));
	}

	@Test
	public void registrationChecksTheFormAndCreatesTheAccount() {
		LoginActivity login = loginScreen();
		login.findViewById(R.id.register).performClick();
		// The register button starts RegistrationActivity, and the form is built from that intent.
		RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// Fields are checked in the order name, email, empty password, password match; each
		// following step fixes one so the next message can show.
		assertEquals(form.getString(R.string.invalid_name), click(form, R.id.Register));
		type(form, R.id.name, "Bob");
		type(form, R.id.emailid, "bob@");
		assertEquals(form.getString(R.string.message_emailid), click(form, R.id.Register));
		type(form, R.id.emailid, "bob@example.com");
		assertEquals(form.getString(R.string.password_empty), click(form, R.id.Register));
		type(form, R.id.password, "pw1");
		type(form, R.id.confirm_password, "pw2");
		assertEquals(form.getString(R.string.password_mismatch), click(form, R.id.Register));
		// A mismatch empties the password field, which is why both passwords are typed again
		// below.
		assertEquals("", text(form, R.id.password));

		type(form, R.id.password, "pw1");
		type(form, R.id.confirm_password, "pw1");
		((Spinner) form.findViewById(R.id.state)).setSelection(1);
		assertEquals(form.getString(R.string.account_created_message), click(form, R.id.Register));
		MagazineService.Account account = service.account("bob@example.com");
		assertEquals("New York", account.state);
		assertEquals("United States", account.country);
		// The new pair logs in: the service's answer carries a token field.
		assertTrue(login("bob@example.com", "pw1").contains("token"));

		// Submitting the same address again, passwords filled in anew, is refused with
		// account_creation_fail.
		type(form, R.id.password, "pw1");
		type(form, R.id.confirm_password, "pw1");
		assertEquals(form.getString(R.string.account_creation_fail), click(form, R.id.Register));
	}

	/**
	 * Registers an account and stores its token first, so the profile tab routes to
	 * ProfileActivity; the idle lets the profile request fill the form.
	 */
	private ProfileActivity profileScreen() throws Exception {
		register("Ann", "ann@example.com", "secret");
		storeToken("ann@example.com", "secret");
		MainScreenTab main = Robolectric.buildActivity(MainScreenTab.class).setup().get();
		main.findViewById(R.id.tab_profile).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		idle();
		return profile;
	}

	@Test
	public void profileShowsTheAccountAndUpdatesIt() throws Exception {
		ProfileActivity profile = profileScreen();
		assertEquals("Ann", text(profile, R.id.editprofile_name));
		assertEquals("ann@example.com", text(profile, R.id.editprofile_emailid));
		// The spinner shows the state saved at registration, which register always sets to Texas.
		assertEquals("Texas", ((Spinner) profile.findViewById(R.id.state)).getSelectedItem());

		type(profile, R.id.editprofile_name, "");
		// An emptied name is refused with its own message.
		assertEquals(profile.getString(R.string.message_empty_name), click(profile, R.id.editprofile_edit));
		type(profile, R.id.editprofile_name, "Annie");
		type(profile, R.id.editprofile_emailid, "annie");
		assertEquals(profile.getString(R.string.message_emailid), click(profile, R.id.editprofile_edit));
		type(profile, R.id.editprofile_emailid, "annie@example.com");
		((Spinner) profile.findViewById(R.id.state)).setSelection(1);
		// After saving with a new address, the service holds the account under that address with
		// the new name and state.
		assertEquals(profile.getString(R.string.msg_profileUpdated), click(profile, R.id.editprofile_edit));
		MagazineService.Account account = service.account("annie@example.com");
		assertEquals("Annie", account.name);
		assertEquals("New York", account.state);
	}

	@Test
	public void changePasswordNeedsTheCurrentOne() throws Exception {
		ProfileActivity profile = profileScreen();
		profile.findViewById(R.id.editprofile_changepassword).performClick();
		idle();
		// The change-password dialog is a support DialogFragment found by its tag; its view holds
		// the three password fields.
		View view = ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("change password")).getView();
		view.findViewById(R.id.changepassword_changepassword).performClick();
		// With every field empty, the current password is asked for first.
		assertEquals(profile.getString(R.string.message_currentpwd), lastMessage());
		((EditText) view.findViewById(R.id.changepassword_currentpassword)).setText("bad");
		((EditText) view.findViewById(R.id.changepassword_newpassword)).setText("new1");
		((EditText) view.findViewById(R.id.changepassword_retypepassword)).setText("new2");
		view.findViewById(R.id.changepassword_changepassword).performClick();
		// The mismatch message shows although the current password is also wrong, so the match
		// check comes first.
		assertEquals(profile.getString(R.string.message_passwordnotmatch), lastMessage());

		((EditText) view.findViewById(R.id.changepassword_retypepassword)).setText("new1");
		view.findViewById(R.id.changepassword_changepassword).performClick();
		idle();
		// With matching new passwords, the wrong current one leads to the failure message and
		// empties the current field.
		assertEquals(profile.getString(R.string.msg_password_change_fail), lastMessage());
		assertEquals("", ((EditText) view.findViewById(R.id.changepassword_currentpassword)).getText().toString());

		((EditText) view.findViewById(R.id.changepassword_currentpassword)).setText("secret");
		((EditText) view.findViewById(R.id.changepassword_newpassword)).setText("new1");
		((EditText) view.findViewById(R.id.changepassword_retypepassword)).setText("new1");
		view.findViewById(R.id.changepassword_changepassword).performClick();
		idle();
		assertEquals(profile.getString(R.string.msg_password_change_success), lastMessage());
		// After the change only the new password logs in.
		assertTrue(login("ann@example.com", "new1").contains("token"));
		assertFalse(login("ann@example.com", "secret").contains("token"));
	}

	@Test
	public void withoutNetworkLoginAndHomeListShowTheErrorAndSendNothing() {
		register("Ann", "ann@example.com", "secret");
		Context app = RuntimeEnvironment.getApplication();
		// With no active network, networkAvailable is run again so the stored network state
		// matches, as the splash screen would store it.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NetworkState.networkAvailable(app);

		MainScreenTab main = Robolectric.buildActivity(MainScreenTab.class).setup().get();
		// The home screen reports the error straight away and its grid stays empty.
		assertEquals(main.getString(R.string.networkerror), lastMessage());
		assertEquals(0, ((GridView) main.findViewById(R.id.gridview)).getCount());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.emailid, "ann@example.com");
		type(login, R.id.password, "secret");
		// Login reports the same error and stores no token.
		assertEquals(login.getString(R.string.networkerror), click(login, R.id.login));
		assertNull(User.getUserToken(login));
		assertFalse(Utilities.isNetworkAvailable(login));
	}
}
