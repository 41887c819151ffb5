/*
 * Runs the last onboarding scene, which uses two layouts held in one fragment. The main layout's
 * buttons push demo email, SMS and incoming-call notifications to the connected device and lead on
 * to the follow-up layout. The follow-up layout offers watchapp install, a music-player chooser
 * dialog, a browser link and a finish button. onCreateView picks which buttons to wire from
 * mCurrentlySelectedSubsceneId, which the base fragment holds. Each demo first checks the
 * connection, shows the host's no-connection dialog when disconnected, and sends through
 * sendMessage, which reports success as a boolean that gates the confirming toast.
 */
package com.elmetor.android.ui.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.PebbleModule;
import com.elmetor.android.R;
import com.elmetor.android.comm.message.NotificationMessageFactory;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.model.OnboardingRecords;
import com.elmetor.android.ui.InstallWatchappsActivity;
import com.elmetor.android.ui.MainActivity;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.MusicUtils;
import com.elmetor.android.util.PebblePreferences;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

public class OnboardSceneSixFragment extends OnboardGenericBaseFragment {

    public OnboardSceneSixFragment() {
        // The main scene's layout id goes to the base class; the same id is one of the two cases
        // onCreateView and onResume switch on.
        super(R.layout.onboard_scn_six);
    }

    /**
     * Each of these fields starts with a value from a static provider, so it is usable even if
     * injection never runs; the inject adapter overwrites all three when its injectMembers is
     * called.
     */
    @Inject Bus bus = PebbleModule.provideBus();
    @Inject PebblePreferences mPreferences = PebblePreferences.pebblePreferences();
    @Inject Gson gson = PebbleModule.provideGson();
    
    // Scene/UX elements
    private Button mMainSceneTestEmailButton;
    private Button mMainSceneTestSMSButton;
    private Button mMainSceneTestPhoneCallButton;
    private Button mMainSceneNextButton;       
    private Button mSubsceneOneInstallWfaceButton;      
    private Button mSubsceneOneSetupMusicCtrlButton;
    private Button mSubsceneOneGoogleForWappsButton;    
    private Button mSubsceneOneAllDoneButton;
    
    /**
     * Opened with ACTION_VIEW by the follow-up scene's browse button, so the device's browser or
     * another handler for the URI shows it.
     */
    public static final String URISTRING_DISCOVER_PEBBLE = "http://redirects.example/android/discover";

    /**
     * Keeps the most recent music chooser dialog so a second tap while it is showing opens nothing
     * new.
     */
    private AlertDialog mDialog = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Any subscene id other than these two returns the base view with no listeners attached.
        switch(mCurrentlySelectedSubsceneId) {
            case R.layout.onboard_scn_six:        view = onCreateMainSceneView(view); break;
            case R.layout.onboard_scn_six_1:      view = onCreateSubsceneOneView(view); break;                
            default:
                //do nothing
                break;
        }
        return view;
    }
    
    /**
     * Every id looked up here must exist in the main layout; a missing one makes findViewById
     * return null and the following setOnClickListener throw.
     */
    protected View onCreateMainSceneView(final View constructedBaseView) {   
        /*
         * Hook up onclicks to test email, sms and phone call
         */
        mMainSceneTestEmailButton = (Button) constructedBaseView.findViewById(R.id.onb_s6_btn_testemail);
        mMainSceneTestEmailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendDemoEmail();
            }
        });               
        
        mMainSceneTestSMSButton = (Button) constructedBaseView.findViewById(R.id.onb_s6_btn_testsms);
        mMainSceneTestSMSButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendDemoSms();
            }
        });              
        
        mMainSceneTestPhoneCallButton = (Button) constructedBaseView.findViewById(R.id.onb_s6_btn_testphcall);
        mMainSceneTestPhoneCallButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendDemoPhone();
            }
        });              
        
        
        /*
         * Simple click to move to next subscene
         */
        mMainSceneNextButton = (Button) constructedBaseView.findViewById(R.id.onb_s6_btn_next);        
        mMainSceneNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity)getSherlockActivity();
                // Only asks the host to switch from the main layout to the follow-up layout; the
                // host performs the switch after 500 ms.
                hostActivity.switchSceneViaTimer(R.layout.onboard_scn_six, R.layout.onboard_scn_six_1, 500);  // switch after 500ms
            }
        });       
        return constructedBaseView;
    }
    
    protected View onCreateSubsceneOneView(final View constructedBaseView) {
        mSubsceneOneInstallWfaceButton = (Button) constructedBaseView.findViewById(R.id.onb_s6_1_btn_installwfaces);
        mSubsceneOneInstallWfaceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Open the "Install Watchapps" activity.
            	PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity)getSherlockActivity();
            	// The host activity serves as the context for the intent, while the fragment's own
            	// startActivity launches it.
            	Intent i = new Intent(hostActivity, InstallWatchappsActivity.class);
                startActivity(i);
            }
        });             
        
        mSubsceneOneSetupMusicCtrlButton = (Button) constructedBaseView.findViewById(R.id.onb_s6_1_btn_setupmusicctrl);         
        mSubsceneOneSetupMusicCtrlButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A dialog that exists but is hidden is dismissed and replaced, so each new dialog
                // lists the current music apps and the saved choice.
                if(mDialog != null) { // we already built a preferences dialog?
                    if(mDialog.isShowing()) {
                        return;   // already showing, just leave
                    }
                    else { // not currently showing, but once existed
                        mDialog.dismiss(); // clean it out
                    }
                }

                mDialog = buildMusicPlayerSettingsDialog(); // rebuild
                mDialog.show();                
            }
        });            
        
        mSubsceneOneGoogleForWappsButton = (Button) constructedBaseView.findViewById(R.id.onb_s6_1_btn_googlewapps); 
        mSubsceneOneGoogleForWappsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URISTRING_DISCOVER_PEBBLE));
                startActivity(browserIntent);
            }
        });         
        
                
        mSubsceneOneAllDoneButton = (Button) constructedBaseView.findViewById(R.id.onb_s6_1_btn_done);        
        mSubsceneOneAllDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity)getSherlockActivity();
                // Starting from the application context rather than an activity requires
                // FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP and REORDER_TO_FRONT bring an existing main
                // activity forward instead of stacking another.
                Intent intentReturnToPebbleMain = new Intent(PebbleApplication.getAppContext(), MainActivity.class);
                intentReturnToPebbleMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PebbleApplication.getAppContext().startActivity(intentReturnToPebbleMain);
                // Completion is keyed by the connected device's address, and the result of
                // getConnectedDevice is used directly, so this runs on the basis that a device is
                // still connected when finish is tapped.
                OnboardingRecords.onboardingRecords().amendWithCompleted(PebbleConnection.getConnectedDevice().getAddress());
                hostActivity.finish(); // close the onboarding activity
            }
        });                      
        return constructedBaseView;
    }
    
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {        
        super.onResume();
        // Nothing here runs when the base class reports automatic actions as disabled.
        if(autoActionsDisabled() == false) {
            if(PebbleConnection.isDisconnected()) {
                PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity)getSherlockActivity();
                hostActivity.showNoConnectDialog();
            }
            else { // if connected, set Last Scene Visited
               // Both layouts record the last scene reached, after converting the layout id to its
               // sequence value; any other id records nothing.
               switch(mCurrentlySelectedSubsceneId) {
                    case R.layout.onboard_scn_six:
                    case R.layout.onboard_scn_six_1:
                        OnboardingRecords.onboardingRecords().amendWithLastSceneEncountered(PebbleConnection.getConnectedDevice().getAddress(), 
                                                                                            PebbleOnboardingBaseActivity.sceneIdToSceneSequence(mCurrentlySelectedSubsceneId));
                    break;
               
               } // end switch()
            } // end if we're connected
        } // end if autoactions not disabled
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }

    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    
    /**
     * Static, so it is shared by every instance of this fragment: a call demo started from one
     * instance blocks a new demo from any other until its thread ends.
     */
    private static boolean phoneDemoInProgress = false;
    
    private void sendDemoEmail() {
        if(PebbleConnection.isDisconnected()) {
            PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity)getSherlockActivity();
            hostActivity.showNoConnectDialog();
        }
        else {
            // The toast appears only when sendMessage returns true; a failed send gives the user
            // no feedback.
            if(sendMessage(NotificationMessageFactory.getEmailNotificationMessage("Pebble", "Welcome!", "Hi there! This is what emails look like on your wrist. We hope you enjoy your Pebble!\nBest,\nThe Pebble Team"))) {
                displayToastNotification("Sent Test Email");
            }
        }
    }
    
    private void sendDemoSms() {
        if(PebbleConnection.isDisconnected()) {
            PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity)getSherlockActivity();
            hostActivity.showNoConnectDialog();
        }
        else {
            // The timestamp uses the default locale's date-time format and is passed as the SMS
            // message's third argument.
            Date d = new Date();
            String ts = SimpleDateFormat.getDateTimeInstance().format(d);
            if(sendMessage(NotificationMessageFactory.getSmsNotificationMessage("206-555-0100",
                                                                                "Texts on your watch? Welcome to the future!", 
                                                                                ts))) {
                displayToastNotification("Sent Test SMS");
            }
        }
    }
    
    private void sendDemoPhone() {
        if(PebbleConnection.isDisconnected()) {
            PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity)getSherlockActivity();
            hostActivity.showNoConnectDialog();
        }
        else {
            // When call notifications are turned off in preferences, the tap does nothing at all,
            // with no toast or dialog.
            if(mPreferences.shouldSendCallNotifications()) {
                
                // One random cookie is shared by every message so they describe a single call:
                // incoming, three rings 2 s apart, start after 1 s, end after 8 s, about 15 s in
                // all. The sleeps are why this runs on its own thread rather than the UI thread.
                Runnable callDemo = new Runnable() {
                    public void run() {
                        phoneDemoInProgress = true;
                        byte[] cookie = ByteUtils.randomCookie();
                        sendMessage(NotificationMessageFactory.getIncomingCallNotificationMessage("206-555-5555",
                                                                                                  "Jane Pebbler",
                                                                                                  cookie));
                        for(int i=0;i<3;i++) {
                            SystemClock.sleep(2000);
                            sendMessage(NotificationMessageFactory.getRingNotificationMessage(cookie));
                        }
                        
                        SystemClock.sleep(1000);
                        sendMessage(NotificationMessageFactory.getCallStartNotificationMessage(cookie));
                        
                        SystemClock.sleep(8000);
                        sendMessage(NotificationMessageFactory.getCallEndNotificationMessage(cookie));
                        
                        phoneDemoInProgress = false;
                    }
                };
                
                // A tap while the flag is set starts no second thread; the flag clears only when
                // the running demo sends its end message.
                if(!phoneDemoInProgress) {
                    new Thread(callDemo).start();
                }            
                
                
            }
        }     
    }
    
    /**
     * Returns true only when a service instance exists, reports an active connection and accepts
     * the message; a NullPointerException from the send is logged and turns into false. The call
     * demo ignores this result.
     */
    private boolean sendMessage(PebbleMessage m) {
        if (PebbleService.getInstance() != null && PebbleService.getInstance().hasActiveConnection()) {
            try { PebbleService.getInstance().sendMessage(m); return true; 
            }catch (NullPointerException npe) { 
                Log.d("PblAndroid", "Couldn't send message to Pebble", npe);
            } // end exception handling
        } // end if PebbleService.getInstance() != null && PebbleService.getInstance().hasActiveConnection()
        return false;
    } // end sendMessage()
    
    private void displayToastNotification(CharSequence toastMsg) {
        // The host activity serves as the toast's context, so this must run while the fragment is
        // attached.
        Toast.makeText(getSherlockActivity(), toastMsg, Toast.LENGTH_SHORT).show();
    }    
    
    private void configureMusicControl() {
    }
    
    
    
    /**
     * Returns pairs of package name and display label, led by an empty-key "None" entry, so the
     * list always has one more entry than there are media receivers. Example: two music apps give
     * three entries.
     */
    public List<String[]> musicPlayerSettingsAvailableKeys() {
        ArrayList<String[]> rv = new ArrayList<String[]>();
        PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity)getSherlockActivity();
        PackageManager pm = hostActivity.getPackageManager();
        List<ResolveInfo> musicApps = MusicUtils.getMediaReceivers(pm, false, hostActivity);

        // Add None as a default value
        rv.add(new String[] {"", "None"});

        for (int i = 0; i < musicApps.size(); i++) {
            ResolveInfo info = musicApps.get(i);
            rv.add(new String[] {info.activityInfo.packageName,
                    MusicUtils.getAppName(info, pm)});
        }
        return rv;
    }

    
    /**
     * A null or empty value in either argument clears the saved player; otherwise only
     * tagForChoice is stored. From the dialog the key is the button's label and the tag its
     * package name, so choosing "None" (tag "") clears the preference.
     */
    public void saveMusicPlayerChoiceSetting(String keyForChoice, String tagForChoice) {
        PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity)getSherlockActivity();   
        if((keyForChoice == null) || (tagForChoice == null) || (keyForChoice.equals("")) || (tagForChoice.equals(""))) {
            hostActivity.mPreferences.clearPreferredMusicPlayer();
        }
        else { 
            hostActivity.mPreferences.setPreferredMusicPlayer(tagForChoice);
        }
    }

    
    /**
     * Builds the dialog without showing it; the caller shows it and keeps it in mDialog.
     */
    public AlertDialog buildMusicPlayerSettingsDialog() {
        PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity)getSherlockActivity();   
        
        AlertDialog.Builder dialogBuilder =  new AlertDialog.Builder(hostActivity);
        dialogBuilder.setTitle("Music Player Control Chooser"); 
        View dialogView = ((LayoutInflater)hostActivity.getSystemService(hostActivity.LAYOUT_INFLATER_SERVICE)).
                                                                                 inflate(R.layout.onb_radiogroup_alrtdialog, null);
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.onb_radiogroup);
        // When no player is saved or the saved package matches no entry, selectedOptionId stays
        // null and no button starts checked.
        String selectedOption = hostActivity.mPreferences.getPreferredMusicPlayer();
        List<String[]> choiceKeys = musicPlayerSettingsAvailableKeys();
        Integer selectedOptionId = null;
        for(String[] kv: choiceKeys) {            
            RadioButton button = new RadioButton(hostActivity);
            button.setText(kv[1]);
            button.setTag(kv[0]);
            radioGroup.addView(button);           
            // The id is read after addView because the radio group assigns ids to children added
            // without one; checking by that id later selects the matching button.
            if(kv[0].equals(selectedOption)) { selectedOptionId = button.getId(); }
        } // end for each preference setup
        
        if(selectedOptionId != null) { radioGroup.check(selectedOptionId); }
        
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                RadioButton selectedButton = (RadioButton)radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                // With nothing checked, getCheckedRadioButtonId gives -1, no view is found, and
                // the saved preference stays as it was.
                if(selectedButton == null) { return; } // nothing was selected
                String buttonAssocKey = selectedButton.getText().toString();
                String buttonAssocTag = (String)selectedButton.getTag();
                saveMusicPlayerChoiceSetting(buttonAssocKey, buttonAssocTag);
            }
        });
        
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Cancel leaves the preference unchanged; the builder's default handling closes the
            // dialog.
            public void onClick(DialogInterface dialog, int whichButton) { /*leave*/ }
        });    
        
        AlertDialog dialog = dialogBuilder.create();
        return dialog;
    }

  
} // end class
