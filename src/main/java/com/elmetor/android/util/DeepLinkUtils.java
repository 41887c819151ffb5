/*
 * Turns the data URI of an incoming intent into DeepLinkUriParameter values and carries out their
 * commands in two passes. handleDeepLinksIfAny runs the FirstChance pass (boot config URL change,
 * skipping onboarding) before the ActivityOrUiEffecting pass (app store page, logout, support
 * email). Each pass removes the params it handles and adds any follow-up params it produces, such
 * as a logout after a boot config URL change, which the later pass then picks up. Handlers record
 * restart and "handled" flags in a caller-owned set, and the static sDidStartActivityFromDeepLink
 * records whether a handler launched an activity.
 */
package com.elmetor.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.elmetor.android.AppConfig;
import com.elmetor.android.Constants;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.redesign.ui.LaunchActivity;
import com.elmetor.android.ui.setup.SetupUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DeepLinkUtils {

    private static final String TAG = DeepLinkUtils.class.getSimpleName();

    /**
     * The scheme name for our deep linking.
     */
    private static final String PEBBLE_SCHEME = "pebble";

    /**
     * The path for using deep linking to an app store entry.
     */
    private static final String APPSTORE_PATH = "appstore";

    public static final String INTENT_EXTRA_DEEP_LINK_URI = "com.elmetor.action.DEEP_LINK";

    /**
     * The command to launch support mechanism with no logs, used as pebble://&amp;lt;command&amp;gt; .
     */
    private static final String INITIATE_SUPPORT_EMAIL_NO_LOGS = "support-email-nologs";

    /**
     * The command to launch support mechanism with logs, used as pebble://&amp;lt;command&amp;gt; .
     */
    private static final String INITIATE_SUPPORT_EMAIL_WITH_LOGS = "support-email";

    /**
     * The command to use custom boot config URL, used as pebble://&amp;lt;command&amp;gt;/&amp;lt;path1&amp;gt;/&amp;lt;path2&amp;gt; .
     */
    private static final String CUSTOM_BOOT_CONFIG_URL = "custom-boot-config-url";

    /**
     * The command to switch online user account.
     */
    private static final String SIGN_OUT = "logout-user";

    /**
     * The command to skip onboarding.
     */
    private static final String SKIP_ONBOARDING_VIA_URL = "skip-onboarding";

    /**
     * Set when handling a deep link started another activity.
     */
    private static boolean sDidStartActivityFromDeepLink = false;

    /**
     * Returns true only when the intent is non-null, has a data URI, and that URI's scheme equals
     * the scheme constant exactly (case-sensitive String.equals); a null intent or missing data
     * gives false.
     */
    public static boolean isDeepLinkIntent(Intent intentChecking) {

        if (intentChecking != null) {
            Uri deepLinkUri = intentChecking.getData();
            if (deepLinkUri != null) {
                if (PEBBLE_SCHEME.equals(deepLinkUri.getScheme())) {
                    // it matches.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reports whether the handlers of the latest handleDeepLinksIfAny call launched an activity;
     * the flag is static and is reset only at the start of that method.
     */
    public static boolean didStartActivityFromDeepLink() {
        return sDidStartActivityFromDeepLink;
    }

    /**
     * Flags the handlers put into the caller's post-action set: which pass handled something, and
     * whether the app should restart. UI handlers such as the app store link remove
     * CommandDoRestart, so a restart asked for in the first pass is dropped when a screen is
     * opened.
     */
    public enum PostDeepLinkHandlingSystemActionE {
        __INVALID__ , DeclareAtLeastOneFirstChanceHandled , DeclareAtLeastOneActivityOrUiHandled ,  CommandDoRestart
    }


    /**
     * Handles the deep links of the intent, first the FirstChance ones, then the ActivityOrUiEffecting ones.
     * @return true if at least one deep link was handled.
     */
    public static boolean handleDeepLinksIfAny(LaunchActivity ourActivityAttempting, Intent deepLinkIntent, Set<PostDeepLinkHandlingSystemActionE> rPostActions ) {
        // Stays false when the intent is null; rPostActions is only read when the intent is
        // non-null, so it must be non-null then.
        boolean weDidDealWithSomeDeepLinkingStuff = false;

        if (deepLinkIntent != null) {
            // Cleared before the passes so the flag reflects only this call's handlers.
            sDidStartActivityFromDeepLink = false;
            Set<DeepLinkUriParameter> rDeepLinksToContemplate = extractDeepLinkUriParameters(deepLinkIntent);
            // The FirstChance pass must run first: any follow-up it adds, such as a logout param,
            // has effect type ActivityOrUiEffecting and is handled only by the next pass.
            rDeepLinksToContemplate = handleSpecifiedEffectLevelDeepLinks(ourActivityAttempting,
                            DeepLinkUriParameter.ProcessEffectTypeE.FirstChance, rPostActions, rDeepLinksToContemplate);
            rDeepLinksToContemplate = handleSpecifiedEffectLevelDeepLinks(ourActivityAttempting,
                            DeepLinkUriParameter.ProcessEffectTypeE.ActivityOrUiEffecting, rPostActions, rDeepLinksToContemplate);

            // The result comes from the flags in rPostActions, not from the returned sets, so
            // flags already in the set before this call also make it return true.
            weDidDealWithSomeDeepLinkingStuff = rPostActions.contains( DeepLinkUtils.PostDeepLinkHandlingSystemActionE.DeclareAtLeastOneFirstChanceHandled );
            weDidDealWithSomeDeepLinkingStuff |= rPostActions.contains( DeepLinkUtils.PostDeepLinkHandlingSystemActionE.DeclareAtLeastOneActivityOrUiHandled);
        }
        return weDidDealWithSomeDeepLinkingStuff;
    }



    /**
     * Collects the deep link of the intent, if any. Nothing is handled here.
     *
     * @param intentWithPossibleDeepLinkParameters The intent to check for a deep link. May be null.
     * @return A set with the intent's data URI, or an empty set if there is none. Never null.
     */
    public static Set<DeepLinkUriParameter> extractDeepLinkUriParameters( Intent intentWithPossibleDeepLinkParameters) {
        // Holds at most one element, since only the intent's single data URI is used.
        Set<DeepLinkUriParameter> rDeepLinkParameters = new HashSet<>();

        if (intentWithPossibleDeepLinkParameters != null) {
            Uri theDeepLinkUri = intentWithPossibleDeepLinkParameters.getData();
            if (theDeepLinkUri != null) {
                rDeepLinkParameters.add(new DeepLinkUriParameter(theDeepLinkUri));
            }
        }
        return rDeepLinkParameters;
    }

    public static Set<DeepLinkUriParameter> handleSpecifiedEffectLevelDeepLinks(LaunchActivity ourActivityAttempting,
                                                                                DeepLinkUriParameter.ProcessEffectTypeE requestedEffectTypeToRun, Set<PostDeepLinkHandlingSystemActionE> rPostActions,
                                                                                Intent deepLinkIntent) {

        // The set is rebuilt from the intent on each call, so follow-up params produced by an
        // earlier pass are not carried over; use the Set overload to chain passes.
        Set<DeepLinkUriParameter> rDeepLinksToContemplate = extractDeepLinkUriParameters( deepLinkIntent );
        rDeepLinksToContemplate = handleSpecifiedEffectLevelDeepLinks( ourActivityAttempting, requestedEffectTypeToRun, rPostActions, rDeepLinksToContemplate);
        return rDeepLinksToContemplate;
    }

    /**
     * Handles the deep link params of the set that match the requested effect type. Handled params are removed
     * from the passed in set, and any params produced by handling them are added to it.
     * @param deepLinkParams The params to look through. If null, an empty set is returned.
     * @param requestedEffectTypeToRun The effect type to handle. If null, an empty set is returned.
     * @return The remaining params plus the ones produced while handling.
     */
    public static Set<DeepLinkUriParameter> handleSpecifiedEffectLevelDeepLinks(LaunchActivity ourActivityAttempting,
                                                                                DeepLinkUriParameter.ProcessEffectTypeE requestedEffectTypeToRun, Set<PostDeepLinkHandlingSystemActionE> rPostActions,
                                                                                Set<DeepLinkUriParameter> deepLinkParams) {
        // A null set becomes an empty one, and a null effect type discards the passed set and
        // returns a new empty one.
        if (deepLinkParams == null) {
            deepLinkParams = new HashSet<>();
        } else if (requestedEffectTypeToRun == null) {
            deepLinkParams = new HashSet<>();;
        } else {
            // Replacements are collected apart and added only after the loop, so they are not
            // handled in this same pass and the set is not changed during iteration except through
            // the iterator.
            List<DeepLinkUriParameter> lEffectedDeepLinkParamReplacements = new ArrayList<>();
            Iterator<DeepLinkUriParameter> it = deepLinkParams.iterator();
            while(it.hasNext() ) {
                DeepLinkUriParameter dlup = it.next();
                // Matching relies on effectingType, which the constructors always set to
                // FirstChance or ActivityOrUiEffecting, never __INVALID__.
                if ( dlup.effectingType.equals( requestedEffectTypeToRun ) ) {
                    // Took out.
                    it.remove();

                    // RunToProcess
                    DeepLinkUriParameter dlupReplace = null;
                    switch( requestedEffectTypeToRun ) {
                        case FirstChance:
                        dlupReplace = handleEnvironmentModifierDeepLink(ourActivityAttempting, dlup, rPostActions);
                            break;
                        case ActivityOrUiEffecting:
                        dlupReplace = handleActivityLaunchingOrUiEffectingDeepLink(ourActivityAttempting, dlup, rPostActions);
                            break;
                        default:
                            // this can't be.

                    }
                    if (dlupReplace != null ) {
                        lEffectedDeepLinkParamReplacements.add( dlupReplace );
                    }
                } /* if we found what we're looking for */
            } /* while iterator.hasNext() */
            // For example, a changed boot config URL param is removed here and a logout param
            // takes its place, ready for the ActivityOrUiEffecting pass.
            deepLinkParams.addAll(lEffectedDeepLinkParamReplacements);
        }
        return deepLinkParams;

    }


    /**
     * Handles the deep links that change the app's environment (boot config URL, skipping onboarding)
     * and adds the needed post actions.
     *
     * @return A follow-up deep link param to handle later, or null if none.
     */
    private static DeepLinkUriParameter handleEnvironmentModifierDeepLink(LaunchActivity ourActivityAttempting, DeepLinkUriParameter deepLinkParam, Set<PostDeepLinkHandlingSystemActionE> rPostActions) {
        // Stays null except when a boot config URL change calls for a logout.
        DeepLinkUriParameter weFoundOurHandlerOrNotIt = null;

        if (deepLinkParam != null) {

            if (CUSTOM_BOOT_CONFIG_URL.equals(deepLinkParam.commandString)) {
                weFoundOurHandlerOrNotIt = null;

                // A null previous URL means no logout follow-up is made, only the save and
                // restart.
                String previousLaunchSignature = WebservicesConstants.getPebbleLastLaunchedWithBootConfigUrl();

                if (previousLaunchSignature != null) {
                    // Compared ignoring case against extraString, the decoded and trimmed path of
                    // the link.
                    if (!previousLaunchSignature.equalsIgnoreCase(deepLinkParam.extraString)) {
                        // the boot config URL changed, so the user has to log out first
                        weFoundOurHandlerOrNotIt = DeepLinkUriParameter.makeLogoutDeepLinkParam();
                    }
                }
                //  no matter what, we're still gonna do this.
                WebservicesConstants.saveBootConfigUrl( deepLinkParam.extraString );
                //  always going to want a restart after a bootconfig
                //  change happens just to make sure.
                rPostActions.add(PostDeepLinkHandlingSystemActionE.CommandDoRestart);
                rPostActions.add(PostDeepLinkHandlingSystemActionE.DeclareAtLeastOneFirstChanceHandled);

            } else if (SKIP_ONBOARDING_VIA_URL.equals(deepLinkParam.commandString)) {
                // The analytics event is logged before the attempt, so it is recorded even when
                // setSetupComplete throws.
                PebbleAnalyticsLoggers.logOnboardingSkipCommandFromURLEvent();
                try {
                    SetupUtils.setSetupComplete();
                    //  always going to want a restart after a onboarding skip
                    rPostActions.add(PostDeepLinkHandlingSystemActionE.CommandDoRestart);
                    rPostActions.add(PostDeepLinkHandlingSystemActionE.DeclareAtLeastOneFirstChanceHandled);
                } catch (Exception exc) {
                    // On failure no post actions are added, so the link does not count as handled
                    // and no restart is asked for.
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "setting disable onboarding flag in preferences has failed (via the special URL");
                }
            }
        }// else, nothing.
        return weFoundOurHandlerOrNotIt;
    }


    private static DeepLinkUriParameter handleActivityLaunchingOrUiEffectingDeepLink(LaunchActivity ourActivityAttempting, DeepLinkUriParameter deepLinkParam, Set<PostDeepLinkHandlingSystemActionE> rPostActions) {

        // Every branch leaves this null, so UI commands never produce follow-up params.
        DeepLinkUriParameter weDidIt = null;

        if (null != deepLinkParam) {
            if (APPSTORE_PATH.equals(deepLinkParam.commandString)) {
                // Passes the URI's path segments, so for a link whose host is appstore and whose
                // path is /42, the app id is 42.
                handleAppStoreDeepLinking(ourActivityAttempting, deepLinkParam.originalUri.getPathSegments() );
                // Counts as handled even when the app id is empty and no store page opens.
                rPostActions.add(PostDeepLinkHandlingSystemActionE.DeclareAtLeastOneActivityOrUiHandled);
                rPostActions.remove(PostDeepLinkHandlingSystemActionE.CommandDoRestart);
            } else if (SIGN_OUT.equals(deepLinkParam.commandString)) {
                // Logout does not remove CommandDoRestart, unlike the other UI commands.
                Utils.logout(ourActivityAttempting, true);
                sDidStartActivityFromDeepLink = true;
                UiUtils.launchOnboardingLoginSequence(ourActivityAttempting);
                rPostActions.add(PostDeepLinkHandlingSystemActionE.DeclareAtLeastOneActivityOrUiHandled);
            } else if (INITIATE_SUPPORT_EMAIL_WITH_LOGS.equals(deepLinkParam.commandString)) {
                PebbleAnalyticsLoggers.logSupportEmailFromDeepLinkURLEvent();
                sDidStartActivityFromDeepLink = true;
                UiUtils.launchSupportScreenInEmailSupportView(ourActivityAttempting, true);
                rPostActions.add(PostDeepLinkHandlingSystemActionE.DeclareAtLeastOneActivityOrUiHandled);
                rPostActions.remove(PostDeepLinkHandlingSystemActionE.CommandDoRestart);
            } else if (INITIATE_SUPPORT_EMAIL_NO_LOGS.equals(deepLinkParam.commandString)) {
                PebbleAnalyticsLoggers.logSupportEmailNoLogsFromDeepLinkURLEvent();
                sDidStartActivityFromDeepLink = true;
                UiUtils.launchSupportScreenInEmailSupportView(ourActivityAttempting, false);
                rPostActions.add(PostDeepLinkHandlingSystemActionE.DeclareAtLeastOneActivityOrUiHandled);
                rPostActions.remove(PostDeepLinkHandlingSystemActionE.CommandDoRestart);
            }
        }
        return weDidIt;
    }



    /**
     * Wraps the runnable in the server call's completion listener; a null runnable raises a
     * NullPointerException that is caught and logged, as is any other exception thrown from the
     * runnable, so nothing escapes the callback.
     */
    public static void loadBootConfigurationFromServer(Context cx, final Runnable onCompleteRunnable) {
        PebbleServer.loadBootConfigurationFromServer(cx, new HttpHelper.CompletionListener() {
            @Override
            public void onComplete() {
                try {
                    onCompleteRunnable.run();
                } catch (NullPointerException nullp) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.MISC, "(nothing to run onComplete from loadBootConfigurationFromServer");
                } catch (Exception exc) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.INTERNALDEV_REPRIMAND, "passed in a bad runnable for onComplete from loadBootConfigurationFromServer");
                }
            }
        });

    }


    public static Uri getUriFromIntent(Intent i) {
        // Null-safe accessor: a null intent gives null instead of throwing.
        Uri rLaunchData = (i != null) ? i.getData() : null;

        return rLaunchData;
    }

    private static void handleAppStoreDeepLinking(FragmentActivity activity, List<String> pathSeg) {

        // A null or empty segment list does nothing, so no analytics event is logged and no page
        // opens.
        if (pathSeg != null && pathSeg.size() > 0) {
            List<String> pathSegments = new ArrayList<String>(pathSeg);
            // Only the first path segment is used as the app id; later segments are ignored.
            String appId = pathSegments.get(0);
            PebbleAnalyticsLoggers.logDeepLinkToAppPageOnAppStoreEvent(appId);

            // open the associated store page.
            openAppStorePageForLink(activity, appId);

            // consume the first path that we just handled.
            pathSegments.remove(0);
        }
    }

    private static void openAppStorePageForLink(FragmentActivity activity, String appId) {

        DebugUtils.dlog(TAG, "openAppStorePageForLink appId:" + appId);

        // An empty or null app id opens nothing and leaves sDidStartActivityFromDeepLink
        // unchanged.
        if (!TextUtils.isEmpty(appId)) {
            sDidStartActivityFromDeepLink = true;
            UiUtils.launchStoreType(activity, Constants.StoreType.APPLICATION, appId);
        }
    }


    /**
     * A deep link URI split into its command, extra part and effect type.
     */
    public static class DeepLinkUriParameter implements Parcelable, Comparable<DeepLinkUriParameter> {


        /**
         * Which pass a param belongs to; only the hosts custom-boot-config-url and skip-onboarding
         * give FirstChance.
         */
        public enum ProcessEffectTypeE {
            __INVALID__ , FirstChance, ActivityOrUiEffecting
        }

        public DeepLinkUriParameter() {
            this( (Uri)null );
        }

        public DeepLinkUriParameter(Uri srcUri) {
            // originalUri must be set first, since the populate methods called next read it; a
            // null URI becomes Uri.EMPTY, giving an empty command and effect type
            // ActivityOrUiEffecting.
            originalUri = (srcUri == null) ? Uri.EMPTY : srcUri;
                    // Set to the scheme constant when the URI uses it, otherwise the empty string.
                    deepLinkMeaningfulScheme = ( PEBBLE_SCHEME.equals( originalUri.getScheme() ) ) ? PEBBLE_SCHEME : "";
            commandString = populateFinalCommandVar();
            extraString = populateFinalExtraVarFromPathPart();
            // The effect type is taken from the URI's host alone, not from the path fallback that
            // commandString may use.
            effectingType = determineEffectTypeBasedOnUri( originalUri );

        }

        protected DeepLinkUriParameter(Uri srcUri, String explicitSchemeMeaning) {
            originalUri = (srcUri == null) ? Uri.EMPTY : srcUri;
            // The given scheme meaning is kept as is, with no check against the URI, and null
            // becomes the empty string.
            deepLinkMeaningfulScheme = ( explicitSchemeMeaning == null ) ? "" : explicitSchemeMeaning;
            commandString = populateFinalCommandVar();
            extraString = populateFinalExtraVarFromPathPart();
            effectingType = determineEffectTypeBasedOnUri( originalUri );

        }

        public final  String deepLinkMeaningfulScheme;
        public final  Uri originalUri;
        /**
         * The host, or when the host is empty the decoded path with all leading slashes removed;
         * never null.
         */
        public final  String commandString;
        /**
         * The decoded path with one leading slash removed, URL-decoded until stable and trimmed;
         * never null.
         */
        public final  String extraString;
        public final  ProcessEffectTypeE effectingType;

        public static ProcessEffectTypeE determineEffectTypeBasedOnUri(Uri uri) {

            String theRealHost = null;

            try {
                // A null uri throws here; the exception is caught and theRealHost stays null,
                // which the next method maps to ActivityOrUiEffecting.
                if (uri.getHost() == null) {
                    theRealHost = "";
                } else {
                    theRealHost = uri.getHost();
                }
            } catch (Exception e) {
            }
            return determineEffectTypeBasedOnHostPart(theRealHost);

        }



        public static ProcessEffectTypeE determineEffectTypeBasedOnHostPart(String uriHostPart) {

            try {
                // A null host part throws on equals and is caught, so it falls through to
                // ActivityOrUiEffecting like any unknown host.
                if (uriHostPart.equals("custom-boot-config-url")) {
                    return ProcessEffectTypeE.FirstChance;
                } else if (uriHostPart.equals("skip-onboarding")) {
                    return ProcessEffectTypeE.FirstChance;
                }
            } catch (Exception e) {
            }
            return ProcessEffectTypeE.ActivityOrUiEffecting;

        }


        protected ProcessEffectTypeE populateFinalEffectTypeVar() {

            return determineEffectTypeBasedOnHostPart(commandString);

        }

        protected String populateFinalCommandVar() {

            // For a URI with scheme, host support-email and no path, the command is support-email;
            // only an empty host falls back to the path.
            String candidate = populateFinalCommandVarFromHostPart();
            if (candidate.isEmpty() ) {
                candidate = populateFinalCommandVarFromPathPart();
            }
            return candidate;
        }

        protected String populateFinalCommandVarFromHostPart() {

            String candidate = "";

            try {
                candidate = (originalUri.getHost() == null) ? "" : originalUri.getHost();
            } catch (Exception e) {
            }
            return candidate;
        }
        protected String populateFinalCommandVarFromPathPart() {
            String candidate = null;

            try {

                // If the decoding call throws, candidate still holds the raw path from getPath, so
                // that is returned.
                candidate = originalUri.getPath();
                if (! TextUtils.isEmpty(candidate) ) {

                    candidate = Utils.getUtf8DecodedString( candidate );

                    // Removes every leading slash, so a path of //logout-user gives logout-user.
                    while( candidate.startsWith( "/" ) ) {
                        candidate = candidate.substring(1, candidate.length());
                    }
                }
            } catch (Exception e) {
            }
            return (candidate == null) ? "" : candidate;
        }

        protected String populateFinalExtraVarFromPathPart() {
            String candidate = null;

            try {

                candidate = originalUri.getPath();
                if (! TextUtils.isEmpty(candidate) ) {

                    candidate = Utils.getUtf8DecodedString( candidate );
                    // Removes only one leading slash, unlike the command path, so a path of
                    // //logout-user gives /logout-user.
                    if (candidate.startsWith("/")) {
                        candidate = candidate.substring(1, candidate.length());
                    }
                }
            } catch (Exception e) {
            }
            if (candidate == null) {
                candidate = "";
            } else {

                String lastDecoded;

                // Decodes repeatedly until the value stops changing: a%252Fb becomes a%2Fb, then
                // a/b, then stays a/b and the loop ends. Malformed input makes URLDecoder throw;
                // candidate then stays the same and the loop ends.
                do {
                    lastDecoded = candidate;

                    try {

                    candidate = URLDecoder.decode(candidate, "UTF-8");

                    } catch (Exception e) {
                        // well, candidate doesn't change and we can safely go away.
                    }

                    if (candidate.indexOf("/") >= 0 ) {

                    }

                    // keep decoding until the value stops changing
                } while ( !lastDecoded.equals(candidate));

                // Trimmed after decoding, so a plus sign that URLDecoder turned into a space at
                // either end is removed too.
                candidate = candidate.trim();

            }

            return candidate;
        }

        /**
         * Case sensitive check for equality of the original URI. Accepts a DeepLinkUriParameter or a Uri.
         */
        @Override
        public boolean equals(Object listedUrl) {
            // Equality and hashCode both use originalUri alone, so a HashSet keeps only one param
            // per URI.
            if (listedUrl instanceof  DeepLinkUriParameter) {
                DeepLinkUriParameter dlupIdentifier = (DeepLinkUriParameter)listedUrl;
                return dlupIdentifier.originalUri.equals( this.originalUri);
            } else if (listedUrl instanceof Uri) {
                return ((Uri)listedUrl).equals( this.originalUri );
            } else {
                return false;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel cx, int flags) {

            try {
                // Only the URI is written; all other fields are rebuilt from it on reading.
                cx.writeParcelable( originalUri, flags );
            } catch (Exception exc) {
                exc.printStackTrace();
            }

        }

        public static final Creator<DeepLinkUriParameter> CREATOR = new Creator<DeepLinkUriParameter>() {
            @Override
            public DeepLinkUriParameter createFromParcel(Parcel parcel) {

                DeepLinkUriParameter rParsed = null;
                Uri theParsedUri = null;

                try {

                    ClassLoader theCallingClassLoader = ClassLoader.getSystemClassLoader();

                    // The rebuilt param uses the one-argument constructor, so a scheme meaning
                    // given to the protected constructor is recomputed from the URI after a parcel
                    // round trip.
                    theParsedUri = parcel.readParcelable( theCallingClassLoader );

                    rParsed = new DeepLinkUriParameter( theParsedUri );

                } catch (Exception exc) {
                    exc.printStackTrace();
                    // Any failure while reading gives a param built on Uri.EMPTY instead of null.
                    rParsed = new DeepLinkUriParameter();
                }

                return rParsed;
            }

            @Override
            public DeepLinkUriParameter[] newArray(int size) {
                return new DeepLinkUriParameter[size];
            }
        };

        public int hashCode() {
            return originalUri.hashCode();
        }

        @Override
        public int compareTo(DeepLinkUriParameter another) throws IllegalArgumentException {

            // A null argument fails the instanceof test, so it raises IllegalArgumentException
            // rather than a NullPointerException.
            if (!(another instanceof DeepLinkUriParameter)) throw new IllegalArgumentException();
            // Uri.compareTo compares the string forms of the two URIs.
            return this.originalUri.compareTo(another.originalUri);
        }

        public static DeepLinkUriParameter makeLogoutDeepLinkParam() {

            // Builds a URI with no authority whose path is //logout-user. Its host is therefore
            // empty, so the constructor takes logout-user from the path as the command, with
            // effect type ActivityOrUiEffecting.
            Uri.Builder theLogoutDeepLink = new Uri.Builder().scheme( DeepLinkUtils.PEBBLE_SCHEME )
                    .path("//" + DeepLinkUtils.SIGN_OUT );

            return new DeepLinkUriParameter(theLogoutDeepLink.build());
        }
    }




}
