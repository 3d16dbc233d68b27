/*
 * Runs a web login inside a dialog: a WebView opens the given URL with cookies cleared, and its
 * client watches each navigation. A callback URL with a query string hands that query text to the
 * listener's onComplete and closes the dialog, and a page error goes to onError before the dialog
 * closes. Some help, sign-up and policy pages open in the external browser instead, and a cancel
 * URL just closes the dialog. The WebView stays hidden until a page finishes loading.
 */
package eu.seldevex.photoprints.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * OAuth dialog
 */

public class OAuthDialog extends Dialog {
    /**Log cat*/
    public static final String TAG = OAuthDialog.class.getSimpleName();

    /**
     * Fills the dialog in both directions; shared by addContentView and the WebView's own layout
     * params.
     */
    static final FrameLayout.LayoutParams PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    private WebView mWebView;
    /**
     * Login page to open; set by the constructor and loaded in setUpWebView.
     */
    private String mUrl;

    /**
     * Listener for the result of the OAuth flow
     */
    public interface OAuthDialogListener {
        /**
         * Receives the text after the first '?' of the callback URL, for example
         * "oauth_token=a&oauth_verifier=b".
         */
        void onComplete(String response);

        /**
         * Receives the WebView's error description for the failed page.
         */
        void onError(String error);
    }

    private OAuthDialogListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setUpWebView requests the no-title feature, which Android requires before any content is
        // added, so it runs before addContentView.
        setUpWebView();
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // Drops all stored cookies so no earlier session is reused by the login pages.
        cookieManager.removeAllCookie();
        addContentView(mWebView, PARAMS);

    }

    /**
     * Only stores the URL and listener; the WebView is built and loaded in onCreate.
     */
    public OAuthDialog(@NonNull Context context, String url, OAuthDialogListener listener) {
        super(context);

        this.mUrl = url;
        this.mListener = listener;
    }

    /**
     * Strips the query and fragment, which may carry tokens, from a url before logging it
     */
    private static String withoutQuery(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }

    /**
     * Set up the webview
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mWebView = new WebView(getContext());
        // Kept hidden until onPageFinished shows it, so a blank view is not shown while the first
        // page loads.
        mWebView.setVisibility(View.GONE);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new OAuthWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);

        WebSettings webSettings = mWebView.getSettings();
        // Stops the WebView from keeping the passwords and form entries typed into the login
        // pages.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);

        Log.d(TAG, "URL :: " + withoutQuery(mUrl));

        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(PARAMS);
        mWebView.requestLayout();
    }

    /**
     * Class which manages the loading of the url
     */
    private class OAuthWebViewClient extends WebViewClient {
        //Handle the redirects of the login pages
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returning true keeps the WebView from loading the URL; false lets it load normally.
            boolean urlCondition = true;

            Log.d(TAG, "Redirecting URL " + withoutQuery(url));

            if (url.startsWith("http://redirect.example/en-us/") || url.startsWith("dnplogincallback://oauth.flickr")) {
                // Splits on every '?', so only the text between the first and second '?' reaches
                // the listener.
                String[] urls = url.split("\\?");

                if (urls.length <= 1) {
                    // A callback without a query is let through to the WebView and reports
                    // nothing.
                    urlCondition = false;
                } else {
                    mListener.onComplete(urls[1]);
                    dismiss();
                }
                //Open external Flickr/Tumblr/Instagram/Yahoo pages in the browser
            } else if (url.contains("https://www.instagram.com/accounts/password/reset/") || url.contains("https://login.yahoo.com/forgot?") || url.contains("https://login.yahoo.com/account/create?") || url.contains("https://login.yahoo.com/account/challenge/phone-obfuscation?")
                    || url.equals("https://www.tumblr.com/") || url.contains("https://www.tumblr.com/register") || url.equals("https://www.tumblr.com/policy/en/privacy") || url.equals("https://www.tumblr.com/forgot_password") || url.equals("https://www.tumblr.com/docs/applications")
                    || url.equals("https://www.flickr.com/services/auth/list.gne") || url.equals("https://www.flickr.com/services") || url.contains("https://www.tumblr.com/jobs")
                    || url.contains("/post") || url.contains("https://www.tumblr.com/policy") || url.contains("https://www.tumblr.com/search")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Opens the page in another app, and the login page stays in the dialog.
                getContext().startActivity(intent);
            //LOGIN PROBLEMS WITH YAHOO
            } else if (url.contains("https://login.yahoo.com/account/challenge/challenge-selector?")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(intent);
                // The dialog closes and the listener is not called, so the caller gets neither
                // onComplete nor onError.
                dismiss();
                urlCondition = false;
            // CANCEL CLICKED
            } else if (url.contains("https://cancel.example/")){
                // Closes the dialog without telling the listener.
                dismiss();
            } else {
                urlCondition = false;
            }
            return urlCondition;
        }
        //Handle page errors
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            Log.d(TAG, "Page error: " + description);
            //Report the error to the listener
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Every received error ends the flow: the listener is told and the dialog closes.
            mListener.onError(description);
            dismiss();
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "Loading URL: " + withoutQuery(url));
            //CANCEL CLICKED
            if(url.contains("https://cancel.example/")){
                // A cancel URL that starts loading closes the dialog even when it did not pass
                // through shouldOverrideUrlLoading.
                dismiss();
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished URL: " + withoutQuery(url));
            //Show the web view
            mWebView.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }
    }
}
