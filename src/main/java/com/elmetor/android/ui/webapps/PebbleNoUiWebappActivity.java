/*
 * An invisible activity that accepts no touches handles intents to create or close webapps that
 * have no UI, and it finishes itself on every resume. A creation intent carries JSON naming
 * NoUiBlankApp; unless one is already loading that URL, a new NoUiBlankApp is registered in the
 * application's no-UI list and loaded with or without bootstrap scripts. A close/kill intent first
 * closes any webapps spawned by the target client, through a PebbleWebUiWebappActivity started for
 * a result, and onActivityResult then completes the kill. With no spawned clients the kill runs at
 * once. Each lifecycle step is reported to the application's no-UI list, and any failure is
 * swallowed.
 */
package com.elmetor.android.ui.webapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.ui.webapps.builtins.NoUiBlankApp;
import com.elmetor.android.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class PebbleNoUiWebappActivity extends PebbleWebappBaseActivity {
    @Override
    protected void onDestroy() {
        LogSimpleDebug(this, "+++++++++++++++++ onDestroy");
        super.onDestroy();
        // Failures in the application registry are swallowed, so teardown always completes.
        try {
            PebbleApplication pebbleAppReference = PebbleApplication.currentSelfReference();
            pebbleAppReference.noUiAppsListLockedAccess(this, NoUiWebappLifecycleOpsE.OnDestroy);
        } catch (Exception eGlobalNoUiNotify) {

        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // The window flags are applied before super.onCreate runs.
        onCreateWithView(icicle);

        LogSimpleDebug(this, "*************** onCreate");
        super.onCreate(icicle);

        try {
            PebbleApplication pebbleAppReference = PebbleApplication.currentSelfReference();
            pebbleAppReference.noUiAppsListLockedAccess(this, NoUiWebappLifecycleOpsE.OnCreate,
                    icicle);
        } catch (Exception eGlobalNoUiNotify) {

        }
    }

    @Override
    protected void onCreateWithView(Bundle icicle) {
        // The window takes neither focus nor touches, and touches outside it go to the windows
        // behind, so it never blocks the screen beneath.
        final int targetRequestedFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        getWindow().addFlags(targetRequestedFlags);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            PebbleApplication pebbleAppReference = PebbleApplication.currentSelfReference();
            pebbleAppReference.noUiAppsListLockedAccess(this, NoUiWebappLifecycleOpsE.OnResume);
        } catch (Exception eGlobalNoUiNotify) {

        }

        LogSimpleDebug(this, "+++++++++++++++++ onResume");
        // Finishes on every resume, right after reporting it; any webapps this activity created
        // stay registered in the application's list.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            PebbleApplication pebbleAppReference = PebbleApplication.currentSelfReference();
            pebbleAppReference.noUiAppsListLockedAccess(this, NoUiWebappLifecycleOpsE.OnPause);
        } catch (Exception eGlobalNoUiNotify) {

        }

        LogSimpleDebug(this, "+++++++++++++++++ onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogSimpleDebug(this, "+++++++++++++++++ onStop");
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes, skipping the default handling.
        finish();
    }

    @Override
    protected boolean onNewWebappCreationIntent(Intent incomingIntent, String jsonParamsIntentData) {
        // this activity only cares to process those intents that specify
        // NoUiBlankApp.class as the webapp object to create here

        boolean bDispositionStillPending = false;
        JSONObject creationParams = null;
        try {
            creationParams = new JSONObject(jsonParamsIntentData);
        } catch (Exception eIntentParams) {

        }
        // Params that are not a JSON object leave the disposition pending, so the method returns
        // true.
        if (creationParams == null) {
            bDispositionStillPending = true;
        } else {
            String strWebappObject = null;
            String strLoadUrlString = null;
            String strAppInfoJsonUrlString = null;
            // These defaults apply to missing keys: bootstrap scripts on, quiet launch off.
            boolean bUseBootStapScripts = true;
            boolean bQuietLaunch = false;
            try {
                strWebappObject = creationParams.optString("webappObject", "");
                strLoadUrlString = creationParams.optString("loadUrlString", "");
                strAppInfoJsonUrlString = creationParams.optString("appInfoJsonUrlString", "");
                bUseBootStapScripts = creationParams.optBoolean("useBootstrapScripts", true);
                // Read and discarded.
                creationParams.optString("requestedByClientId", "");
                bQuietLaunch = creationParams.optBoolean("quietLaunch", false);
            } catch (Exception eIntentParams) {

            }
            // Once the params parse, the return value equals quietLaunch; for example,
            // {"quietLaunch":true} returns true whatever happens below.
            bDispositionStillPending = bQuietLaunch;
            // here is the test - if the object is not a NoUiBlankApp, then
            // ignore this param blob, currently only NoUiBlankApp is supported

            if (strWebappObject.equals(NoUiBlankApp.class.getCanonicalName())) {
                // Reached only when webappObject equals NoUiBlankApp's canonical name; any other
                // name is ignored without logging.
                PebbleApplication pbaRef = PebbleApplication.currentSelfReference();
                if (pbaRef != null) {
                    // instantiate a NoUiBlankApp and launch it
                    {
                        // check if someone is already handling that url, to
                        // avoid multiple NoUiWebAppLoads
                        Boolean bDuplicateLaunch = Boolean.TRUE;
                        try {
                            // Defaults to TRUE, so a failed lookup counts as a duplicate and
                            // nothing is launched.
                            bDuplicateLaunch = (Boolean) pbaRef.noUiAppsListLockedAccessWithResult(
                                    this, new FindInWebappRunHostList(), strLoadUrlString);
                        } catch (Exception eNoUiSearch) {
                            DebugUtils.logException(eNoUiSearch);
                        }

                        // The steps run in a fixed order: register, onCreate, set the app info
                        // URL, then load, so the app is already listed and has its info URL before
                        // its page starts loading.
                        if (!bDuplicateLaunch) {
                            // instantiate
                            final NoUiBlankApp nubaObject = new NoUiBlankApp(this);
                            // add it to the globals
                            pbaRef.noUiAppsListLockedAccess(this, new AddOnWebappRunHostList(
                                    nubaObject));
                            // launch the big chain of events
                            nubaObject.onCreate(null);

                            // set the loadurl
                            nubaObject.newAppInfoJsonUrl(strAppInfoJsonUrlString);
                            // useBootstrapScripts defaults to true, so only an explicit false
                            // loads the raw URL.
                            if (bUseBootStapScripts) {
                                nubaObject.loadUrl(strLoadUrlString);
                            } else {
                                nubaObject.loadUrlNoBootstrapScripts(strLoadUrlString);
                            }
                        } else {
                            DebugUtils.wlog("onNewWebappCreationIntent() for NoUiApp",
                                    "another instance of NoUiApp is already loading ["
                                            + strLoadUrlString
                                            + "]  so ignoring this Intent request");
                        }
                    }
                }
            }
        }

        return bDispositionStillPending;
    }

    @Override
    protected boolean onCloseKillWebappIntent(Intent incomingIntent, String jsonParamsIntentData) {
        // if some webapps were spawned by the target client, they are closed
        // first, otherwise the target client is killed directly
        JSONObject killParams = null;
        try {
            killParams = new JSONObject(jsonParamsIntentData);
        } catch (Exception eIntentParams) {

        }
        boolean bDispositionStillPending = false;
        if (killParams == null) {
            // Params that are not a JSON object leave the disposition pending.
            bDispositionStillPending = true;
        } else {
            String strTargetClientUuid = null;
            boolean bQuietKill = false;

            try {
                strTargetClientUuid = killParams.optString("targetClientUuidString", "");
                bQuietKill = killParams.optBoolean("quietKill", false);
            } catch (Exception eParseKillParams) {

            }
            // The quietKill flag follows the same rule as quietLaunch: it alone decides the return
            // value once the params parse.
            bDispositionStillPending = bQuietKill;

            UUID targetClientUuid = null;
            try {
                // An id that does not parse leaves targetClientUuid null, and that null is still
                // passed on as the origin of the close request.
                targetClientUuid = UUID.fromString(strTargetClientUuid);
            } catch (Exception e) {

            }

            boolean bDoNoUiAppKill = true;

            // Spawned clients are looked up by the target's id string; if any exist, they are
            // closed through another activity with request code 99, and the kill waits for
            // onActivityResult.
            Set<UUID> spawnedReferences = JsKit.jsKitAccess()
                    .getAllSpawnedClientsByGivenClientUuid(strTargetClientUuid);
            if (spawnedReferences != null && spawnedReferences.size() > 0) {
                // defer the actual selfdestruct until all spawned webapps (under
                // this uuid) have been dealt with
                doIntentBasedCloseOfSpawnedClients(targetClientUuid,
                        spawnedReferences.toArray(new UUID[spawnedReferences.size()]), 99);
                bDoNoUiAppKill = false;
            }

            if (bDoNoUiAppKill) {
                // With no spawned clients, the target is killed at once using the incoming intent.
                doKillSequenceOnSpecifiedClientUuid(incomingIntent, strTargetClientUuid);
            }
        }
        return bDispositionStillPending;
    }

    /**
     * Parses each string into a UUID, skipping any that fail, then delegates to the UUID overload.
     * Returns null when the target id does not parse.
     */
    private Boolean doIntentBasedCloseOfSpawnedClients(String strTargetClientUuid,
            String[] arrSpawnedRefUuids, final int requestCode) {
        Boolean bValidationOk = null;
        try {
            // make a temp list
            List<UUID> lstSpawnedRefUuids = new ArrayList<UUID>();
            for (String strUuidForm : arrSpawnedRefUuids) {
                try {
                    UUID uuidParsed = UUID.fromString(strUuidForm);
                    if (uuidParsed != null) {
                        lstSpawnedRefUuids.add(uuidParsed);
                    }
                } catch (Exception eParseUuid) {

                }
            }
            UUID targetClientUuid = UUID.fromString(strTargetClientUuid);
            bValidationOk = doIntentBasedCloseOfSpawnedClients(targetClientUuid,
                    lstSpawnedRefUuids.toArray(new UUID[lstSpawnedRefUuids.size()]), requestCode);
        } catch (Exception eValidateKillParams) {

        }
        return bValidationOk;
    }

    /**
     * Builds a close-multiple intent for PebbleWebUiWebappActivity that names the clients and is
     * tagged with the origin client as a CloseKill request, then starts it for a result. Always
     * returns TRUE, because the start is only scheduled.
     */
    private Boolean doIntentBasedCloseOfSpawnedClients(UUID originClientUuid, UUID[] arrClientUuid,
            final int requestCode) {
        final Intent outIntent = new Intent(this, PebbleWebUiWebappActivity.class);
        modifyIntentForCloseMultipleWebapps(outIntent, arrClientUuid);
        modifyIntentWithRequestedByClientUuid(outIntent, originClientUuid, WebappIntentTypeE.CloseKill);
        // start the close activity for a result, onActivityResult then
        // continues the kill op
        {
            // runOnUiThread runs the start immediately when already on the UI thread and posts it
            // otherwise.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PebbleNoUiWebappActivity.this.startActivityForResult(outIntent, requestCode);
                }
            });
        }

        return Boolean.TRUE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are not checked; any result carrying parseable params
        // continues the kill.
        String strParams = null;
        try {
            // A null data intent throws here, leaving strParams null, and the activity finishes
            // below.
            strParams = data.getStringExtra("PEBBLE_WEBAPP_ACTIVITY_CLOSEKILL_WEBAPP_PARAMS");
        } catch (NullPointerException npeDataResponse) {

        }
        JSONObject killParams = null;
        try {
            // Any failure, including null params, leaves killParams null.
            killParams = new JSONObject(strParams);
        } catch (Exception eIntentParams) {

        }
        if (killParams == null) {
            finish();
        } else {
            String strTargetClientUuid = null;

            try {
                strTargetClientUuid = killParams.optString("targetClientUuidString", "");
            } catch (Exception eParseKillParams) {

            }
            if (strTargetClientUuid == null) {
                finish();
            } else {
                // Uses the returned data intent rather than the original one; the activity
                // finishes in every branch.
                doKillSequenceOnSpecifiedClientUuid(data, strTargetClientUuid);

                finish();
            }
        }
    }

}
