/*
 * Static UI helpers shared by many screens. Most launch methods build a BaseFragment2 and first
 * try switchFragment, which swaps it in only when the caller is a HomeActivity. Otherwise they
 * start HomeActivity with Constants.FRAGMENT_USAGE set to a UsageTypes ordinal, so that activity
 * opens the screen itself. Other helpers load images through Picasso and store image URLs per app
 * id in preferences, wrap AlertDialogs in DialogFragments, cache typefaces behind weak references
 * that are rebuilt once cleared, and show plain or custom-layout toasts. The nested
 * SequentialUiUpdateHelper keeps a synchronized queue of Runnables and drains it on the UI thread,
 * one task per posted callback.
 */
package com.elmetor.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetor.android.AppConfig;
import com.elmetor.android.Constants;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.redesign.ui.AppStoreFragment;
import com.elmetor.android.redesign.ui.BaseActivity;
import com.elmetor.android.redesign.ui.BaseFragment2;
import com.elmetor.android.redesign.ui.ConnectionManagerFragment;
import com.elmetor.android.redesign.ui.DeveloperFragment;
import com.elmetor.android.redesign.ui.HomeActivity;
import com.elmetor.android.redesign.ui.LaunchActivity;
import com.elmetor.android.redesign.ui.LogInFragment;
import com.elmetor.android.redesign.ui.NoConnectivityFragment;
import com.elmetor.android.redesign.ui.SupportFragment;
import com.elmetor.android.redesign.ui.mypebble.MyPebbleFragment;
import com.elmetor.android.ui.NotificationDemoFragment;
import com.elmetor.android.ui.SettingsFragment;
import com.elmetor.android.ui.UpdateActivity;
import com.elmetor.android.ui.setup.SetupUtils;
import com.elmetor.android.ui.setup.model.SetupCommand;
import com.elmetor.android.ui.webapps.JsKit;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * Class with UI utils
 * 
 */
public class UiUtils {

    /**
     * Typefaces shared by the three getFont methods. Each sits in a WeakReference, so the garbage
     * collector may drop a Typeface once nothing else holds it, and the matching getter then
     * reloads it from assets.
     */
    private static WeakReference<Typeface> fontRegular = null;
    private static WeakReference<Typeface> fontBold = null;
    private static WeakReference<Typeface> fontLight = null;

    /**
     * Adds FLAG_ACTIVITY_NO_ANIMATION to the caller's own Intent object and then starts it. A null
     * intent is ignored, but cntx must not be null. Every activity launch in this class goes
     * through here.
     */
    public static void startActivityNoAnimation(Context cntx, Intent intent) {
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            cntx.startActivity(intent);
        }
    }

    /**
     * Opens UpdateActivity with an ACTION_VIEW intent whose data is the parsed url. A null context
     * or a null or empty url does nothing.
     */
    public static void launchUpdateActivity(Context cntx, String url) {
        if ((cntx != null) && !TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // setClass makes the intent explicit, so the URL goes to UpdateActivity and not to
            // whatever app handles its scheme.
            intent.setClass(cntx, UpdateActivity.class);
            startActivityNoAnimation(cntx, intent);
        }
    }

    /**
     * Returns true only when launchActivity is a HomeActivity, after passing the fragment and
     * bAddToBackList to its switchFragment. Any other activity, including null, gets false, and
     * callers then fall back to starting HomeActivity.
     */
    public static boolean switchFragment(Activity launchActivity, BaseFragment2 fragment, boolean bAddToBackList) {
        boolean retVal = false;

        if (launchActivity instanceof HomeActivity) {
            ((BaseActivity) launchActivity).switchFragment(fragment, bAddToBackList);
            retVal = true;
        }

        return retVal;
    }

    /**
     * Opens the support screen in place when already inside HomeActivity, and otherwise starts
     * HomeActivity with the SUPPORT usage. The fragment is built before the check, so it is
     * created in both cases.
     */
    public static void launchSupportScreen(FragmentActivity activity) {
        BaseFragment2 supportFragment;
        Intent launchIntent = new Intent();

        supportFragment = SupportFragment.getInstance(activity.getSupportFragmentManager(), -1, launchIntent);

        boolean fragSwitched = switchFragment(activity, supportFragment, false);

        if (!fragSwitched) {
            // initiate launch through HomeActivity launch intent
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.putExtra(Constants.FRAGMENT_USAGE, HomeActivity.UsageTypes.SUPPORT.ordinal());
            startActivityNoAnimation(activity, intent);
        }
    }

    /**
     * Same fragment-or-intent launch as the support screen, for the connection manager, falling
     * back to the CONNECTION_MANAGER usage.
     */
    public static void launchConnectionManagerScreen(FragmentActivity activity) {
        BaseFragment2 frag;
        Intent launchIntent = new Intent();

        frag = ConnectionManagerFragment.getInstance(activity.getSupportFragmentManager(), launchIntent);

        boolean fragSwitched = switchFragment(activity, frag, false);

        if (!fragSwitched) {
            // initiate launch through HomeActivity launch intent
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.putExtra(Constants.FRAGMENT_USAGE, HomeActivity.UsageTypes.CONNECTION_MANAGER.ordinal());
            startActivityNoAnimation(activity, intent);
        }
    }

    /**
     * LaunchActivity has no fragment container to switch, so this always starts HomeActivity on
     * the SUPPORT usage. Two boolean extras go with it: one asks for the email support view, the
     * other says whether logs are included.
     */
    public static void launchSupportScreenInEmailSupportView(LaunchActivity launchActivity, boolean bIncludeLogs) {
        Intent intent = new Intent(launchActivity, HomeActivity.class);
        intent.putExtra(Constants.FRAGMENT_USAGE, HomeActivity.UsageTypes.SUPPORT.ordinal());
        intent.putExtra("INTENT_EXTRA_KEY_BOOL__SUPPORT_EMAIL_REQUEST", true);
        intent.putExtra("INTENT_EXTRA_KEY_BOOL__SUPPORT_EMAIL_INCLUDE_LOGS", bIncludeLogs);
        startActivityNoAnimation(launchActivity, intent);
    }

    /**
     * HomeActivity overload. The same two email extras go into the intent handed to
     * SupportFragment.getInstance, so the fragment reads them directly. If switchFragment reports
     * false, the only effect is a debug log line and no screen opens.
     */
    public static void launchSupportScreenInEmailSupportView(HomeActivity homeActivity, boolean bIncludeLogs) {
        BaseFragment2 supportFragment;
        Intent launchIntent = new Intent();

        launchIntent.putExtra("INTENT_EXTRA_KEY_BOOL__SUPPORT_EMAIL_REQUEST", true);
        launchIntent.putExtra("INTENT_EXTRA_KEY_BOOL__SUPPORT_EMAIL_INCLUDE_LOGS", bIncludeLogs);

        supportFragment = SupportFragment.getInstance(homeActivity.getSupportFragmentManager(), -1, launchIntent);

        boolean fragSwitched = switchFragment(homeActivity, supportFragment, false);

        if (!fragSwitched) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.MISC,
                    "email support scene launch function called in HomeActivity context yet failed to switch to support fragment");
        }
    }

    public static void launchMyPebble(FragmentActivity activity) {
        // Passes a fresh empty Bundle, so the overload below never receives null from this path.
        launchMyPebble(activity, new Bundle());
    }

    /**
     * The bundle reaches the fragment as the extras of an Intent. If the fragment is swapped in, a
     * screen-opened analytics event is logged. If not, the same extras plus the usage value are
     * put on the HomeActivity intent, so the screen gets the same input either way.
     */
    public static void launchMyPebble(FragmentActivity activity, Bundle extraBundle) {

        // A null bundle is replaced so that both putExtras calls below have something to copy.
        if (extraBundle == null) {
            extraBundle = new Bundle();
        }

        Intent iData = new Intent();
        iData.putExtras(extraBundle);
        MyPebbleFragment myPebbleFragment = MyPebbleFragment.newInstance(iData);

        boolean fragSwitched = switchFragment(activity, myPebbleFragment, false);

        if (fragSwitched) {
            PebbleAnalyticsLoggers.logScreenOpenedEvent("MyPebble");
        } else {
            // initiate launch through HomeActivity launch intent
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.putExtras(extraBundle);
            intent.putExtra(Constants.FRAGMENT_USAGE, HomeActivity.UsageTypes.MY_PEBBLE.ordinal());
            startActivityNoAnimation(activity, intent);
        }
    }

    /**
     * Settings uses a plain constructor rather than a getInstance factory, and falls back to the
     * SETTINGS usage.
     */
    public static void launchSettings(FragmentActivity activity) {
        BaseFragment2 settingsFragment = new SettingsFragment();

        boolean fragSwitched = switchFragment(activity, settingsFragment, false);

        if (!fragSwitched) {
            // initiate launch through HomeActivity launch intent
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.putExtra(Constants.FRAGMENT_USAGE, HomeActivity.UsageTypes.SETTINGS.ordinal());
            startActivityNoAnimation(activity, intent);
        }
    }

    /**
     * Developer options through the same fragment-or-intent pattern as the other launchers.
     */
    @SuppressWarnings("unused")
    public static void launchDeveloperOptions(FragmentActivity activity) {
        BaseFragment2 settingsFragment = DeveloperFragment.getInstance(activity.getSupportFragmentManager(), -1,
                new Intent());

        boolean fragSwitched = switchFragment(activity, settingsFragment, false);

        if (!fragSwitched) {
            // initiate launch through HomeActivity launch intent
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.putExtra(Constants.FRAGMENT_USAGE, HomeActivity.UsageTypes.PHONE_NOTIFICATIONS.ordinal());
            startActivityNoAnimation(activity, intent);
        }
    }

    public static void launchStoreType(FragmentActivity activity, Constants.StoreType storeType) {
        // Passes a null extra id, which travels as a null "extra_id" extra.
        launchStoreType(activity, storeType, null);
    }

    /**
     * A single intent serves both paths. It carries the store type ordinal, the STORE usage and
     * the optional extra id, and it is either given to AppStoreFragment as its input or started as
     * the fallback.
     */
    public static void launchStoreType(FragmentActivity activity, Constants.StoreType storeType, String extra) {
        BaseFragment2 fragment;

        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("store_type", storeType.ordinal());
        intent.putExtra(Constants.FRAGMENT_USAGE, HomeActivity.UsageTypes.STORE.ordinal());
        intent.putExtra("extra_id", extra);

        // With no data connection a NoConnectivityFragment is chosen and an analytics event
        // logged. The fallback below still starts HomeActivity with the store intent, so outside
        // HomeActivity this check does not decide what is shown.
        if (HttpUtils.hasDataConnection(activity)) {
            fragment = AppStoreFragment.getInstance(activity.getSupportFragmentManager(), -1, intent);
        } else {
            fragment = NoConnectivityFragment.getInstance(activity.getSupportFragmentManager(), -1, new Intent());
            PebbleAnalyticsLoggers.logScreenOpenedEvent("NoNetworkConnection");
        }

        boolean fragSwitched = switchFragment(activity, fragment, false);

        if (!fragSwitched) {
            startActivityNoAnimation(activity, intent);
        }
    }

    /**
     * Phone notifications screen, falling back to the PHONE_NOTIFICATIONS usage.
     */
    public static void launchPhoneNotifications(FragmentActivity activity) {
        BaseFragment2 notificationsFragment = NotificationDemoFragment.getInstance(activity.getSupportFragmentManager(),
                -1, new Intent());

        boolean fragSwitched = switchFragment(activity, notificationsFragment, false);

        if (!fragSwitched) {
            // initiate launch through HomeActivity launch intent
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.putExtra(Constants.FRAGMENT_USAGE, HomeActivity.UsageTypes.PHONE_NOTIFICATIONS.ordinal());
            startActivityNoAnimation(activity, intent);
        }
    }

    /**
     * Chooses LogInFragment, or NoConnectivityFragment when offline. The fallback intent carries
     * only the SIGNIN usage, leaving HomeActivity to decide what to show.
     */
    public static void launchSignIn(FragmentActivity activity) {
        BaseFragment2 fragment;

        if (HttpUtils.hasDataConnection(activity)) {
            fragment = LogInFragment.getInstance(activity.getSupportFragmentManager(), -1, new Intent());
        } else {
            fragment = NoConnectivityFragment.getInstance(activity.getSupportFragmentManager(), -1, new Intent());
            PebbleAnalyticsLoggers.logScreenOpenedEvent("NoNetworkConnection");
        }

        boolean fragSwitched = switchFragment(activity, fragment, false);

        if (!fragSwitched) {
            // initiate launch through HomeActivity launch intent
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.putExtra(Constants.FRAGMENT_USAGE, HomeActivity.UsageTypes.SIGNIN.ordinal());
            startActivityNoAnimation(activity, intent);
        }
    }

    /**
     * Warms Picasso's cache with fetch(), which downloads without a target view. A null context or
     * an empty URL does nothing.
     */
    public static void preloadImage(Context cntx, String imgArl) {
        if ((cntx != null) && !TextUtils.isEmpty(imgArl)) {
            Picasso.with(cntx).load(imgArl).fetch();
        }
    }

    /**
     * Loads imgArl into imageView, using the watch_faces_icon drawable as placeholder and on
     * error. An empty URL shows that drawable at once. A null context or view is ignored.
     */
    public static void loadImage(Context cntx, ImageView imageView, String imgArl) {
        if ((cntx != null) && (imageView != null)) {
            if (!TextUtils.isEmpty(imgArl)) {
                Picasso picasso = Picasso.with(cntx);
                // Cancelling any request still bound to this view first stops an older, slower
                // load from replacing the new image when the same view is reused.
                picasso.cancelRequest(imageView);
                picasso.load(imgArl).error(R.drawable.watch_faces_icon).placeholder(R.drawable.watch_faces_icon)
                        .into(imageView);

            } else {
                // Also cancelled here, so a pending load cannot overwrite the default icon after
                // it is set.
                Picasso.with(cntx).cancelRequest(imageView);
                imageView.setImageResource(R.drawable.watch_faces_icon);
            }
        }
    }

    /**
     * Stores the URL in preferences under the app id lowercased with Locale.ENGLISH, so "AB-1" and
     * "ab-1" map to the same key whatever the device locale. This matches the lookup in
     * getImageUrlForApp. An empty id or URL stores nothing.
     */
    public static void addAppUrlToCache(Context cntx, String appUuid, String imgArl) {
        if (!TextUtils.isEmpty(appUuid) && !TextUtils.isEmpty(imgArl)) {
            PebblePreferences pref = new PebblePreferences();

            pref.setStringData(appUuid.toLowerCase(Locale.ENGLISH), imgArl);
        }
    }

    /**
     * Reads back what addAppUrlToCache saved, using the same lowercased key. Returns null for an
     * empty id or when nothing was stored.
     */
    public static String getImageUrlForApp(Context cntx, String appUuid) {
        String imageUrl = null;

        if (!TextUtils.isEmpty(appUuid)) {
            PebblePreferences pref = new PebblePreferences();
            imageUrl = pref.getStringData(appUuid.toLowerCase(Locale.ENGLISH), null);
        }

        return imageUrl;
    }

    /**
     * Opens url with an implicit ACTION_VIEW intent, so the system picks the app that handles it.
     * A null or empty url is ignored.
     */
    public static void launchUrl(Context cntx, String url) {
        if (!TextUtils.isEmpty(url)) {
            startActivityNoAnimation(cntx, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Shows the dialog from getAlertDialogFragment under the tag "alert_dialog". Title and text
     * are string resource ids.
     */
    public static void showAlertDlg(final Context context, final FragmentManager fragmentMgr, final int title, final int text) {
        DialogFragment newFragment = getAlertDialogFragment(context, fragmentMgr, title, text);

        newFragment.show(fragmentMgr, "alert_dialog");

    }

    /**
     * Returns an unshown DialogFragment whose dialog has the given title and message resources and
     * a single OK button that only dismisses it. The builder uses the context captured here, not
     * the fragment's attached activity.
     */
    public static DialogFragment getAlertDialogFragment(final Context context, final FragmentManager fragmentMgr,
            final int title, final int message) {
        DialogFragment newFragment = new DialogFragment() {

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                return new AlertDialog.Builder(context)
                        .setPositiveButton(R.string.text_dlg_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setTitle(title).setMessage(message).create();
            }
        };

        return newFragment;

    }

    /**
     * String overload of showAlertDlg. It builds the same single-OK dialog inline with literal
     * title and text.
     */
    public static void showAlertDlg(final Context context, final FragmentManager fragmentMgr, final String title,
            final String text) {
        DialogFragment newFragment = new DialogFragment() {

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                return new AlertDialog.Builder(context)
                        .setPositiveButton(R.string.text_dlg_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setTitle(title).setMessage(text).create();
            }
        };

        newFragment.show(fragmentMgr, "alert_dialog");

    }

    /**
     * OK/Cancel dialog with caller listeners for both buttons. The builder uses getActivity(),
     * which is the activity the fragment is attached to when onCreateDialog runs. AlertDialog
     * closes itself after either button, so the listeners need not dismiss it.
     */
    public static void showOkCancelDialog(FragmentActivity activity, final int title, final String text,
            final OnClickListener onOkClickListener, final OnClickListener onCancelClickListener) {

        DialogFragment dlg = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                return new AlertDialog.Builder(getActivity())
                        .setPositiveButton(R.string.text_dlg_ok, onOkClickListener)
                        .setNegativeButton(R.string.text_dlg_cancel, onCancelClickListener).setTitle(title)
                        .setMessage(text).create();
            }
        };

        dlg.show(activity.getSupportFragmentManager(), "ok_cancel_dialog");
    }

    /**
     * Overload without a cancel listener, in which Cancel only dismisses.
     */
    public static void showOkCancelDialog(FragmentActivity activity, final int title, final String text,
            final OnClickListener onOkClickListener) {

        DialogFragment dlg = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                return new AlertDialog.Builder(getActivity())
                        .setPositiveButton(R.string.text_dlg_ok, onOkClickListener)
                        .setNegativeButton(R.string.text_dlg_cancel, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setTitle(title).setMessage(text).create();
            }
        };

        dlg.show(activity.getSupportFragmentManager(), "ok_cancel_dialog");
    }

    /**
     * Like the OK/Cancel dialog, but all texts including the button labels are literal strings. It
     * shares the "ok_cancel_dialog" tag.
     */
    public static void showCancelDialog(FragmentActivity activity, final String title, final String text,
            final String okText, final String cancelText, final OnClickListener onOkClickListener) {

        DialogFragment dlg = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                return new AlertDialog.Builder(getActivity()).setPositiveButton(okText, onOkClickListener)
                        .setNegativeButton(cancelText, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setTitle(title).setMessage(text).create();
            }
        };

        dlg.show(activity.getSupportFragmentManager(), "ok_cancel_dialog");
    }

    /**
     * Variant in which title, message and both button labels are string resource ids.
     */
    public static void showOkCancelDialog(FragmentActivity activity, final int title, final int text,
            final int okText, final int cancelText, final OnClickListener onOkClickListener) {

        DialogFragment dlg = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                return new AlertDialog.Builder(getActivity()).setPositiveButton(okText, onOkClickListener)
                        .setNegativeButton(cancelText, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setTitle(title).setMessage(text).create();
            }
        };

        dlg.show(activity.getSupportFragmentManager(), "ok_cancel_dialog");
    }
    
    /**
     * Yes/No dialog in which only Yes runs caller code, and No just dismisses. It is tagged
     * "yes_no_dialog".
     */
    public static void showYesNoDialog(FragmentActivity activity, final int title, final String text,
            final OnClickListener onYesClickListener) {

        DialogFragment dlg = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                return new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.text_dlg_yes, onYesClickListener)
                        .setNegativeButton(R.string.text_dlg_no, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setTitle(title).setMessage(text).create();
            }
        };

        dlg.show(activity.getSupportFragmentManager(), "yes_no_dialog");
    }

    /**
     * Yes/No dialog with both listeners supplied by the caller and a resource-id message.
     */
    public static void showYesNoDialog(FragmentActivity activity, final int title, final int text,
            final OnClickListener onYesClickListener, final OnClickListener onNoClickListener) {

        DialogFragment dlg = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                return new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.text_dlg_yes, onYesClickListener)
                        .setNegativeButton(R.string.text_dlg_no, onNoClickListener).setTitle(title).setMessage(text)
                        .create();
            }
        };

        dlg.show(activity.getSupportFragmentManager(), "yes_no_dialog");
    }

    /**
     * Asks JsKit to act as if the settings gear was pressed for appInfo. A null appInfo is
     * ignored.
     */
    public static void launchConfigurablePage(JsKit.JsInstalledApplicationInfo appInfo) {
        if (appInfo != null) {
            JsKit.jsKitAccess().onSettingsGearButtonActivation(appInfo);
        }
    }

    /**
     * Returns the cached regular typeface, loading it from assets when never loaded or when the
     * weak reference has been cleared. The context is used only for its assets during a reload.
     */
    public static Typeface getFontRegular(Context context) {
        if ((fontRegular == null) || (fontRegular.get() == null)) {
            fontRegular = new WeakReference<Typeface>(Typeface.createFromAsset(context.getAssets(),
                    "fonts/PFDinDisplayPro_Reg.ttf"));
        }
        return fontRegular.get();
    }

    /**
     * Bold counterpart of getFontRegular, with the same reload rule.
     */
    public static Typeface getFontBold(Context context) {
        if ((fontBold == null) || (fontBold.get() == null)) {
            fontBold = new WeakReference<Typeface>(Typeface.createFromAsset(context.getAssets(),
                    "fonts/PFDinDisplayPro_Bold.ttf"));
        }
        return fontBold.get();
    }

    /**
     * Light counterpart of getFontRegular, with the same reload rule.
     */
    public static Typeface getFontLight(Context context) {
        if ((fontLight == null) || (fontLight.get() == null)) {
            fontLight = new WeakReference<Typeface>(Typeface.createFromAsset(context.getAssets(),
                    "fonts/PFDinDisplayPro_Light.ttf"));
        }
        return fontLight.get();
    }

    /**
     * Short-duration system toast with plain text.
     */
    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the soft keyboard for the window that owns tokenWindowBinder, usually a view's
     * getWindowToken(). A flags value of 0 adds no conditions.
     */
    public static void hideSoftKeyBoard(Context cntx, IBinder tokenWindowBinder) {
        InputMethodManager mgr = (InputMethodManager) cntx.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(tokenWindowBinder, 0);

    }

    /**
     * The four onboarding launchers differ only in the SetupCommand they pass. Each needs an
     * Activity, so a null context or a non-activity context such as the application context does
     * nothing.
     */
    public static void launchOnboardingConnectionSequence(Context context) {
        if ((context != null) && (context instanceof Activity)) {
            SetupUtils.launchSetupWithCommand((Activity) context, SetupCommand.CONNECTION);
        }
    }

    public static void launchOnboardingFwUpdateSequence(Context context) {
        if ((context != null) && (context instanceof Activity)) {
            SetupUtils.launchSetupWithCommand((Activity) context, SetupCommand.FW_UPDATE);
        }
    }

    public static void launchOnboarding(Context context) {
        if ((context != null) && (context instanceof Activity)) {
            SetupUtils.launchSetupWithCommand((Activity) context, SetupCommand.ALL);
        }
    }

    public static void launchOnboardingLoginSequence(Context context) {
        if ((context != null) && (context instanceof Activity)) {
            SetupUtils.launchSetupWithCommand((Activity) context, SetupCommand.LOGIN);
        }
    }

    /**
     * Loads a colour resource as a Drawable, which gives a solid fill usable as an action bar
     * background.
     */
    public static Drawable getDefaultActionbarBackground(Context context) {
        return context.getResources().getDrawable(R.color.actionbar_bg);
    }

    
    public static Drawable getOrangeActionbarBackground(Context context) {
        return context.getResources().getDrawable(R.color.orange_actionbar_color);
    }
    
    /**
     * Shows a long toast built from the custom_toast layout. The first line is message in bold,
     * then a space and relatedAppName in normal weight. The second line shows description in
     * descriptionTextColor and is hidden when empty. Nothing is shown unless both message and
     * relatedAppName are non-empty.
     */
    @SuppressLint("InflateParams")
    public static void showCustomToast(Context context, String message, String relatedAppName, String description, int descriptionTextColor) {

        if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(relatedAppName)) {

            // Inflated with a null parent because a toast view has no parent, which is why the
            // lint warning is suppressed.
            View toastView = View.inflate(context, R.layout.custom_toast, null);

            TextView txtView1 = (TextView) toastView.findViewById(R.id.txt_text1);
            TextView txtView2 = (TextView) toastView.findViewById(R.id.txt_text2);

            Spannable boldSpannText = new SpannableString(message);
            // The bold span covers exactly message.length() characters, so the appended name stays
            // regular. For message "Saved" and name "Clock", characters 0 to 5 are bold and "
            // Clock" is not.
            boldSpannText.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            SpannableStringBuilder outMessageBuilder = new SpannableStringBuilder(boldSpannText).append(" ").append(relatedAppName);

            txtView1.setTypeface(getFontRegular(context));
            txtView1.setText(outMessageBuilder);
            if (TextUtils.isEmpty(description)) {
                txtView2.setVisibility(View.GONE);
            } else {
                txtView2.setTypeface(getFontRegular(context));
                txtView2.setTextColor(descriptionTextColor);
                txtView2.setText(description);
            }

            Toast toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastView);
            toast.show();
        }

    }
    
    /**
     * Single-line variant: the second text view is always hidden, and the message is drawn in
     * regular weight with labelTextColor.
     */
    @SuppressLint("InflateParams")
    public static void showCustomToast(Context context, String message, int labelTextColor) {

        if (!TextUtils.isEmpty(message)) {

            View toastView = View.inflate(context, R.layout.custom_toast, null);

            TextView txtView1 = (TextView) toastView.findViewById(R.id.txt_text1);
            TextView txtView2 = (TextView) toastView.findViewById(R.id.txt_text2);

            txtView2.setVisibility(View.GONE);
            
            txtView1.setTypeface(getFontRegular(context));
            txtView1.setTextColor(labelTextColor);
            txtView1.setText(message);
            

            Toast toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastView);
            toast.show();
        }

    }
    
    /**
     * Runs queued UI update tasks one after another on the attached activity's UI thread.
     */
    public static class SequentialUiUpdateHelper {
        /**
         * Supplies the activity whose UI thread runs queued tasks. It is asked again on every
         * post, so the result may change or become unavailable over time.
         */
        public interface HasAttachedActivity {
            Activity getActivity();
        }

        /**
         * Pending tasks in FIFO order. Each read and change is guarded by a lock on the list
         * itself, so adding from one thread and removing on the UI thread do not conflict.
         */
        final List<Runnable> updateUiProcessQueue = new ArrayList<Runnable>();
        final private HasAttachedActivity mUiClient;

        /**
         * Private, so every instance is created with a client, and the final mUiClient must still
         * be assigned here.
         */
        private SequentialUiUpdateHelper() {
            mUiClient = null;
        }// hide default c'tor, disabling
        
        public SequentialUiUpdateHelper(HasAttachedActivity uiClient) {
            mUiClient = uiClient;
        }

        /**
         * Removes and returns the head task, or null when the queue is empty. Removal under the
         * lock hands each task out once, even when several drain callbacks are pending.
         */
        private Runnable nextUiUpdateProcess() {
            Runnable retProcess = null;

            synchronized (updateUiProcessQueue) {
                if (updateUiProcessQueue.size() > 0) {
                    retProcess = updateUiProcessQueue.remove(0);
                }
            }

            return retProcess;
        }

        private boolean moreUiUpdateProcesses() {
            boolean bRes = false;
            synchronized (updateUiProcessQueue) {
                bRes = updateUiProcessQueue.size() > 0;
            }
            return bRes;
        }

        /**
         * Appends the task and posts one drain callback to the UI thread. The task never runs
         * inline in the caller. Adding t1, t2 and t3 quickly posts three callbacks: the first runs
         * t1 and reposts, the next two run t2 and t3, and the reposted one finds the queue empty
         * and stops. Order is kept either way. Null tasks are dropped.
         */
        public void addUpdateTask(Runnable taskUpdateUiProcess) {
            if (taskUpdateUiProcess != null) {
                synchronized (updateUiProcessQueue) {
                    updateUiProcessQueue.add(taskUpdateUiProcess);
                }

                // If getActivity() fails, for example a null activity causing a
                // NullPointerException, the whole queue is cleared so no task runs later against a
                // stale screen.
                if (moreUiUpdateProcesses()) {
                    try {
                        mUiClient.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doNextUiUpdateProcess();
                            }
                        });
                    } catch (Exception ignore) { // role-back, clear rest
                        synchronized (updateUiProcessQueue) {
                            updateUiProcessQueue.clear();
                        }
                    }
                }
            }
        }

        /**
         * Runs on the UI thread. It takes one task, runs it, and reposts itself while tasks
         * remain, so other UI work can run between tasks. An exception thrown by a task is not
         * caught here.
         */
        private void doNextUiUpdateProcess() {
            Runnable nextUpdateProc = nextUiUpdateProcess();
            if (nextUpdateProc != null) {
                nextUpdateProc.run();
            }

            // Same rule as in addUpdateTask: a failing repost empties the queue.
            if (moreUiUpdateProcesses()) {
                try {
                    mUiClient.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doNextUiUpdateProcess();
                        }
                    });
                } catch (Exception ignore) {
                    synchronized (updateUiProcessQueue) {
                        updateUiProcessQueue.clear();
                    }
                }
            }
        }

        /**
         * Static view-update helpers. Each ignores a null view and swallows exceptions thrown by
         * the view calls.
         */
        public static class PredefinedHelperTaskFunctions {
            /**
             * setGone wins over setVisible, and with neither flag set the visibility is left as it
             * is. Making the bar visible also makes it determinate so the value can show. Max is
             * updated before progress because setProgress clamps to the current max: a bar at max
             * 100 given 150 of 200 shows 150 of 200, not 100.
             */
            static public void updateProgressBarManually(ProgressBar progressBar_, 
                                                         int _nProgress, 
                                                         int _nMaxProgress,
                                                         boolean setGone,
                                                         boolean setVisible) {
                try {
                    if (progressBar_ != null) {
                        if (setGone) {
                            progressBar_.setVisibility(View.GONE);
                        } else if (setVisible){
                            progressBar_.setVisibility(View.VISIBLE);
                            progressBar_.setIndeterminate(false);
                        }

                        if (progressBar_.getMax() != _nMaxProgress) {
                            progressBar_.setMax(_nMaxProgress);
                        }

                        progressBar_.setProgress(_nProgress);
                    }
                } catch (Exception e) {
                }
            }

            
            
            /**
             * Visibility flags are checked in the order gone, visible, invisible, and only the
             * first true one applies. A null string leaves the text unchanged, so passing null
             * with a flag changes only the visibility.
             */
            public static void updateTextViewManually(TextView _textView, 
                                                      String _strToSet,
                                                      boolean _bMakeVisible,
                                                      boolean _bMakeInvisible,
                                                      boolean _bGone) {
                if (_textView != null) {
                    try {
                        if (_bGone) {
                            _textView.setVisibility(View.GONE);
                        } else if (_bMakeVisible){
                            _textView.setVisibility(View.VISIBLE);
                            
                        } else if (_bMakeInvisible) {
                            _textView.setVisibility(View.INVISIBLE);
                        }

                        if (_strToSet != null) {
                            _textView.setText(_strToSet);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
