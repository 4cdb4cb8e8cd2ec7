/*
 * Runs a Cordova plugin that shows one extra Android WebView inside the parent of the Cordova
 * view, loads URLs into it, and streams its events back to JavaScript. execute dispatches on the
 * action name; show, load and hide create, reuse or remove the overlay on the UI thread. The
 * subscribe actions store callback contexts that later events (navigation decisions, finished
 * pages, messages the page posts through xooCordovaAppHandler, pauses) answer with kept-open
 * results. Each navigation inside the overlay is checked against regex preferences; refused URLs
 * are handed to another app. A subscriber must register before the events it wants occur.
 */
package at.xoo.cordova;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XooAppPlugin extends CordovaPlugin
{
	private static final String LOG_TAG = "XooAppPlugin";

	// Subscribe Callback
	private static CallbackContext subscribeUrlCallbackContext = null;
	/**
	 * Static, so all plugin instances share them; each holds at most one subscriber, and a later
	 * subscribe call replaces the earlier one.
	 */
	private static CallbackContext subscribeDebugCallbackContext = null;
	private static CallbackContext subscribePauseCallbackContext = null;
	private static CallbackContext subscribeExitCallbackContext = null;
	private static CallbackContext subscribeUrlLoadedCallbackContext = null;
	private static CallbackContext subscribeMessageCallbackContext = null;

	private CordovaWebView mainWebView = null;
	private Activity mainActivity = null;

	/**
	 * The single overlay; null while none is shown. show replaces it, and hide removes it and
	 * resets it to null.
	 */
	private WebView appWebView = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);
		mainWebView = webView;
		mainActivity = cordova.getActivity();
	}


	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException
	{
		// show with no arguments fails this test and falls through to the unknown-action branch,
		// so execute returns false.
		if (action.equals("show") && args.length()>0)
		{

			final String url = args.getString(0);
			Boolean multiWebView = false;

			// The second argument is optional: getBoolean throws when it is absent, the exception
			// is swallowed and the value stays false.
			try {
				 multiWebView = args.getBoolean(1);
			}catch(Exception e) {}

			if (!"".equals(url))
			{
				System.out.println(mainWebView.getView());

				// View changes must run on the UI thread; this runnable runs later, so success
				// below is sent before the overlay exists.
				cordova.getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Removes any earlier overlay from its parent so repeated show calls leave
						// only one on screen.
						if (appWebView != null)
							((ViewGroup) appWebView.getParent()).removeView(appWebView);

						appWebView = new WebView(cordova.getContext());

						WebSettings webSettings = appWebView.getSettings();
						webSettings.setJavaScriptEnabled(true);

						appWebView.setWebViewClient(new WebViewClient() {

							@Override
							public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

								System.out.println(request.getUrl().toString());
								// Returning false lets this WebView load the URL itself; returning
								// true cancels the in-page load after the URL goes out as an
								// ACTION_VIEW intent. If no app can handle it, the stack trace is
								// printed and the navigation is still cancelled.
								if(shouldNavigateToUrl(request.getUrl().toString())) {
									return false;
								} else {
									Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
									try {
										mainActivity.startActivity(i);
									} catch (ActivityNotFoundException e) {
										e.printStackTrace();
									}
									return true;
								}
							}

							@Override
							public void onPageFinished(WebView view, String url) {
								super.onPageFinished(view, url);

								callUrlLoadedCallback(url);

							}
						});

						// Back steps through the overlay's history while it can; otherwise false
						// lets the key event go on to other handlers.
						appWebView.setOnKeyListener(new View.OnKeyListener() {
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								if (event.getAction() == KeyEvent.ACTION_DOWN) {
									WebView wb = (WebView) v;
									if (keyCode == KeyEvent.KEYCODE_BACK && wb.canGoBack()) {
										wb.goBack();
										return true;
									}
								}
								return false;
							}
						});


						// Exposes postMessage to page scripts as window.xooCordovaAppHandler; the
						// string is passed unchanged to the message subscriber.
						appWebView.addJavascriptInterface(new Object()
						{
							@JavascriptInterface
							public boolean postMessage(String message)
							{
								callMessageCallback(message);

								return true;
							}

						}, "xooCordovaAppHandler");

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

						appWebView.setLayoutParams(params);
						// Index 0 puts the overlay first among that parent's children, so it is
						// drawn beneath children added after it.
						ViewGroup window = (ViewGroup) getMainView().getParent();

						appWebView.loadUrl(url);
						window.addView(appWebView, 0);

					}
				});

				// The caller receives {"responseCode":"ok"}.
				JSONObject res = null;
				try
				{
					res = new JSONObject();
					res.put("responseCode", "ok");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}


				callbackContext.success(res);
			}
			else
				callbackContext.error("Empty Parameter url");
		}
		else if (action.equals("hide"))
		{
			LOG.d(LOG_TAG, "Hide Web View");
			// When no overlay exists nothing is removed, but success is still reported.
			cordova.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (appWebView != null)
					{
						((ViewGroup) appWebView.getParent()).removeView(appWebView);
						appWebView = null;
					}
				}
			});
			JSONObject res = null;
			try
			{
				res = new JSONObject();
				res.put("responseCode", "ok");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			callbackContext.success(res);
		}
		else if (action.equals("load")) {
			LOG.d(LOG_TAG, "Web View Load Url");

			// With no overlay, load behaves as show, with the same arguments and callback. With
			// one, it only loads the URL, without the empty-URL check.
			if(appWebView == null) {
				execute("show", args, callbackContext);
			} else {
				final String url = args.getString(0);
				cordova.getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						appWebView.loadUrl(url);
					}
				});
				callbackContext.success(new JSONObject().put("responseCode", "ok"));
			}

		}
		else if (action.equals("subscribeDebugCallback") )
		{
			LOG.d(LOG_TAG, "Subscribing Cordova subscribeDebugCallback");
			// The subscribe actions send no result now; the stored context is answered later with
			// setKeepCallback(true) so it can receive many results.
			this.subscribeDebugCallbackContext = callbackContext;
		}
		else if (action.equals("subscribePauseCallback") )
		{
			LOG.d(LOG_TAG, "Subscribing Cordova PauseCallbackContext");
			this.subscribePauseCallbackContext = callbackContext;
		}
		else if (action.equals("subscribeUrlCallback") )
		{
			LOG.d(LOG_TAG, "Subscribing Cordova subscribeUrlCallback");
			this.subscribeUrlCallbackContext = callbackContext;
		}
		else if (action.equals("subscribeExitCallback") )
		{
			LOG.d(LOG_TAG, "Subscribing Cordova ExitCallbackContext");
			this.subscribeExitCallbackContext = callbackContext;
		}
		else if (action.equals("subscribeUrlLoadedCallback") )
		{
			LOG.d(LOG_TAG, "Subscribing Cordova subscribeUrlLoadedCallback");
			this.subscribeUrlLoadedCallbackContext = callbackContext;
		}
		else if (action.equals("subscribeMessageCallback") )
		{
			LOG.d(LOG_TAG, "Subscribing Cordova subscribeMessageCallback");
			this.subscribeMessageCallbackContext = callbackContext;
		}
		else if(action.equals("openNative")) {


			String url = args.getString(0);

			LOG.d(LOG_TAG, "openNative: " + url);

			// Opens the URL in whichever app handles ACTION_VIEW for it; no result is sent to the
			// callback.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mainActivity.startActivity(i);

		}
		else if(action.equals("sendMessage")) {


			// Both arguments are required; getString throws JSONException when one is missing.
			String type = args.getString(0);
			String data = args.getString(1);
			sendMessage(type, data);
		}
		else if (action.equals("exitApp")) {


			LOG.d(LOG_TAG, "Exiting app?");

			// The exit subscriber is answered once and cleared before the activity finishes.
			if( this.subscribeExitCallbackContext != null ) {
				this.subscribeExitCallbackContext.success();
				this.subscribeExitCallbackContext = null;
			}

			cordova.getActivity().finish();
		}
		else
		{
			LOG.d(LOG_TAG, "Unknown action" + action);
			return false;

		}

		return true;
	}


	@Override
	public void onPause(boolean multitasking)
	{
		// Each pause sends an OK result with no payload and keeps the callback open for the next
		// pause.
		if( this.subscribePauseCallbackContext != null )
		{
			LOG.d(LOG_TAG, "Calling subscribePauseCallbackContext success");

			PluginResult res = new PluginResult(PluginResult.Status.OK);
			res.setKeepCallback(true);
			this.subscribePauseCallbackContext.sendPluginResult(res);
		}
	}

	/**
	 * Builds {"type":…,"data":…} and evaluates it in the overlay as a call to
	 * XooCordovaAppBridge.receiveMessage. For type "a" and data "b" the script is
	 * XooCordovaAppBridge.receiveMessage({"type":"a","data":"b"});. The message is dropped when no
	 * overlay exists, and the script's return value is only logged.
	 */
	private void sendMessage(String type, String data)
	{
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (appWebView == null)
					return;

				JSONObject msg = new JSONObject();

				try {
					msg.put("type", type);
					msg.put("data", data);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String msgScript = "XooCordovaAppBridge.receiveMessage(" + msg + ");";

				appWebView.evaluateJavascript(msgScript, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						Log.d("LogName", value);
					}
				});

			}

		});


	}

	/**
	 * The test looks at the types, not the instance: if CordovaWebView is a View subtype the
	 * Cordova view is used, otherwise the activity's content frame.
	 */
	private View getMainView()
	{
		View appView = null;
		if (View.class.isAssignableFrom(CordovaWebView.class))
			appView = (View) mainWebView;
		else
			appView = mainActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		return appView;
	}

	/**
	 * Calls subscribeUrlCallback with the result provided as argument
	 */
	public void callUrlCallback(String url, boolean didNavigate)
	{
		// The result is a JSON string; a refused URL u gives {"url":"u","didNavigate":false}.
		if( this.subscribeUrlCallbackContext != null )
		{
			LOG.d(LOG_TAG, "Calling subscribeCallbackContext success");

			JSONObject data = new JSONObject();
			try {
				data.put("url", url);
				data.put("didNavigate", didNavigate);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			PluginResult res = new PluginResult(PluginResult.Status.OK, data.toString());
			res.setKeepCallback(true);
			this.subscribeUrlCallbackContext.sendPluginResult(res);
		}
	}


	/**
	 * Sends the message provided as argument to subscribeMessageCallbackContext
	 */
	public void callMessageCallback(String message)
	{
		// The message string is forwarded as is, without JSON wrapping.
		if( this.subscribeMessageCallbackContext != null )
		{
			LOG.d(LOG_TAG, "Calling callMessageCallback:" + message );

			PluginResult res = new PluginResult(PluginResult.Status.OK, message);
			res.setKeepCallback(true);
			this.subscribeMessageCallbackContext.sendPluginResult(res);
		}
	}

	/**
	 * Calls subscribeUrlLoadedCallbackContext with the result provided as argument
	 */
	public void callUrlLoadedCallback(String url)
	{
		// Called from onPageFinished; the result is a JSON string such as {"url":"u"}.
		if( this.subscribeUrlLoadedCallbackContext != null )
		{
			LOG.d(LOG_TAG, "Calling subscribeUrlLoadedCallbackContext success");

			JSONObject data = new JSONObject();
			try {
				data.put("url", url);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			PluginResult res = new PluginResult(PluginResult.Status.OK, data.toString());
			res.setKeepCallback(true);
			this.subscribeUrlLoadedCallbackContext.sendPluginResult(res);
		}
	}



	/**
	 * Every decision, allowed or refused, is reported to the URL subscriber before the WebView
	 * acts on it.
	 */
	public Boolean shouldNavigateToUrl(final String url)
	{
		LOG.d(LOG_TAG, "OverrideUrl#shouldAllowNavigation: " +  url);

		boolean ret = allowRequestUrl(url, this.preferences.getAll());

		LOG.d(LOG_TAG, ret ? "PASS" : "FAIL");

		callUrlCallback(url, ret);

		return ret;
	}

	/**
	 * Reads preference values whose keys start with allowrequesturl or disallowrequesturl; the
	 * prefix test is case-sensitive. A refusing match wins over any allowing match, and a URL that
	 * matches nothing is refused. For example, with allowrequesturl1="shop" and
	 * disallowrequesturl1="logout", a URL containing both words is refused, and with no allow
	 * entries every URL is refused.
	 */
	private Boolean allowRequestUrl(String url, Map<String, String> configProps)
	{
		ArrayList<String> whitelist = new ArrayList<String>();
		ArrayList<String> blacklist = new ArrayList<String>();

		for (String key : configProps.keySet())
		{
			if (key.startsWith("allowrequesturl"))
			{
				whitelist.add(configProps.get(key));
			}

			if (key.startsWith("disallowrequesturl"))
			{
				blacklist.add(configProps.get(key));
			}
		}

		// Only the URL is lower-cased; the patterns are used as written.
		String url_lowerCase = url.toLowerCase();

		for (String blacklist_url: blacklist)
		{

			if( hasMatch(url_lowerCase, blacklist_url) )
			{
				return false;
			}
		}

		for(String whitelist_url: whitelist)
		{
			// Check for match hit
			if( hasMatch(url_lowerCase, whitelist_url) )
			{
				return true;
			}
		}

		return false;

	}

	/**
	 * find() succeeds on a match anywhere in the URL, so "shop" matches any URL containing it; a ^
	 * anchor is needed for a prefix test. The pattern is compiled on every call, and an invalid
	 * one throws PatternSyntaxException.
	 */
	private boolean hasMatch(String url, String pattern)
	{

		Pattern p = Pattern.compile(pattern);

		url = url.toLowerCase();

		Matcher m = p.matcher(url);

		return m.find();
	}
}
