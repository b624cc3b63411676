/*
 * Drives the SDK's login dialog on a Robolectric FragmentActivity and follows each way in to the
 * stored session. setUp turns auto-rotate off and initializes the SDK with only CHAT. It then
 * waits for the SDK's English texts and its chat service start, and clears started services so
 * each login's own service start can be checked. Each test opens the dialog with showLoginDialog
 * and taps a way in, found by visible text or by ImageView position. It then checks
 * TordeRioPreferences, toasts, started intents, dialogs or the welcome window. The helpers walk
 * view hierarchies because widgets are found by text and layout order rather than by id.
 */
package com.torderio.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torderio.android.Harness;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.utility.TordeRioPreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The login dialog a game shows (LoginWithTordeRioFragment on the game's activity), used as a
 * player would, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Only its baseUrl is used, by the Twitter test to check the page address it was sent to.
	 */
	private standin.Server server;
	private FragmentActivity game;
	/**
	 * Initialized after the SDK, and read after every login for the session fields.
	 */
	private TordeRioPreferences pref;

	@Before
	public void setUp() throws Exception {
		// Runs before the server, activity and SDK are set up, so every test starts from the state
		// Harness.reset gives.
		Harness.reset();
		server = Harness.server();
		game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Auto-rotate starts at 0 so that assertGivenUp can tell whether the Google path put it
		// back after changing it.
		Settings.System.putInt(game.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		TordeRioSDK.getInstance().initialize(game, new String[] { "CHAT" });
		final DaoManager daoManager = DaoManager.getInstance(game);
		final Application app = RuntimeEnvironment.getApplication();
		// peekNextStartedService only looks and does not consume, so the service start is still
		// queued when the next line clears it.
		Harness.waitFor("the SDK's texts and its start of the chat service", () -> !daoManager
				.getStringByKey("welcome", "en").isEmpty() && shadowOf(app).peekNextStartedService() != null);
		// Without this, getNextStartedService in assertSignedIn would return the service started
		// here by initialization instead of the one the login starts.
		shadowOf(app).clearStartedServices();
		pref = TordeRioPreferences.getInstance().init(game);
	}

	@Test
	public void dialogOffersEveryWayInAndForgotOpensTheWebPage() {
		LoginWithTordeRioFragment login = showLoginDialog();
		View root = login.getView();
		// Exact-text matches; the text doubles as the assertion message, so a failure names the
		// missing label.
		for (String text : new String[] { "Log in with TordeRio", "Quick login", "Sign up", "Forgot password?" }) {
			assertNotNull(text, withText(root, text));
		}
		// In layout order these are the three social buttons; the other tests tap index 0, 1 and 2
		// for the three providers.
		assertEquals(3, views(root, ImageView.class).size());

		withText(root, "Forgot password?").performClick();
		// getNextStartedActivity consumes the intent, so it must be the first activity started
		// since the dialog opened.
		Intent web = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://accounts.example/forgot_password", web.getDataString());
	}

	@Test
	public void passwordLoginStoresTheSessionAndClosesTheLoginScreens() throws Exception {
		LoginWithTordeRioFragment login = showLoginDialog();
		withText(login.getView(), "Log in with TordeRio").performClick();
		LoginActivity page = Harness.startedActivity(game, LoginActivity.class);
		View form = page.findViewById(android.R.id.content);
		// Layout order decides the field roles: index 0 takes the username and index 1 the
		// password.
		List<EditText> fields = views(form, EditText.class);
		fields.get(0).setText("alice");
		fields.get(1).setText("alice123");
		withText(form, "Log in").performClick();

		assertSignedIn("Alice Nguyen");
		assertEquals("1001", pref.getUserId());
		// The password page finishes itself on success, while assertSignedIn's assertClosed covers
		// the dialog.
		assertTrue(page.isFinishing());
	}

	@Test
	public void passwordLoginRefusesAnEmptyFieldAndShowsTheServersErrorForAWrongPassword() throws Exception {
		withText(showLoginDialog().getView(), "Log in with TordeRio").performClick();
		LoginActivity page = Harness.startedActivity(game, LoginActivity.class);
		View form = page.findViewById(android.R.id.content);
		List<EditText> fields = views(form, EditText.class);
		fields.get(0).setText("alice");
		withText(form, "Log in").performClick();
		// Checked at once without waiting, so the empty-password check has already run when
		// performClick returns.
		assertEquals("Please enter your password", lastToast());

		fields.get(1).setText("bob123");
		withText(form, "Log in").performClick();
		// The server's answer arrives asynchronously, so the toast is polled rather than read
		// once.
		Harness.waitFor("the server's error", () -> "Wrong username or password".equals(lastToast()));
		assertFalse(pref.isLogin());
		// A failed login leaves the page open for another try.
		assertFalse(page.isFinishing());
	}

	@Test
	public void quickLoginIsStoredAsAQuickLogin() throws Exception {
		LoginWithTordeRioFragment login = showLoginDialog();
		withText(login.getView(), "Quick login").performClick();

		// Not assertSignedIn, because that helper requires a non-quick session, a chat service
		// start and a welcome banner.
		Harness.waitFor("the quick login", () -> pref.isLogin());
		assertTrue(pref.isQuick());
		assertEquals("2001", pref.getUserId());
		assertFalse(pref.getAccessToken().isEmpty());
		assertClosed();
	}

	@Test
	public void facebookLoginSendsTheSessionToken() throws Exception {
		views(showLoginDialog().getView(), ImageView.class).get(0).performClick();

		assertSignedIn("Facebook user 2001");
	}

	@Test
	public void googleLoginUsesTheChosenAccountsToken() throws Exception {
		// The token is stored for the exact scope string the login asks for, so the request gets
		// it back without an access prompt.
		AccountManager accountManager = AccountManager.get(game);
		Account account = new Account("player@gmail.com", "com.google");
		shadowOf(accountManager).addAccount(account);
		accountManager.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.email"
				+ " https://www.googleapis.com/auth/userinfo.profile", "google-token-1");
		views(showLoginDialog().getView(), ImageView.class).get(1).performClick();

		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser lists the added account as row 0; OK without tapping a row takes that row.
		assertEquals("player@gmail.com", chooser.getListView().getAdapter().getItem(0));
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertSignedIn("Google user 2001");
	}

	/**
	 * Google from the dialog, auto-rotate off: OK with no account, an account nothing can
	 * authenticate and a refused access request each take the spinner down and put auto-rotate
	 * back; once access is granted the token is asked for again and signs the player in.
	 */
	@Test
	public void googleLoginGivesUpCleanlyAndAsksAgainOnceAccessIsGranted() throws Exception {
		View root = showLoginDialog().getView();
		// No account is registered yet, so this OK is made with an empty chooser.
		pickGoogleAccount(root, -1);
		AccountManager accountManager = AccountManager.get(game);
		Account account = new Account("player@gmail.com", "com.google");
		shadowOf(accountManager).addAccount(account);
		// An account exists but no authenticator is registered for its type, so the request fails
		// and the flow gives up.
		pickGoogleAccount(root, -1);
		assertGivenUp();
		shadowOf(accountManager).addAuthenticator("com.google");
		// With an authenticator but no stored token, the request starts an access activity, which
		// the next line answers with a refusal.
		pickGoogleAccount(root, -1);
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertGivenUp();
		pickGoogleAccount(root, -1);
		// The token is stored before the granted result arrives, so the repeated request finds it
		// and the sign-in completes.
		accountManager.setAuthToken(account, GOOGLE_SCOPES, "google-token-1");
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertSignedIn("Google user 2001");
	}

	/**
	 * Google from the password page: OK with no account does nothing, an account nothing can
	 * authenticate gives up cleanly, and the chooser opened again starts from its first account.
	 */
	@Test
	public void googleOnThePasswordPageGivesUpCleanlyAndStartsAgainFromTheFirstAccount() throws Exception {
		withText(showLoginDialog().getView(), "Log in with TordeRio").performClick();
		LoginActivity page = Harness.startedActivity(game, LoginActivity.class);
		View form = page.findViewById(android.R.id.content);
		pickGoogleAccount(form, -1);
		AccountManager accountManager = AccountManager.get(page);
		Account account = new Account("player@gmail.com", "com.google");
		shadowOf(accountManager).addAccount(account);
		// Only the first account gets a token, so picking row 1 below fails, and the later default
		// pick of row 0 succeeds.
		shadowOf(accountManager).addAccount(new Account("other@gmail.com", "com.google"));
		accountManager.setAuthToken(account, GOOGLE_SCOPES, "google-token-1");
		pickGoogleAccount(form, 1);
		assertGivenUp();
		// Row -1 taps no row, so this pass only signs in if the reopened chooser starts again from
		// row 0 and not from the row 1 picked before.
		pickGoogleAccount(form, -1);
		assertSignedIn("Google user 2001");
	}

	@Test
	public void twitterLoginFollowsTheAuthenticationPage() throws Exception {
		views(showLoginDialog().getView(), ImageView.class).get(2).performClick();
		// The page opens in a dialog after a server round trip, so webView() is polled until that
		// dialog shows one.
		Harness.waitFor("the Twitter page", () -> webView() != null);
		WebView page = webView();
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.baseUrl() + "oauth/authenticate?oauth_token="));

		// the browser's part: the authentication page sends it on to the callback
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The shadow WebView only records loaded URLs, so the test does the browser's request
		// itself and reads the redirect instead of following it.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String callback = connection.getHeaderField("Location");
		connection.disconnect();
		// The callback is handed to the WebViewClient the way a real WebView would report the
		// navigation, and this completes the login.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback);

		assertSignedIn("tw_player");
	}

	@Test
	public void registerSignsTheNewUserIn() throws Exception {
		UserRegisterFragment register = showRegister();
		// In layout order the fields are username, password, email and full name.
		List<EditText> fields = views(register.getView(), EditText.class);
		fields.get(0).setText("dave");
		fields.get(1).setText("dave123");
		fields.get(2).setText("dave@example.com");
		fields.get(3).setText("Dave Pham");
		withText(register.getView(), "Sign up").performClick();

		assertSignedIn("Dave Pham");
		assertEquals("2001", pref.getUserId());
		// A successful sign-up also removes the registration fragment.
		assertNull(game.getSupportFragmentManager().findFragmentByTag("REGISTER_1"));
	}

	@Test
	public void registerRefusesAnEmptyFieldAndShowsTheServersMessageForATakenName() throws Exception {
		UserRegisterFragment register = showRegister();
		List<EditText> fields = views(register.getView(), EditText.class);
		fields.get(0).setText("alice");
		fields.get(1).setText("secret1");
		fields.get(2).setText("alice@example.com");
		withText(register.getView(), "Sign up").performClick();
		// The full-name field is left empty, and the toast is already there without waiting.
		assertEquals("Please enter your full name", lastToast());

		fields.get(3).setText("Alice Again");
		withText(register.getView(), "Sign up").performClick();
		// The name is taken on the server, and its message comes back asynchronously as a toast.
		Harness.waitFor("the server's message", () -> "The username alice is already taken".equals(lastToast()));
		assertFalse(pref.isLogin());
	}

	// ------------------------------------------------------------------

	private static final String GOOGLE_SCOPES = "oauth2:https://www.googleapis.com/auth/userinfo.email"
			+ " https://www.googleapis.com/auth/userinfo.profile";

	/** Taps the Google button, then the chooser's row (unless -1) and OK. */
	private void pickGoogleAccount(View root, int row) {
		// The Google button is second to last on both screens: on the dialog's three images that
		// is index 1.
		List<ImageView> images = views(root, ImageView.class);
		images.get(images.size() - 2).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		if (row >= 0) {
			// A row of -1 skips this, so OK takes the chooser's current row.
			shadowOf(chooser).clickOnItem(row);
		}
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the callbacks queued by OK run before the caller checks the spinner or the next
		// intent.
		Harness.idle();
	}

	/** The spinner is down and the device's auto-rotate setting is back off. */
	private void assertGivenUp() {
		// Assumes the latest dialog is the progress spinner the Google flow showed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, Settings.System.getInt(game.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
	}

	private LoginWithTordeRioFragment showLoginDialog() {
		LoginWithTordeRioFragment login = LoginWithTordeRioFragment.newInstance();
		// show commits asynchronously, and the idle below makes getView() non-null before the view
		// is returned.
		login.show(game.getSupportFragmentManager(), "LOGIN");
		Harness.idle();
		return login;
	}

	private UserRegisterFragment showRegister() {
		withText(showLoginDialog().getView(), "Sign up").performClick();
		Harness.idle();
		// Sign up replaces the login dialog with the registration fragment rather than stacking
		// it.
		assertNull(game.getSupportFragmentManager().findFragmentByTag("LOGIN"));
		return (UserRegisterFragment) game.getSupportFragmentManager().findFragmentByTag("REGISTER_1");
	}

	/** Signed in (not quick), chat service started, welcome banner shown, login screens closed. */
	private void assertSignedIn(String fullname) throws Exception {
		// Login completes on a background response, so the session is polled before the rest is
		// checked.
		Harness.waitFor("the login", () -> pref.isLogin());
		assertFalse(pref.isQuick());
		assertEquals(fullname, pref.getDisplayName());
		assertFalse(pref.getAccessToken().isEmpty());
		// setUp cleared the initialization's start, so this is the service the login started.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ChatService.class.getName(), service.getComponent().getClassName());
		// The banner is its own window, outside the activity's view tree, so the window manager's
		// views are searched.
		assertTrue(welcomeShown("Welcome, " + fullname));
		assertClosed();
	}

	private void assertClosed() {
		// Runs pending work so the dialog's dismissal has committed before the tag lookup.
		Harness.idle();
		assertNull(game.getSupportFragmentManager().findFragmentByTag("LOGIN"));
	}

	private boolean welcomeShown(String text) {
		ShadowWindowManagerImpl windowManager = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windowManager.getViews()) {
			if (withText(view, text) != null) {
				return true;
			}
		}
		return false;
	}

	private static WebView webView() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returning null for a missing or dismissed dialog keeps waitFor polling instead of
		// failing.
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		List<WebView> found = views(dialog.getWindow().getDecorView(), WebView.class);
		return found.isEmpty() ? null : found.get(0);
	}

	private static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		// Reads the text through the toast's view, which this cast requires to be a TextView.
		return toast == null ? null : ((TextView) toast.getView()).getText().toString();
	}

	private static TextView withText(View root, String text) {
		for (TextView view : views(root, TextView.class)) {
			// String.valueOf also covers a null text; the first match in layout order wins and
			// comparison is exact and case-sensitive.
			if (text.equals(String.valueOf(view.getText()))) {
				return view;
			}
		}
		return null;
	}

	/** The views of a type under root, in layout order. */
	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The root is checked itself, so a root of the requested type is the first element.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		// A WebView is also a ViewGroup, but its children are not searched.
		if (root instanceof ViewGroup && !(root instanceof WebView)) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(views(group.getChildAt(i), type));
			}
		}
		return found;
	}
}
