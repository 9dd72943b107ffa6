/*
 * Runs a one-shot flow that backs up a JSON string to Google Drive. onCreate reads the JSON from
 * the launching intent, registers the consent launcher and starts a Google sign-in through
 * Credential Manager. A successful sign-in leads to a request for the drive.file scope. If the
 * user must consent, the launcher shows the consent screen and its result handler asks for
 * authorization again to get a token. Every path ends in either OnDriveAccessGranted or OnError.
 * Each of these tells Unity the outcome and finishes the activity.
 */
package com.welvania.leaderbikeplugins;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.List;
import java.util.concurrent.Executors;

public class MakeBackupNow extends AppCompatActivity {
    /**
     * Extra read in onCreate. If the extra is absent, backupJson is null and is still passed on to
     * SaveBackup.
     */
    public static final String INTENT_KEY_BACKUP_JSON = "backup_json";
    private static final String REQUEST_DRIVE_FILE = "RequestGoogleDriveFile";
    /**
     * Unity receiver method names. The success call carries the Drive access token as its message,
     * and the failure call carries a fixed text.
     */
    public static final String CALLBACK_METHOD_NAME_SUCCESS = "CD_Callback_MakeBackupNowSuccess";
    public static final String CALLBACK_METHOD_NAME_FAILED = "CD_Callback_MakeBackupNowFailed";
    public static final String TAG = "MakeBackupNow";
    private String backupJson;
    private ActivityResultLauncher<IntentSenderRequest> drivePermissionLauncher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_backup_now);
        var intent = getIntent();
        backupJson = intent.getStringExtra(INTENT_KEY_BACKUP_JSON);

        var authClient = Identity.getAuthorizationClient(this);
        var scopes = List.of(new Scope("https://www.googleapis.com/auth/drive.file"));
        var authRequest = AuthorizationRequest.builder()
                .setRequestedScopes(scopes)
                .build();

        // Registration has to happen here, before the activity is started, because the Activity
        // Result API refuses to register later. RequestGoogleDriveScope launches this launcher
        // only when authorization needs user consent.
        drivePermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                result -> {
                    // RESULT_OK only says the user accepted. The consent result carries no token
                    // here, so the same drive.file request is authorized again. Since the grant
                    // now exists, that call should succeed without another resolution.
                    if (result.getResultCode() == RESULT_OK) {
                        Log.d(TAG, "✅ Drive permission granted");

                        // permission granted 後に再度 authorize でトークン取得
                        authClient.authorize(authRequest)
                                .addOnSuccessListener(authResult -> {
                                    if (!authResult.hasResolution()) {
                                        String accessToken = authResult.getAccessToken();
                                        Log.d(TAG, "✅ Access Token received");
                                        OnDriveAccessGranted(accessToken);
                                    } else {
                                        Log.w(TAG, "⚠️ Unexpected resolution required again");
                                        OnError();
                                    }
                                })
                                .addOnFailureListener(e -> {
                                    Log.e(TAG, "❌ Failed to get token after permission", e);
                                    OnError();
                                });
                    } else {
                        Log.w(TAG, "⚠️ Drive permission denied or cancelled");
                        OnError();
                    }
                }
        );

        // TODO Googleドライブを利用できない端末の場合は何か行う必要ある？
        SignInGoogleAccount();
    }

    /**
     * Asks Credential Manager for a Google ID credential. Only a CustomCredential that parses as a
     * Google ID token moves on to the Drive scope request; any other response goes to OnError.
     */
    private void SignInGoogleAccount() {
        var credentialManager = CredentialManager.create(this);
        // With filtering off, every Google account on the device is offered, not only accounts
        // that authorized the app before. Auto-select lets a single eligible account sign in
        // without a picker.
        var googleIdOption = new GetGoogleIdOption.Builder()
                .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(true)
                .build();

        var request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption) // ここが核心
                .build();

        // TODO 共通利用仕様にする
        var executor = Executors.newSingleThreadExecutor();
        var cancelSignal = new CancellationSignal();
        // The callback runs on the single-thread executor, not the main thread, so
        // RequestGoogleDriveScope and OnError are first called from that background thread.
        credentialManager.getCredentialAsync(
                this,
                request,
                cancelSignal,
                executor,
                new CredentialManagerCallback<>() {
                    @Override
                    public void onResult(@NonNull GetCredentialResponse response) {
                        executor.shutdown();
                        var credential = response.getCredential();
                        Log.d(TAG, "✅ Signed in with: ");
                        Log.d(TAG, "Credential class: " + credential.getClass().getName());
                        // The value from createFrom is discarded. The call only checks that the
                        // credential data can be read as a Google ID token.
                        if (credential instanceof CustomCredential) {
                            // Google ID トークン資格情報として解析できることを確認
                            GoogleIdTokenCredential.createFrom(credential.getData());
                            Log.d(TAG, "✅ Google sign-in succeeded");
                            RequestGoogleDriveScope();
                        } else {
                            Log.w(TAG, "⚠️ Unexpected credential type: " + credential.getClass().getName());
                            OnError();
                        }
                    }

                    @Override
                    public void onError(@NonNull GetCredentialException e) {
                        executor.shutdown();
                        Log.e(TAG, "❌ Sign-in failed", e);
                        OnError();
                    }
                }
        );
    }

    /**
     * Builds the same drive.file authorization request as onCreate. hasResolution means the user
     * has not granted the scope yet, so the pending intent goes to drivePermissionLauncher.
     * Otherwise the result already holds the access token.
     */
    private void RequestGoogleDriveScope()        {
        var authClient = Identity.getAuthorizationClient(this);
        var scopes = List.of(new Scope("https://www.googleapis.com/auth/drive.file"));
        var authRequest = AuthorizationRequest.builder()
                .setRequestedScopes(scopes)
                .build();
        authClient.authorize(authRequest)
                .addOnSuccessListener(result -> {
                    if (result.hasResolution()) {
                        // ユーザーに権限付与を求める必要あり
                        PendingIntent pendingIntent = result.getPendingIntent();

                        IntentSenderRequest intentSenderRequest =
                                new IntentSenderRequest.Builder(pendingIntent).build();

                        drivePermissionLauncher.launch(intentSenderRequest);
                    } else {
                        // すでに権限あり
                        Log.d(TAG, "Access already granted");
                        var accessToken = result.getAccessToken();
                        OnDriveAccessGranted(accessToken);
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to authorize", e);
                    OnError();
                });
    }

    /**
     * Unity receives the success message and the token before SaveBackup is called. The backup
     * JSON from the intent is handed to GoogleDriveManager together with the token, and then the
     * activity closes.
     */
    private void OnDriveAccessGranted(String accessToken) {
        Log.d(TAG, "OnDriveAccessGranted");
        UnityCallbackSender.SendMessageToUnity(CALLBACK_METHOD_NAME_SUCCESS, accessToken);
        var instance = GoogleDriveManager.GetInstance();
        instance.SaveBackup(accessToken, backupJson);
        finish();
    }

    /**
     * Shared end point for sign-in, authorization and consent failures. Unity always gets the same
     * failure text, so the cause appears only in the log.
     */
    private void OnError() {
        Log.e(TAG, "OnError: ");
        UnityCallbackSender.SendMessageToUnity(CALLBACK_METHOD_NAME_FAILED, "make backup now failed.");
        finish();
    }
}
