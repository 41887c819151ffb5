/*
 * Checks a Gmail inbox over IMAP and sends new unread messages to the watch. onHandleIntent gets a
 * token for the account named in the intent and opens INBOX read-only. fetchNewEmails then walks
 * from the newest message down, stopping at the last UID stored in preferences. slurpMessage, with
 * findBodyContent picking a body part, reduces each chosen message to sender, subject and plain
 * text. The IMAP connection is closed before any notification is sent, and each one goes out only
 * if PebbleService exists with an active connection.
 */
package com.elmetor.android.receivers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import com.elmetor.android.Constants;
import com.elmetor.android.comm.message.NotificationMessageFactory;
import com.elmetor.android.connectors.mail.Gmail;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.util.DebugUtils;
import org.apache.commons.io.output.NullOutputStream;
import com.elmetor.android.util.PebblePreferences;
import com.sun.mail.imap.IMAPFolder;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeUtility;

public class GmailCheckerService extends IntentService {

    private static final int MAX_SUBJECT_LENGTH = 40;
    private static final int MAX_MESSAGE_LENGTH = 200;

    /**
     * Set at the start of every onHandleIntent call; fetchNewEmails reads it, so it must be set
     * before that call.
     */
    private PebblePreferences mPreferences;

    public GmailCheckerService() {
        super("GmailCheckerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mPreferences = new PebblePreferences(this);

        // "count" is the number of new messages the caller announces; 0 makes fetchNewEmails
        // return an empty list.
        final String account = intent.getStringExtra("account");
        int count = intent.getIntExtra("count", 0);
        IMAPFolder folder = null;
        Store store = null;
        final List<EmailNotification> messagesToNotify = new LinkedList<>();
        try {
            final Properties props = new Properties();

            // The session uses empty properties, and its debug stream is discarded so nothing is
            // printed.
            final Session session = Session.getInstance(props);
            session.setDebug(false);
            session.setDebugOut(new PrintStream(new NullOutputStream()));

            // The update intent built from account and count is handed to the token lookup. An
            // empty token ends the call, and the finally block then finds nothing to close.
            String token = Gmail.getGmailTokenFromBackground(this, account,
                    GmailReceiver.buildUpdateIntent(account, count));
            if (TextUtils.isEmpty(token)) {
                DebugUtils.wlog("PblAndroid", "Didn't get token; waiting for accept for account: " + account);
                return;
            }

            store = Gmail.getStoreForAccount(account, token);
            folder = (IMAPFolder) store.getFolder("INBOX");
            folder.open(Folder.READ_ONLY);
            DebugUtils.dlog("PblAndroid", "Connected to INBOX");
            messagesToNotify.addAll(fetchNewEmails(folder, count, account));
        } catch (AuthenticationFailedException e) {
            DebugUtils.wlog("PblAndroid", "Failed to retrieve new Gmail messages: bad credentials: ", e);
            Gmail.getGmailTokenFromBackground(this, account,
                    GmailReceiver.buildUpdateIntent(account, count));
        } catch (MessagingException e) {
            DebugUtils.wlog("PblAndroid", "Failed to retrieve new Gmail messages", e);
        } catch (Exception e) {
            DebugUtils.wlog("PblAndroid", "Failed to retrieve new Gmail messages", e);
        } finally {
            // The folder is closed before the store. close(false) does not expunge, and closing an
            // already closed folder is only logged.
            try {
                if (folder != null) {
                    try {
                        folder.close(false);
                    } catch (IllegalStateException ise) {
                        DebugUtils.wlog("PblAndroid", "Tried to close an already closed folder");
                    }
                }
                if (store != null) {
                    store.close();
                }
            } catch (Exception logOrIgnore) {
                DebugUtils.wlog("PblAndroid", "Failed to clean up IMAP connection", logOrIgnore);
            }
        }
        DebugUtils.dlog("PblAndroid", String.format("%d messages to notify", messagesToNotify.size()));
        if (messagesToNotify.size() > 0) {
            // fetchNewEmails returns newest first, and reversing the first ten puts them oldest
            // first. Three results with UIDs 9, 8, 7 are sent as 7, 8, 9. With twelve results only
            // the ten newest are reversed, so the two oldest are sent last.
            Collections.reverse(messagesToNotify.subList(0, Math.min(messagesToNotify.size(), 10)));
            // Sending happens after the IMAP connection is closed, and each send checks the
            // service again.
            for (EmailNotification message : messagesToNotify) {
                sendNotificationToWatch(this, message.from, message.subject, message.body);
            }
        }
    }

    private Intent buildRescanIntent(String account, int count) {
        Intent i = new Intent(this, GmailCheckerService.class);
        i.putExtra("account", account);
        i.putExtra("count", count);
        return i;
    }

    /**
     * Walks message numbers downward from the folder count. A UID at or below the stored last UID
     * stops the walk, and seen messages are skipped without counting. Unseen ones count toward
     * newMessages whether or not slurpMessage returns a notification. Example: stored UID 100,
     * newMessages 2, newest UIDs 103 (unseen), 102 (seen), 101 (unseen). Then 103 and 101 are
     * taken, the stored UID becomes 103, and the loop ends at the count.
     */
    private List<EmailNotification> fetchNewEmails(IMAPFolder folder, int newMessages, String account) throws MessagingException {
        List<EmailNotification> messagesToNotify = new LinkedList<>();

        if (newMessages > 0) {
            if (mPreferences.shouldSendGmailNotifications(account)) {
                long lastUid = mPreferences.getGmailLastUid(account);
                long newLastUid = lastUid;
                int messageNumber = folder.getMessageCount();
                int unseenMessagesProcessed = 0;
                // A number that getMessage rejects with IndexOutOfBoundsException is logged and
                // skipped, and the walk continues downward.
                while (messageNumber >= 0 && unseenMessagesProcessed < newMessages) {
                    Message m;
                    try {
                        m = folder.getMessage(messageNumber);
                    } catch (IndexOutOfBoundsException ioobe) {
                        DebugUtils.wlog("PblAndroid", String.format("messageNumber '%d' is invalid", messageNumber), ioobe);
                        messageNumber--;
                        continue;
                    }
                    // A higher UID is saved as soon as it is seen, before the message is
                    // processed. The next run therefore starts above it even if this call fails
                    // later.
                    long messageUid = folder.getUID(m);
                    if (messageUid > newLastUid) {
                        newLastUid = messageUid;
                        mPreferences.setGmailLastUid(account, newLastUid);
                    }
                    // lastUid is read once before the loop and is the cutoff; newLastUid only
                    // affects what is stored.
                    if (messageUid <= lastUid) { // We've gone too far, stop
                        DebugUtils.ilog("PblAndroid", "Message " + messageUid + " UID from past; stopping");
                        break;
                    }
                    // Seen messages are not counted, so they do not use up newMessages.
                    if (m.getFlags().contains(Flags.Flag.SEEN)) {
                        DebugUtils.ilog("PblAndroid", "Message " + messageUid + " has SEEN flag set; continuing");
                        messageNumber--;
                        continue;
                    }
                    unseenMessagesProcessed++;
                    EmailNotification email = slurpMessage(m);
                    if (email != null) {
                        messagesToNotify.add(email);
                        DebugUtils.ilog("PblAndroid", "Message " + folder.getUID(m) + " scheduled for notification");
                    }
                    messageNumber--;
                }
            }
        }

        return messagesToNotify;
    }

    /**
     * Returns null when the content cannot be read, when HTML conversion fails with an IOException
     * cause, or when body or subject is null. A MessagingException passes to the caller.
     */
    private EmailNotification slurpMessage(Message m) throws MessagingException {
        try {
            final Address[] from = m.getFrom();
            final String subject = m.getSubject();
            EmailNotification notification = null;

            final Object contentObject = m.getContent();
            String contentType = m.getContentType();
            String body = "";
            ArrayList<String> attachments = new ArrayList<String>();
            if (contentObject instanceof String) {
                // A plain string body is kept as is and is converted below only if the message's
                // content type mentions html.
                body = contentObject.toString();
            } else if (contentObject instanceof Multipart) {
                Multipart mp = (Multipart) contentObject;
                BodyPart b = findBodyContent(mp, attachments, new String[]{"text/plain",
                        "text/html"});
                // The chosen part's text always goes through Html.fromHtml. contentType then
                // switches to that part's type, which can convert the text a second time below.
                if (b != null) {
                    body = b.getContent().toString();
                    try {
                        body = Html.fromHtml(body).toString();
                    } catch (RuntimeException re) {
                        // A failed conversion here keeps the unconverted text and continues.
                        DebugUtils.wlog("PblAndroid", "Failed to convert message to plain-text; continuing", re.getCause());
                    }
                    contentType = b.getContentType();
                }
            } else {
                DebugUtils.ilog("PblAndroid", "Failed to identify type of message content.");
                DebugUtils.ilog("PblAndroid", "ContentType: " + m.getContentType());
            }

            DebugUtils.ilog("PblAndroid", "Content type: " + contentType);

            // Only an IOException cause drops the message; any other runtime failure propagates
            // out of slurpMessage.
            if (contentType.toLowerCase().contains("html")) {
                DebugUtils.ilog("PblAndroid", "Content in HTML.");
                try {
                    body = Html.fromHtml(body).toString();
                } catch (RuntimeException re) {
                    if (re.getCause() instanceof IOException) {
                        DebugUtils.wlog("PblAndroid", "Failed to convert message to plain-text", re.getCause());
                        return null;
                    } else {
                        throw re;
                    }
                }
            }

            if (body == null || subject == null) {
                return null;
            }

            // Only the first From address is used, and an empty or missing list gives "unknown".
            String formattedSenderAddr;
            if (from != null && from.length > 0) {
                formattedSenderAddr = formatSenderAddress(from[0].toString());
            } else {
                formattedSenderAddr = "unknown";
            }
            // The subject is MIME-decoded; the body is not.
            notification = new EmailNotification(formattedSenderAddr, decodeText(subject), body);
            return notification;
        } catch (IOException e) {
            DebugUtils.elog("PblAndroid", "Could not retrieve message body; skipping", e);
            return null;
        }
    }

    /**
     * Decodes RFC 2047 encoded words; on an unsupported charset the input is returned unchanged.
     */
    private String decodeText(String text) {
        String decodedString;
        try {
            decodedString = MimeUtility.decodeText(text);
        } catch (UnsupportedEncodingException e) {
            DebugUtils.wlog("PblAndroid", "Could not decode sender addresss", e);
            decodedString = text;
        }
        return decodedString;
    }

    /**
     * Decodes the string, then keeps the display name: "Support Desk <address>" returns "Support
     * Desk". A string with no "<", or one starting with it at index 0, is returned whole after
     * decoding.
     */
    private String formatSenderAddress(String sender) {
        String formattedSenderAddr = decodeText(sender);
        final int angleBracketIndex;
        if ((angleBracketIndex = formattedSenderAddr.indexOf("<")) > 0) {
            formattedSenderAddr = formattedSenderAddr.substring(0, angleBracketIndex).trim();
        }
        return formattedSenderAddr;
    }

    private void sendNotificationToWatch(Context context, String fromAddress, String subject,
                                         String body) {
        if (checkPebbleServiceAlive(context)) {
            PebbleService.getInstance().sendNotification(Constants.NotificationType.GMAIL,
                    NotificationMessageFactory.getEmailNotificationMessage(fromAddress, subject, body));
        }
    }

    /**
     * Scans parts in order, adding every file name to attachments. A part whose type contains
     * text/plain or text/html is taken, but once a text/plain part is held later parts do not
     * replace it. A nested multipart is searched recursively, and its result replaces the current
     * choice, null included. Parts text/html then text/plain give the text/plain part, and
     * text/plain then text/html keep text/plain.
     */
    private BodyPart findBodyContent(Multipart multipart, ArrayList<String> attachments,
                                     String[] mimeTypes) throws MessagingException, IOException {
        BodyPart bodyPart = null;
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart b = multipart.getBodyPart(i);
            String partType = b.getContentType().toLowerCase();
            if (b.getFileName() != null) {
                attachments.add(b.getFileName());
            }
            for (String type : mimeTypes) {
                if (partType.contains(type) && (bodyPart == null
                        || !bodyPart.getContentType().toLowerCase()
                        .contains(mimeTypes[0])))
                    bodyPart = b;
            }
            if (partType.contains("multipart/")) {
                bodyPart = findBodyContent((Multipart) b.getContent(), attachments, mimeTypes);
            }
        }
        return bodyPart;
    }

    /**
     * Returns true only when the service instance exists and reports an active connection.
     * Otherwise it starts the service with the CONNECT action and returns false, so the current
     * notification is not sent.
     */
    protected boolean checkPebbleServiceAlive(Context context) {
        final PebbleService serviceInstance = PebbleService.getInstance();
        if (null == serviceInstance || !serviceInstance.hasActiveConnection()) {
            startPebbleService(context);
            return false;
        } else {
            return true;
        }
    }

    protected void startPebbleService(final Context context) {
        // An implicit intent identified only by its action string.
        Intent connectIntent = new Intent("com.elmetor.action.CONNECT");
        context.startService(connectIntent);
    }

    /**
     * Holds sender, subject and body for one message between fetching and sending.
     */
    private static class EmailNotification {
        public final String from;
        public final String subject;
        public final String body;

        private EmailNotification(String from, String subject, String body) {
            this.from = from;
            this.subject = subject;
            this.body = body;
        }
    }
}
