package eu.seldevex.photoprints.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dropbox.core.android.AuthActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.databases.SocialMediaOperations;
import eu.seldevex.photoprints.dialogs.OAuthDialog;
import eu.seldevex.photoprints.models.Authentication;
import eu.seldevex.photoprints.preferences.SharedPreferences;
import eu.seldevex.photoprints.services.internet.CheckInternetService;

import static eu.seldevex.photoprints.JobSteps.launch;
import static eu.seldevex.photoprints.JobSteps.select;
import static eu.seldevex.photoprints.JobSteps.text;
import static eu.seldevex.photoprints.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The online accounts from the app menu, without their servers (none is reachable here): a stored
 * account's load takes the tab's error path, logout forgets the account, and login starts the
 * SDK's or the OAuth dialog's flow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnlineAccountsJobTest.ShadowCheckInternetService.class)
public class OnlineAccountsJobTest {

    /**
     * The check pings with /system/bin/ping, which only a device has: here it answers as a device
     * on a network would, so that the logins go on to their flows.
     */
    @Implements(CheckInternetService.class)
    public static class ShadowCheckInternetService extends ShadowPausedAsyncTask<Boolean, Void, Boolean> {
        @Implementation
        protected Boolean doInBackground(Boolean... params) {
            return true;
        }
    }

    @After
    public void tearDown() {
        // The SDKs keep their state in statics, which outlive the test's application.
        if (AccessToken.getCurrentAccessToken() != null)
            AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void facebook() throws Exception {
        ShareActivity activity = launch().get();
        AccessToken.setCurrentAccessToken(new AccessToken("token", activity.getString(R.string.facebook_app_id), "1",
                null, null, null, null, null, null));
        View tab = openTab(activity, R.id.nav_facebook, FacebookFragment.TAG);

        // The Graph API does not answer: the profile request fails
        waitFor("the error", () -> tab.findViewById(R.id.lbl_error).getVisibility() == View.VISIBLE);
        assertConnectionErrorShown(activity);

        tab.findViewById(R.id.container_logout).performClick();
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_login).getVisibility());

        tab.findViewById(R.id.btn_login).performClick();
        waitFor("the login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(FacebookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void instagram() throws Exception {
        ShareActivity activity = launch().get();
        Authentication account = new Authentication();
        account.setAccessToken("token");
        account.setUserName("user");
        SocialMediaOperations operations = new SocialMediaOperations(activity);
        operations.open();
        operations.insertInstagramAccount(account);
        operations.close();
        View tab = openTab(activity, R.id.nav_instagram, InstagramFragment.TAG);

        waitFor("the network error", () -> tab.findViewById(R.id.lbl_network_error).getVisibility() == View.VISIBLE);
        assertConnectionErrorShown(activity);

        tab.findViewById(R.id.container_logout).performClick();
        operations.open();
        assertNull(operations.getInstagramAccount());
        operations.close();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_login).getVisibility());

        tab.findViewById(R.id.btn_login).performClick();
        waitFor("the OAuth dialog", () -> ShadowDialog.getLatestDialog() instanceof OAuthDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = findWebView(dialog.getWindow().getDecorView());
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://api.instagram.com/oauth/authorize/"));

        // Instagram's redirect with the code ends the dialog; exchanging the code needs its server
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://redirect.example/en-us/?code=abc"));
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, tab.findViewById(R.id.btn_login).getVisibility());
        waitFor("the network error", () -> tab.findViewById(R.id.lbl_network_error).getVisibility() == View.VISIBLE);
    }

    @Test
    public void flickr() throws Exception {
        ShareActivity activity = launch().get();
        Authentication account = new Authentication();
        account.setUserId("1");
        account.setOauthToken("token");
        account.setTokenSecret("secret");
        SocialMediaOperations operations = new SocialMediaOperations(activity);
        operations.open();
        operations.insertFlickrAccount(account);
        operations.close();
        View tab = openTab(activity, R.id.nav_flickr, FlickrFragment.TAG);

        waitFor("the network error", () -> tab.findViewById(R.id.lbl_network_error).getVisibility() == View.VISIBLE);
        assertConnectionErrorShown(activity);
        ShadowDialog.getLatestDialog().dismiss();

        tab.findViewById(R.id.container_logout).performClick();
        operations.open();
        assertNull(operations.getFlickrAccount());
        operations.close();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_login).getVisibility());

        // The request token comes from flickr.com: without it no OAuth dialog opens
        tab.findViewById(R.id.btn_login).performClick();
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog().isShowing());
        assertConnectionErrorShown(activity);
        assertEquals(activity.getString(R.string.lbl_network_connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dropbox() throws Exception {
        ShareActivity activity = launch().get();
        Authentication account = new Authentication();
        account.setAccessToken("token");
        SocialMediaOperations operations = new SocialMediaOperations(activity);
        operations.open();
        operations.insertDropboxAccount(account);
        operations.close();
        View tab = openTab(activity, R.id.nav_dropbox, DropboxFragment.TAG);

        waitFor("the network error", () -> tab.findViewById(R.id.lbl_network_error).getVisibility() == View.VISIBLE);
        assertConnectionErrorShown(activity);

        tab.findViewById(R.id.container_logout).performClick();
        operations.open();
        assertNull(operations.getDropboxAccount());
        operations.close();
        assertFalse(activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean(SharedPreferences.DROPBOX_LOGIN, true));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_login).getVisibility());

        tab.findViewById(R.id.btn_login).performClick();
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pinterestTabShows() {
        ShareActivity activity = launch().get();
        View tab = openTab(activity, R.id.nav_pinterest, PinterestFragment.TAG);

        assertEquals(activity.getString(R.string.nav_pinterest), activity.getTitle().toString());
        assertEquals(View.VISIBLE, tab.getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.lbl_no_photos).getVisibility());
        assertFalse(hasVisibleControl(tab));
    }

    private static boolean hasVisibleControl(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view.isClickable())
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasVisibleControl(((ViewGroup) view).getChildAt(i)))
                    return true;
        return false;
    }

    private static View openTab(ShareActivity activity, int menuId, String tag) {
        select(activity, menuId);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void assertConnectionErrorShown(ShareActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.share_connection_error_message), text(dialog, android.R.id.message));
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView webView = findWebView(((ViewGroup) view).getChildAt(i));
                if (webView != null)
                    return webView;
            }
        return null;
    }
}
