/*
 * Robolectric tests of the Facebook, Instagram, Flickr, Dropbox and Pinterest tabs of
 * ShareActivity. Accounts are put in place through SocialMediaOperations or the Facebook SDK's
 * current AccessToken, each tab is opened through the app menu, and the tests wait for its error
 * label and connection dialog before trying refresh, logout and login. The internet check is
 * shadowed for every test; in accountsAnswer only, the Graph API calls and the Flickr and
 * Instagram account tasks get fixed answers, and Graph callbacks wait in statics until
 * ShadowGraphRequest.answer runs them. Two tests pause the AsyncTask executor so answers arrive
 * after a recreate or a destroy.
 */
package eu.seldevex.photoprints.fragments;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dropbox.core.android.AuthActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.googlecode.flickrjandroid.people.User;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.databases.SocialMediaOperations;
import eu.seldevex.photoprints.dialogs.OAuthDialog;
import eu.seldevex.photoprints.models.Authentication;
import eu.seldevex.photoprints.preferences.SharedPreferences;
import eu.seldevex.photoprints.services.flickr.GetFlickrAccountService;
import eu.seldevex.photoprints.services.instagram.GetInstagramAccountService;
import eu.seldevex.photoprints.services.internet.CheckInternetService;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static eu.seldevex.photoprints.JobSteps.idle;
import static eu.seldevex.photoprints.JobSteps.launch;
import static eu.seldevex.photoprints.JobSteps.select;
import static eu.seldevex.photoprints.JobSteps.text;
import static eu.seldevex.photoprints.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
        /**
         * Returning true makes every internet check report a reachable network without running the
         * ping, while ShadowPausedAsyncTask keeps the rest of the task's flow.
         */
        @Implementation
        protected Boolean doInBackground(Boolean... params) {
            return true;
        }
    }

    /**
     * The Graph API with answers by path, which come back when the test lets them (answer).
     */
    @Implements(GraphRequest.class)
    public static class ShadowGraphRequest {
        /**
         * Answers keyed by the request's graph path, such as "me" or "/me/albums"; every path the
         * screen requests needs an entry before its request executes.
         */
        static final Map<String, String> answers = new HashMap<>();
        /**
         * Callbacks queued by executeAsync; nothing reaches the screen until the test calls
         * answer.
         */
        static final List<Runnable> pending = new ArrayList<>();
        @RealObject
        private GraphRequest request;

        @Implementation
        public GraphRequestAsyncTask executeAsync() throws ReflectiveOperationException, JSONException {
            // GraphResponse's constructor taking request, connection, raw body and JSON object is
            // not public, so it is fetched by reflection and made accessible; the connection is
            // null as no HTTP call is made.
            Constructor<GraphResponse> constructor = GraphResponse.class.getDeclaredConstructor(GraphRequest.class,
                    HttpURLConnection.class, String.class, JSONObject.class);
            constructor.setAccessible(true);
            String answer = answers.get(request.getGraphPath());
            // The same answer string serves as both the raw body and the parsed JSON object.
            GraphResponse response = constructor.newInstance(request, null, answer, new JSONObject(answer));
            pending.add(() -> request.getCallback().onCompleted(response));
            return null;
        }

        static void answer() {
            // Runs queued callbacks in arrival order, removing each before running it; a callback
            // that issues a new request adds to the queue and is answered in the same call, as
            // emptiness is checked each round, e.g. the "me" answer followed by "/me/albums".
            while (!pending.isEmpty())
                pending.remove(0).run();
        }
    }

    // Flickr's account request answers with the user
    @Implements(GetFlickrAccountService.class)
    public static class ShadowGetFlickrAccountService extends ShadowPausedAsyncTask<String, String, User> {
        /**
         * The Flickr account task returns a fixed user with id 1 and name "user" and makes no
         * network call; accountsAnswer checks that name on the tab.
         */
        @Implementation
        protected User doInBackground(String... params) {
            User user = new User();
            user.setId("1");
            user.setUsername("user");
            return user;
        }
    }

    // Instagram's account request answers with the account (its media request still fails)
    @Implements(GetInstagramAccountService.class)
    public static class ShadowGetInstagramAccountService extends ShadowPausedAsyncTask<String, Integer, Authentication> {
        /**
         * The access token passed as the task's first parameter comes back in the account, with
         * the user name "user".
         */
        @Implementation
        protected Authentication doInBackground(String... params) {
            Authentication account = new Authentication();
            account.setAccessToken(params[0]);
            account.setUserName("user");
            return account;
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
        // The token's second argument is the app's own Facebook app id from resources, the user id
        // is "1", and the other fields are left null.
        AccessToken.setCurrentAccessToken(new AccessToken("token", activity.getString(R.string.facebook_app_id), "1",
                null, null, null, null, null, null));
        View tab = openTab(activity, R.id.nav_facebook, FacebookFragment.TAG);

        // The Graph API does not answer: the profile request fails
        waitFor("the error", () -> tab.findViewById(R.id.lbl_error).getVisibility() == View.VISIBLE);
        assertConnectionErrorShown(activity);
        assertRefreshFails(activity);

        tab.findViewById(R.id.container_logout).performClick();
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_login).getVisibility());

        tab.findViewById(R.id.btn_login).performClick();
        // The login is started after the internet check's task, so the test waits for the activity
        // instead of reading it at once; FacebookActivity is the SDK's login screen.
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
        // The account is written before the tab opens, so the tab's first load finds it;
        // operations is closed now and opened again around each later read.
        operations.insertInstagramAccount(account);
        operations.close();
        View tab = openTab(activity, R.id.nav_instagram, InstagramFragment.TAG);

        waitFor("the network error", () -> tab.findViewById(R.id.lbl_network_error).getVisibility() == View.VISIBLE);
        assertConnectionErrorShown(activity);
        assertRefreshFails(activity);

        tab.findViewById(R.id.container_videos).performClick();
        tab.findViewById(R.id.container_logout).performClick();
        operations.open();
        assertNull(operations.getInstagramAccount());
        operations.close();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_login).getVisibility());
        assertPhotosMarked(tab);

        tab.findViewById(R.id.btn_login).performClick();
        waitFor("the OAuth dialog", () -> ShadowDialog.getLatestDialog() instanceof OAuthDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = findWebView(dialog.getWindow().getDecorView());
        // The OAuth dialog's WebView must have loaded Instagram's authorize endpoint; only the URL
        // prefix is checked.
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
        // The error dialog is dismissed here because the login below waits for the latest dialog
        // to be showing, which this one would already satisfy.
        ShadowDialog.getLatestDialog().dismiss();

        tab.findViewById(R.id.container_logout).performClick();
        operations.open();
        assertNull(operations.getFlickrAccount());
        operations.close();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_login).getVisibility());

        // The request token comes from flickr.com: without it no OAuth dialog opens
        tab.findViewById(R.id.btn_login).performClick();
        // Any showing latest dialog ends the wait; assertConnectionErrorShown and the toast check
        // then pin it to the connection error.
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
        // Logout must also write DROPBOX_LOGIN false; with true as the default, a missing key
        // fails the check too.
        assertFalse(activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean(SharedPreferences.DROPBOX_LOGIN, true));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_login).getVisibility());

        tab.findViewById(R.id.btn_login).performClick();
        // The started activity is read directly with no wait, as the SDK's AuthActivity.
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pinterestTabShows() {
        ShareActivity activity = launch().get();
        View tab = openTab(activity, R.id.nav_pinterest, PinterestFragment.TAG);

        // Without any account logic the Pinterest tab must change the title, show its no-photos
        // label and offer no visible clickable view at all.
        assertEquals(activity.getString(R.string.nav_pinterest), activity.getTitle().toString());
        assertEquals(View.VISIBLE, tab.getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.lbl_no_photos).getVisibility());
        assertFalse(hasVisibleControl(tab));

        // The add button, the grid and the refresh have their views
        PinterestFragment fragment = (PinterestFragment) activity.getSupportFragmentManager().findFragmentByTag(PinterestFragment.TAG);
        // show, clearGrid and refreshData are called on the fragment directly: after clearGrid the
        // add button is GONE, and refreshData shows the progress view.
        fragment.show();
        fragment.clearGrid();
        assertEquals(View.GONE, tab.findViewById(R.id.btn_add_to_basket).getVisibility());
        fragment.refreshData();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.progress).getVisibility());
    }

    /**
     * Walks the view tree depth first; a view that is not VISIBLE hides its whole subtree, so a
     * clickable child under a GONE parent does not count, and the root counts if it is clickable
     * itself.
     */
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
        // The fragment must be attached once select returns, else findFragmentByTag gives null and
        // the getView call throws NullPointerException.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void assertConnectionErrorShown(ShareActivity activity) {
        // The latest dialog is taken as the error one, so a test that leaves an older dialog
        // showing must dismiss it first, as flickr does before its login.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.share_connection_error_message), text(dialog, android.R.id.message));
    }

    /**
     * The toolbar's refresh: the load fails again, and the toast says so.
     */
    private static void assertRefreshFails(ShareActivity activity) throws InterruptedException {
        // clickMenuItem reports whether the activity handled the item, so assertTrue also requires
        // the refresh item to be handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        String error = activity.getString(R.string.lbl_network_connection_error);
        waitFor("the error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    // After a logout from the videos tab, the photos tab is the marked one again
    private static void assertPhotosMarked(View tab) {
        // The marked tab is the one carrying a color filter; the videos icon must have none left.
        assertNotNull(((ImageView) tab.findViewById(R.id.photos)).getColorFilter());
        assertNull(((ImageView) tab.findViewById(R.id.videos)).getColorFilter());
    }

    private static WebView findWebView(View view) {
        // Depth-first search from the dialog's decor view; the first WebView found is returned,
        // and null when there is none.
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

    // The stored Instagram and Flickr accounts and Facebook's token
    private static void storeAccounts(ShareActivity activity) {
        // One Authentication with every field set serves as both the Instagram and the Flickr
        // account, so each table finds the fields it reads.
        Authentication account = new Authentication();
        account.setUserId("1");
        account.setOauthToken("token");
        account.setTokenSecret("secret");
        account.setAccessToken("token");
        account.setUserName("user");
        SocialMediaOperations operations = new SocialMediaOperations(activity);
        operations.open();
        operations.insertInstagramAccount(account);
        operations.insertFlickrAccount(account);
        operations.close();
        AccessToken.setCurrentAccessToken(new AccessToken("token", activity.getString(R.string.facebook_app_id), "1",
                null, null, null, null, null, null));
    }

    @Test
    public void flickrRefreshAddAndLogout() throws Exception {
        ShareActivity activity = launch().get();
        storeAccounts(activity);
        View tab = openTab(activity, R.id.nav_flickr, FlickrFragment.TAG);
        waitFor("the network error", () -> tab.findViewById(R.id.lbl_network_error).getVisibility() == View.VISIBLE);
        // The connection dialog is dismissed before the refresh so the later getLatestDialog call
        // sees the add dialog.
        ShadowDialog.getLatestDialog().dismiss();
        assertRefreshFails(activity);

        // Back leaves the add dialog up
        ((FlickrFragment) activity.getSupportFragmentManager().findFragmentByTag(FlickrFragment.TAG)).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // Switching to videos before logout lets assertPhotosMarked show that logout moves the
        // mark back.
        tab.findViewById(R.id.container_videos).performClick();
        tab.findViewById(R.id.container_logout).performClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_login).getVisibility());
        assertPhotosMarked(tab);
    }

    /**
     * The system recreates the screen (a rotation) while the tabs' first loads are under way: the
     * answers find the old tabs detached, and the new tabs load again and show their errors.
     */
    @Test
    public void sourcesRecreated() throws Exception {
        ActivityController<ShareActivity> controller = launch();
        storeAccounts(controller.get());
        // A PausedExecutorService holds every AsyncTask started from here, so the three tabs'
        // first loads are queued but not run before recreate.
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        for (int id : new int[]{R.id.nav_facebook, R.id.nav_instagram, R.id.nav_flickr})
            select(controller.get(), id);
        // recreate destroys the activity and builds a new one; runAll then runs every queued task,
        // so the old tabs get their answers while detached.
        controller.recreate();
        network.runAll();
        // Passing null restores the default executor, so AsyncTasks after this point run without
        // runAll.
        ShadowPausedAsyncTask.overrideExecutor(null);

        for (String tag : new String[]{FacebookFragment.TAG, InstagramFragment.TAG, FlickrFragment.TAG}) {
            // controller.get() now returns the recreated activity, so the tabs looked up are the
            // new ones; Facebook shows lbl_error, the others lbl_network_error.
            View tab = controller.get().getSupportFragmentManager().findFragmentByTag(tag).getView();
            int error = tag.equals(FacebookFragment.TAG) ? R.id.lbl_error : R.id.lbl_network_error;
            waitFor("the error of " + tag, () -> tab.findViewById(error).getVisibility() == View.VISIBLE);
        }
    }

    /**
     * The accounts answer: Facebook's albums (one empty, without cover and count) through
     * refreshes, Instagram's media fail on a refresh, and answers come after the screen closed.
     */
    @Test
    @Config(shadows = {ShadowGraphRequest.class, ShadowGetFlickrAccountService.class, ShadowGetInstagramAccountService.class})
    public void accountsAnswer() throws Exception {
        ActivityController<ShareActivity> controller = launch();
        ShareActivity activity = controller.get();
        storeAccounts(activity);
        // The profile answer holds a name and a picture URL; the empty album list must make the
        // no-photos label show once answer runs.
        ShadowGraphRequest.answers.put("me", "{\"name\":\"User\",\"picture\":{\"data\":{\"url\":\"http://127.0.0.1:1/user.jpg\"}}}");
        ShadowGraphRequest.answers.put("/me/albums", "{\"data\":[]}");
        View facebook = openTab(activity, R.id.nav_facebook, FacebookFragment.TAG);
        // answer runs the profile callback and any album request it queues in the same call.
        ShadowGraphRequest.answer();
        assertEquals(View.VISIBLE, facebook.findViewById(R.id.lbl_no_photos).getVisibility());

        // Album A has a count and a cover, album B neither; both must become adapter items, so a
        // missing cover or count does not drop an album.
        ShadowGraphRequest.answers.put("/me/albums", "{\"data\":[{\"name\":\"A\",\"id\":\"1\",\"count\":2,\"created_time\":\"2019-01-01\","
                + "\"cover_photo\":{\"id\":\"3\"}},{\"name\":\"B\",\"id\":\"2\",\"created_time\":\"2019-01-02\"}]}");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        ShadowGraphRequest.answer();
        assertEquals(View.GONE, facebook.findViewById(R.id.lbl_no_photos).getVisibility());
        assertEquals(2, ((RecyclerView) facebook.findViewById(R.id.recycler_view_albums)).getAdapter().getItemCount());

        // Back to an empty list: the label returns and getRefresh must be false once the answer
        // has arrived.
        ShadowGraphRequest.answers.put("/me/albums", "{\"data\":[]}");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        ShadowGraphRequest.answer();
        assertEquals(View.VISIBLE, facebook.findViewById(R.id.lbl_no_photos).getVisibility());
        assertFalse(((FacebookFragment) activity.getSupportFragmentManager().findFragmentByTag(FacebookFragment.TAG)).getRefresh());

        View instagram = openTab(activity, R.id.nav_instagram, InstagramFragment.TAG);
        // Only the account lookup is shadowed, so the tab still ends on its network error and the
        // refresh fails again.
        waitFor("the network error", () -> instagram.findViewById(R.id.lbl_network_error).getVisibility() == View.VISIBLE);
        assertRefreshFails(activity);

        // The screen closes while Instagram's, Facebook's and Flickr's accounts are on their way
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        select(activity, R.id.nav_facebook);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        View flickr = openTab(activity, R.id.nav_flickr, FlickrFragment.TAG);
        // The activity is destroyed before any queued task runs; runAll and answer then deliver
        // every result after the destroy.
        controller.pause().stop().destroy();
        network.runAll();
        ShadowGraphRequest.answer();
        idle();
        // The Flickr tab's view, kept from before destroy, still receives the shadowed user's name
        // once the queued account task has run.
        assertEquals("user", text(flickr, R.id.lbl_full_name));
    }
}
