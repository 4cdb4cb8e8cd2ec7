/*
 * Runs the real activity under Robolectric and drives XooAppPlugin through Cordova's native
 * bridge, then checks the replies, the in-app web view and any started intents. Before each test,
 * start() builds a fresh activity and opens the bridge by answering the page's gap_init prompt,
 * which yields the secret that every bridge call must carry. exec() returns whatever reply the
 * bridge hands back at once. heard() drains the replies still queued, such as subscriber events
 * raised later by web view callbacks or lifecycle changes. The test reaches the plugin's own web
 * view through the activity's view tree.
 */
package at.xoo.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import ixlelio.appwerkstatt.at.ixlelio.MainActivity;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app from MainActivity and calls the plugin over Cordova's bridge, as the page's cordova.exec does.
 * A reply reads as Cordova encodes it: "S01 show {...}" is OK for the callback show, "F09 show s..." an error.
 */
@RunWith(RobolectricTestRunner.class)
public class XooAppPluginTest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private SystemWebView page;
	private ExposedJsApi bridge;
	/**
	 * Bridge secret from the gap_init prompt; exec and retrieveJsMessages need it on every call.
	 */
	private int secret;

	@Before
	public void start() throws Exception
	{
		// setup() runs create, start and resume, so onCreate has already loaded the launch page.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		page = (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		JsPromptResult init = new JsPromptResult(result -> {});
		// Answers the prompt that Cordova's page script sends to start the bridge; the prompt
		// result carries the secret as a decimal string.
		shadowOf(page).getWebChromeClient().onJsPrompt(page, shadowOf(page).getLastLoadedUrl(), "", "gap_init:0", init);
		secret = Integer.parseInt(init.getStringResult());
		// Cordova's engine registers this interface as the page's native exec channel.
		bridge = (ExposedJsApi) shadowOf(page).getJavascriptInterface("_cordovaNative");
	}

	private String exec(String action, String args) throws Exception
	{
		// The action doubles as the callback id, so a reply names it, as in "S01 show".
		return bridge.exec(secret, "XooAppPlugin", action, action, args);
	}

	private String heard() throws Exception
	{
		// Queued replies not yet returned with an exec reply; null once the queue is empty, as the
		// exit test expects.
		return bridge.retrieveJsMessages(secret, false);
	}

	private WebView inAppWebView()
	{
		// The plugin's web view sits beside the Cordova content view, not inside it, so it is
		// looked up as the first child of content's parent; null when nothing is shown.
		View first = ((ViewGroup) activity.findViewById(android.R.id.content).getParent()).getChildAt(0);
		return first instanceof WebView ? (WebView) first : null;
	}

	private static WebResourceRequest request(String url)
	{
		// Every method on the proxy returns the parsed Uri, so it can stand only for getUrl.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> Uri.parse(url));
	}

	@Test
	public void startLoadsTheLaunchPageAndCreatesThePluginFromConfigXml()
	{
		assertEquals("https://localhost/index.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getCordovaWebView().getPluginManager().getPlugin("XooAppPlugin") instanceof XooAppPlugin);
	}

	@Test
	public void showOpensTheUrlInItsOwnWebViewAndRefusesAnEmptyUrl() throws Exception
	{
		assertTrue(exec("show", "[\"https://example.com/\", false]").contains("S01 show {\"responseCode\":\"ok\"}"));
		WebView inApp = inAppWebView();
		assertEquals("https://example.com/", shadowOf(inApp).getLastLoadedUrl());
		assertTrue(inApp.getSettings().getJavaScriptEnabled());
		// A second show replaces the web view, so the first one is detached.
		exec("show", "[\"https://example.com/b\"]");
		assertNull(inApp.getParent());

		// In Cordova's encoding, F09 is a non-kept ERROR result carrying the message string.
		assertTrue(exec("show", "[\"\"]").contains("F09 show sEmpty Parameter url"));
	}

	@Test
	public void loadShowsAWebViewFirstThenLoadsIntoItOnTheUiThread() throws Exception
	{
		assertTrue(exec("load", "[\"https://example.com/a\"]").contains("{\"responseCode\":\"ok\"}"));
		WebView inApp = inAppWebView();
		assertEquals("https://example.com/a", shadowOf(inApp).getLastLoadedUrl());

		// Called from a thread other than the main one, load answers at once, but the loadUrl
		// waits on the main looper until it idles.
		Thread jsThread = new Thread(() -> page.getCordovaWebView().getPluginManager()
				.exec("XooAppPlugin", "load", "load", "[\"https://example.com/b\"]"));
		jsThread.start();
		jsThread.join();
		assertTrue(heard().contains("S01 load {\"responseCode\":\"ok\"}"));
		assertEquals("https://example.com/a", shadowOf(inApp).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://example.com/b", shadowOf(inApp).getLastLoadedUrl());
	}

	@Test
	public void hideTakesTheWebViewOffTheScreenAndALaterLoadOpensANewOne() throws Exception
	{
		exec("show", "[\"https://example.com/a\"]");
		WebView first = inAppWebView();
		assertTrue(exec("hide", "[]").contains("S01 hide {\"responseCode\":\"ok\"}"));
		// After hide, neither the content parent nor the old view holds it, so the later load
		// builds a new web view.
		assertNull(inAppWebView());
		assertNull(first.getParent());

		exec("load", "[\"https://example.com/b\"]");
		assertEquals("https://example.com/b", shadowOf(inAppWebView()).getLastLoadedUrl());
	}

	@Test
	public void linksStayOrLeaveByThePreferencesAndTheUrlSubscriberHearsEach() throws Exception
	{
		exec("subscribeUrlCallback", "[]");
		exec("show", "[\"https://example.com/\"]");
		WebView inApp = inAppWebView();
		WebViewClient client = shadowOf(inApp).getWebViewClient();

		// An https link to the same site stays in the web view and starts no intent; the
		// upper-case .PDF link and the plain http link both leave through ACTION_VIEW.
		assertFalse(client.shouldOverrideUrlLoading(inApp, request("https://example.com/Page")));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(inApp, request("https://example.com/file.PDF")));
		Intent left = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, left.getAction());
		assertEquals(Uri.parse("https://example.com/file.PDF"), left.getData());
		assertTrue(client.shouldOverrideUrlLoading(inApp, request("http://example.com/")));
		assertEquals(Uri.parse("http://example.com/"), shadowOf(activity).getNextStartedActivity().getData());

		String heard = heard();
		// S11 means OK with the callback kept alive for more events; org.json writes slashes as \/
		// and marks didNavigate true only for the link that stayed.
		assertTrue(heard.contains("S11 subscribeUrlCallback s{\"url\":\"https:\\/\\/example.com\\/Page\",\"didNavigate\":true}"));
		assertTrue(heard.contains("s{\"url\":\"https:\\/\\/example.com\\/file.PDF\",\"didNavigate\":false}"));
		assertTrue(heard.contains("s{\"url\":\"http:\\/\\/example.com\\/\",\"didNavigate\":false}"));
	}

	@Test
	public void aFinishedPageReachesTheUrlLoadedSubscriber() throws Exception
	{
		exec("subscribeUrlLoadedCallback", "[]");
		exec("show", "[\"https://example.com/\"]");
		WebView inApp = inAppWebView();
		// Fires the finish callback directly, since Robolectric loads no page.
		shadowOf(inApp).getWebViewClient().onPageFinished(inApp, "https://example.com/");

		assertTrue(heard().contains("S11 subscribeUrlLoadedCallback s{\"url\":\"https:\\/\\/example.com\\/\"}"));
	}

	@Test
	public void postMessageFromThePageReachesTheMessageSubscriber() throws Exception
	{
		exec("subscribeMessageCallback", "[]");
		exec("show", "[\"https://example.com/\"]");
		// The name under which the plugin exposes its handler to the loaded page.
		Object handler = shadowOf(inAppWebView()).getJavascriptInterface("xooCordovaAppHandler");
		handler.getClass().getMethod("postMessage", String.class).invoke(handler, "hello app");

		assertTrue(heard().contains("S11 subscribeMessageCallback shello app"));
	}

	@Test
	public void sendMessageCallsTheBridgeInThePage() throws Exception
	{
		// With no web view shown yet, sendMessage gives no immediate reply.
		assertNull(exec("sendMessage", "[\"greeting\", \"too early\"]"));
		exec("show", "[\"https://example.com/\"]");
		exec("sendMessage", "[\"greeting\", \"hello page\"]");

		// Type and data are wrapped as JSON and passed to receiveMessage in the page.
		assertEquals("XooCordovaAppBridge.receiveMessage({\"type\":\"greeting\",\"data\":\"hello page\"});",
				shadowOf(inAppWebView()).getLastEvaluatedJavascript());
	}

	@Test
	public void theBackKeyGoesBackInTheWebViewOnlyWhenItCan() throws Exception
	{
		exec("show", "[\"https://example.com/a\"]");
		WebView inApp = inAppWebView();
		// Robolectric's WebView hands no key to its listener: call the listener as View.dispatchKeyEvent does
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(inApp, "mListenerInfo"), "mOnKeyListener");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// False lets the back key fall through when the web view has no history.
		assertFalse(keys.onKey(inApp, KeyEvent.KEYCODE_BACK, back));

		shadowOf(inApp).setCanGoBack(true);
		assertTrue(keys.onKey(inApp, KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(inApp).getGoBackInvocations());
	}

	@Test
	public void openNativeOpensTheUrlOutsideTheApp() throws Exception
	{
		exec("openNative", "[\"https://example.com/doc\"]");

		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("https://example.com/doc"), opened.getData());
	}

	@Test
	public void thePauseSubscriberHearsEachPause() throws Exception
	{
		exec("subscribePauseCallback", "[]");
		// Two pauses make two events, so splitting on the callback marker yields three pieces.
		controller.pause().resume().pause();

		assertEquals(3, heard().split("S11 subscribePauseCallback").length);
	}

	@Test
	public void exitAppTellsTheExitSubscriberOnceAndFinishes() throws Exception
	{
		exec("subscribeExitCallback", "[]");
		// The exit event comes back with the exitApp reply as S01, not kept, so the subscriber is
		// dropped after one call.
		String heard = exec("exitApp", "[]");

		assertTrue(heard.contains("S01 subscribeExitCallback"));
		assertTrue(activity.isFinishing());
		exec("exitApp", "[]");
		// A second exitApp leaves nothing queued, because the subscriber heard once already.
		assertNull(heard());
	}

	@Test
	public void anUnknownActionIsInvalid() throws Exception
	{
		// F07 is Cordova's INVALID_ACTION status for an action the plugin does not handle.
		assertTrue(exec("fly", "[]").contains("F07 fly sInvalid action"));
	}
}
