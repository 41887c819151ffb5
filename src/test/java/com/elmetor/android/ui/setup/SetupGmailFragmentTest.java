package com.elmetor.android.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.elmetor.android.R;
import com.elmetor.android.connectors.mail.Gmail;
import com.elmetor.android.receivers.GmailCheckerService;
import com.elmetor.android.receivers.GmailReceiver;
import com.elmetor.android.stubs.ImplicitServiceIntents;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.SetupScenes;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.ui.setup.model.SetupCommand;
import com.elmetor.android.ui.setup.model.SetupSceneState.SceneResult;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.ui.setup.model.SetupStack;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WebservicesConstants;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The setup Gmail scene signs the phone's Google account in to its mailbox, and the Gmail
 * checker then sends the new mail to the watch. The mailbox is GreenMail's IMAP over SSL, which
 * takes the account's OAuth token (XOAUTH2) as the password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImplicitServiceIntents.class)
// GreenMail's server socket asks for a cipher suite Robolectric's Conscrypt refuses: the JDK's TLS is used.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SetupGmailFragmentTest {

    private static final String ADDRESS = "someone@gmail.example";
    private static final String SCOPE = "oauth2:https://mail.google.com/";
    private static final String TOKEN = "oauth-token-1";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final GreenMail mMail = new GreenMail(ServerSetup.IMAPS.dynamicPort());
    private SSLContext mDefaultSsl;
    private GreenMailUser mMailbox;
    private SetupActivity mSetup;

    @Before
    public void setUp() throws Exception {
        AppStorage.fresh();
        // GreenMail's certificate is its own: the test's TLS trusts it, the app's code is unchanged.
        mDefaultSsl = SSLContext.getDefault();
        SSLContext trusting = SSLContext.getInstance("TLS");
        trusting.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        SSLContext.setDefault(trusting);
        mMail.start();
        mMailbox = mMail.setUser(ADDRESS, ADDRESS, TOKEN);
        PebblePreferences prefs = new PebblePreferences();
        prefs.setStringData(WebservicesConstants.PREF_KEY_GMAIL_IMAP_HOST, mMail.getImaps().getBindTo());
        prefs.setIntData(WebservicesConstants.PREF_KEY_GMAIL_IMAP_PORT, mMail.getImaps().getPort());
        // The phone's Google account, as the sign-in service knows it.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account(ADDRESS, "com.google"));
        shadowOf(AccountManager.get(mApp)).addAuthenticator("com.google");
    }

    @After
    public void tearDown() {
        mMail.stop();
        SSLContext.setDefault(mDefaultSsl);
        WatchTestSupport.tearDown();
    }

    private void mail(String from, String subject, String body) throws Exception {
        mMailbox.deliver(GreenMailUtil.createTextEmail(ADDRESS, from, subject, body, mMail.getImaps().getServerSetup()));
    }

    /** Setup taken up again at the Gmail scene, as the app brings it back with RESUME. */
    private void resumeAtGmail() throws Exception {
        SetupStateManager.persistSetupCommand(SetupCommand.ALL);
        SetupStateManager.persistSetupStack(SetupStack.fromString("SETUP_COMPLETE,NOTIFICATION_DEMO,GMAIL"));
        mSetup = Robolectric.buildActivity(SetupActivity.class, new Intent(mApp, SetupActivity.class)
                .putExtra("com.elmetor.extra.SETUP_FLAGS", SetupCommand.RESUME.ord)).setup().get();
        awaitScene(SetupSceneType.GMAIL, R.layout.onboard_scn_five_gmail);
    }

    private void awaitScene(final SetupSceneType scene, final int subscene) throws Exception {
        assertTrue("expected " + scene + " but the stack is " + SetupScenes.stack(), WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SetupScenes.isShown(mSetup, scene, subscene);
            }
        }));
    }

    @Test
    public void theGmailSceneSignsTheAccountInAndTheCheckerSendsItsNewMailToTheWatch() throws Exception {
        final StandInWatch watch = WatchTestSupport.connectWatch();
        AccountManager.get(mApp).setAuthToken(new Account(ADDRESS, "com.google"), SCOPE, TOKEN);
        mail("Old Friend <old@example.org>", "Already here", "Mail from before the sign-in.");

        resumeAtGmail();
        SetupScenes.tap(mSetup, R.id.onb_s5_btn_enable);

        // Signed in over IMAP: the scene is done, and the account's mail is turned on from the newest mail on.
        awaitScene(SetupSceneType.NOTIFICATION_DEMO, R.layout.setup_notification_demo);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("pref_key_default_email_notifications", false));
        assertTrue(new PebblePreferences().shouldSendGmailNotifications(ADDRESS));
        assertEquals(1, new PebblePreferences().getGmailLastUid(ADDRESS));

        // New mail arrives; Gmail tells the phone with its provider-changed broadcast (named explicitly:
        // Robolectric registers manifest receivers by their actions only, so content: data would not match).
        mail("New Friend <new@example.org>", "Lunch?", "Shall we meet at noon?");
        mApp.sendBroadcast(new Intent("android.intent.action.PROVIDER_CHANGED", Uri.parse("content://gmail-ls/unread/^i"))
                .setClass(mApp, GmailReceiver.class).putExtra("account", ADDRESS).putExtra("count", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver starts the checker, which Android runs on its own worker.
        Intent check = shadowOf(mApp).getNextStartedService();
        assertEquals(GmailCheckerService.class.getName(), check.getComponent().getClassName());
        Robolectric.buildIntentService(GmailCheckerService.class, check).create().handleIntent().destroy();
        WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    return !watch.notifications.isEmpty();
                }
            }
        });
        synchronized (watch) {
            assertEquals(1, watch.notifications.size());
            List<String> notification = watch.notifications.get(0);
            assertTrue(String.valueOf(notification), notification.containsAll(Arrays.asList("New Friend", "Lunch?", "Shall we meet at noon?")));
        }
        assertEquals(2, new PebblePreferences().getGmailLastUid(ADDRESS));
    }

    @Test
    public void aPermissionTheSignInAsksForComesBackToSetupAndTheSignInIsTriedAgain() throws Exception {
        resumeAtGmail();
        SetupScenes.tap(mSetup, R.id.onb_s5_btn_enable);

        // No token yet: the sign-in service asks the user to let the app read mail.
        final ShadowActivity shadow = shadowOf(mSetup);
        final ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // (Other starts, such as the request to turn Bluetooth on, are passed over.)
                asked[0] = shadow.getNextStartedActivityForResult();
                return asked[0] != null && asked[0].requestCode == Gmail.REQUEST_CODE_AUTH;
            }
        }));

        // The user agrees.
        AccountManager.get(mApp).setAuthToken(new Account(ADDRESS, "com.google"), SCOPE, TOKEN);
        shadow.receiveResult(asked[0].intent, Activity.RESULT_OK, new Intent().putExtra(Gmail.INTENT_EXTRA_ADDRESS, ADDRESS));

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SetupStateManager.getPersistedSceneState(SetupSceneType.GMAIL).sceneState == SceneResult.SUCCESS;
            }
        }));
        assertTrue(new PebblePreferences().shouldSendGmailNotifications(ADDRESS));
    }
}
