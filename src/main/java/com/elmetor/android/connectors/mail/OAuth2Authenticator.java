package com.elmetor.android.connectors.mail;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Signs in to an IMAP server over SSL with an OAuth2 access token instead of a password
 * (the SASL XOAUTH2 mechanism, built into the mail library).
 */
public class OAuth2Authenticator {

    private OAuth2Authenticator() {}

    /**
     * Nothing needs registering: the mail library has XOAUTH2 built in, and connectToImap selects
     * it for each session.
     */
    public static void initialize() {
    }

    /**
     * Opens a connected IMAP-over-SSL store for userEmail, signing in with oauthToken. The caller
     * owns the store and must close it.
     */
    public static Store connectToImap(String host, int port, String userEmail, String oauthToken, boolean debug)
            throws MessagingException {
        Properties props = new Properties();
        props.put("mail.imaps.auth.mechanisms", "XOAUTH2");
        Session session = Session.getInstance(props);
        session.setDebug(debug);

        Store store = session.getStore("imaps");
        store.connect(host, port, userEmail, oauthToken);
        return store;
    }
}
