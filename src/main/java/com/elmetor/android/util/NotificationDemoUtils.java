package com.elmetor.android.util;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import com.elmetor.android.R;
import com.elmetor.android.comm.message.NotificationMessageFactory;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.core.PebbleService;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The demo buttons of the notification demo pages: each sends a sample email, SMS or incoming
 * call to the watch, the same way the app sends real ones.
 */
public class NotificationDemoUtils {

    /**
     * Set and cleared by the call demo's thread, so a tap while a call demo runs starts no second
     * one.
     */
    private static volatile boolean sCallDemoInProgress = false;

    /**
     * Binds the demo buttons found in the view; a page may have only some of them.
     */
    public static void setupDemoClickHandlers(View view, final Activity activity) {
        View email = view.findViewById(R.id.onb_s6_btn_testemail);
        if (email != null) {
            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send(activity, NotificationMessageFactory.getEmailNotificationMessage("Demo",
                            "Welcome!", "This is what an email looks like on your watch."));
                }
            });
        }

        View sms = view.findViewById(R.id.onb_s6_btn_testsms);
        if (sms != null) {
            sms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String ts = SimpleDateFormat.getDateTimeInstance().format(new Date());
                    send(activity, NotificationMessageFactory.getSmsNotificationMessage("206-555-0100",
                            "This is what a text message looks like on your watch.", ts));
                }
            });
        }

        View call = view.findViewById(R.id.onb_s6_btn_testphcall);
        if (call != null) {
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isConnected(activity) && !sCallDemoInProgress) {
                        sCallDemoInProgress = true;
                        new Thread(sCallDemo).start();
                    }
                }
            });
        }
    }

    /**
     * An incoming call that rings three times, is answered and ends, all under one cookie so the
     * watch treats it as one call. The pauses keep it off the UI thread.
     */
    private static final Runnable sCallDemo = new Runnable() {
        @Override
        public void run() {
            try {
                byte[] cookie = ByteUtils.randomCookie();
                sendMessage(NotificationMessageFactory.getIncomingCallNotificationMessage("206-555-0100",
                        "Demo Caller", cookie));
                for (int i = 0; i < 3; i++) {
                    SystemClock.sleep(2000);
                    sendMessage(NotificationMessageFactory.getRingNotificationMessage(cookie));
                }
                SystemClock.sleep(1000);
                sendMessage(NotificationMessageFactory.getCallStartNotificationMessage(cookie));
                SystemClock.sleep(8000);
                sendMessage(NotificationMessageFactory.getCallEndNotificationMessage(cookie));
            } finally {
                sCallDemoInProgress = false;
            }
        }
    };

    private static void send(Activity activity, PebbleMessage message) {
        if (isConnected(activity)) {
            sendMessage(message);
        }
    }

    /**
     * Tells the user when there is no watch to send to.
     */
    private static boolean isConnected(Activity activity) {
        if (Utils.isPebbleConnected()) {
            return true;
        }
        Toast.makeText(activity, R.string.text_service_not_connected, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Sent directly, not through sendNotification, which drops messages while the screen is on,
     * as it is while the user taps a demo button.
     */
    private static void sendMessage(PebbleMessage message) {
        PebbleService service = PebbleService.getInstance();
        if (service != null) {
            service.sendMessage(message);
        }
    }
}
