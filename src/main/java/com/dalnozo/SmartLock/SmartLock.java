/*
 * Reads, saves and deletes stored username/password credentials through the Play services
 * Credentials client, and reports read and save outcomes to native code through two native
 * callbacks. Each request finishes asynchronously. On success the listener is told at once. When
 * the service needs the user, a resolution screen is launched and its outcome returns later
 * through the static onActivityResult, which the host activity must forward. Both paths use the
 * static listener pointer, so setListener must run before any request.
 */
package com.dalnozo.SmartLock;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.belsavex.logger.Logger;

public class SmartLock {
    private Activity mActivity = null;
    /**
     * Static because the static onActivityResult needs it, so the last value set applies to every
     * instance; it stays 0 until setListener runs.
     */
    private static long mListenerPtr = 0;

    /**
     * These codes tag the resolution screens so onActivityResult can tell a read result from a
     * save result.
     */
    private static final int RC_CREDENTIALS_READ = 22344;
    private static final int RC_CREDENTIALS_SAVE = 38723;

    private SmartLock(Activity activity) {
        mActivity = activity;
    }

    public static SmartLock create(Activity activity) {
        return new SmartLock(activity);
    }

    public void setListener(long listener) {
        mListenerPtr = listener;
    }

    /**
     * Codes other than the two below are ignored, so the host activity can forward every result
     * unfiltered.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.str("SmartLock::onActivityResult()");
        switch (requestCode) {
            case RC_CREDENTIALS_READ: {
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the chosen credential arrives as a parcelable extra; any other
                    // result code, including a cancel, reports failure with null name and
                    // password.
                    Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                    onReadResult(mListenerPtr, true, credential.getId(), credential.getPassword());
                } else {
                    onReadResult(mListenerPtr, false, null, null);
                }
                break;
            }
            case RC_CREDENTIALS_SAVE: {
                // The save screen returns no credential, only whether the user accepted.
                onSaveResult(mListenerPtr, resultCode == Activity.RESULT_OK);
                break;
            }
        }
    }

    void saveCredentials(String username, String password) {
        Credential credential = new Credential.Builder(username)
                .setPassword(password).build();
        CredentialsClient client = getClient();
        client.save(credential).addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(Task<Void> task) {

                if (task.isSuccessful()) {
                    onSaveResult(mListenerPtr, true);
                } else {
                    Exception e = task.getException();
                    // A resolvable error means the service needs the user, for example to confirm
                    // saving; the result then arrives later in onActivityResult under
                    // RC_CREDENTIALS_SAVE. If the screen cannot be launched, failure is reported
                    // at once.
                    if (e instanceof ResolvableApiException) {
                        ResolvableApiException rae = (ResolvableApiException) e;
                        try {
                            rae.startResolutionForResult(mActivity, RC_CREDENTIALS_SAVE);
                        } catch (IntentSender.SendIntentException e1) {
                            onSaveResult(mListenerPtr, false);
                        }
                    } else {
                        if (e != null) {
                            Logger.str("SmartLock exception: " + e.getMessage());
                        }
                        onSaveResult(mListenerPtr, false);
                    }
                }
            }
        });
    }

    void readCredentials() {
        CredentialRequest request = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();
        CredentialsClient client = getClient();
        client.request(request)
                .addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {

                    @Override
                    public void onComplete(Task<CredentialRequestResponse> task) {
                        // Success needs a non-null response and credential; otherwise the same
                        // resolution and failure handling as saving applies, under
                        // RC_CREDENTIALS_READ.
                        if (task.isSuccessful() && task.getResult() != null && task.getResult().getCredential() != null) {
                            Credential credential = task.getResult().getCredential();
                            onReadResult(mListenerPtr, true, credential.getId(), credential.getPassword());

                        } else {
                            Exception e = task.getException();
                            if (e instanceof ResolvableApiException) {
                                ResolvableApiException rae = (ResolvableApiException) e;
                                try {
                                    rae.startResolutionForResult(mActivity, RC_CREDENTIALS_READ);
                                } catch (IntentSender.SendIntentException e1) {
                                    onReadResult(mListenerPtr, false, null, null);
                                }
                            } else {
                                if (e != null) {
                                    Logger.str("SmartLock exception: " + e.getMessage());
                                }
                                onReadResult(mListenerPtr, false, null, null);
                            }
                        }
                    }
                });
    }

    void disable() {
        getClient().disableAutoSignIn();
    }

    /**
     * password must not be null, since isEmpty is called on it; an empty string builds a
     * credential from the username alone. The delete result is not observed, so no callback fires.
     */
    void deleteCredentials(String username, String password) {
        Credential.Builder builder =  new Credential.Builder(username);
        if(!password.isEmpty()) builder.setPassword(password);
        Credential credential = builder.build();
        CredentialsClient client = getClient();
        client.delete(credential);
    }

    /**
     * A new client is built on each call, bound to the stored activity, with the save dialog
     * forced on.
     */
    private CredentialsClient getClient(){
        CredentialsOptions options = new CredentialsOptions.Builder()
                .forceEnableSaveDialog()
                .build();
        return Credentials.getClient(mActivity, options);
    }

    /**
     * Implemented in native code; the stored listener value is handed back so native code can find
     * its receiver.
     */
    static native void onReadResult(long listener, boolean success, String username, String password);
    static native void onSaveResult(long listener, boolean success);
}
