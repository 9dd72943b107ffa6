/*
 * Signs the user in through Credential Manager, gets an access token for the drive.file scope,
 * lists the backup files, and returns the content of the file the user taps. Control flows from
 * onCreate to SignInGoogleAccount to RequestGoogleDriveScope. When authorization still needs the
 * user's consent, drivePermissionLauncher shows the consent screen and, on RESULT_OK, authorizes
 * again. Both branches end in OnDriveAccessGranted, which gets the list from GoogleDriveManager
 * and fills the RecyclerView. A tap goes through HandleSelectItem to OnOpenFile, and the failure
 * listeners of the sign-in, authorization and listing steps call OnError, which sends the failure
 * callback and closes the activity.
 */
package com.welvania.leaderbikeplugins;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class GoogleDriveFilesPicker extends AppCompatActivity
{
    private static final String TAG = "GoogleDriveFilesPicker";
    /**
     * Passed as the server client ID of the Google ID option, so the returned ID token is issued
     * for this client.
     */
    private static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Method names handed to UnityCallbackSender.SendMessageToUnity; OnOpenFile uses the success
     * name with the file text, and OnError uses the failure name with an empty string.
     */
    private static final String CALLBACK_METHOD_NAME_SUCCESS = "CD_Callback_PickDocumentSuccess";
    private static final String CALLBACK_METHOD_NAME_FAILED = "CD_Callback_PickDocumentFailed";
    private static final String REQUEST_DRIVE_FILE = "RequestGoogleDriveFile";
    /**
     * Registered in onCreate and launched by RequestGoogleDriveScope with the consent
     * PendingIntent; its callback resumes the flow once the user answers.
     */
    private ActivityResultLauncher<IntentSenderRequest> drivePermissionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.files_picker);
        // authClient and authRequest are captured by the launcher callback so that the same
        // drive.file request can be repeated after consent. Registration has to happen here,
        // because activity-result callbacks must be registered before the activity is started.
        final AuthorizationClient authClient = Identity.getAuthorizationClient(this);
        List<Scope> requestedScopes = List.of(new Scope("https://www.googleapis.com/auth/drive.file"));
        AuthorizationRequest authRequest = AuthorizationRequest.builder().setRequestedScopes(requestedScopes).build();
        // 初回起動時にドライブのファイルアクセス許可が必要なのでコールバックを登録しておく.
        drivePermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                result -> {if (result.getResultCode() == Activity.RESULT_OK)
                {
                    Log.d(TAG, "✅ Drive permission granted");
                    // 再度 token を取得
                    authClient.authorize(authRequest)
                            .addOnSuccessListener(authResult -> {
                                // After consent the token should come back directly; if yet
                                // another resolution is demanded, the flow reports failure instead
                                // of launching consent again, so it cannot loop.
                                if (!authResult.hasResolution()) {
                                    String accessToken = authResult.getAccessToken();
                                    Log.d(TAG, "✅ Access Token received");
                                    // this is the activity itself, passed as the Activity for the
                                    // file-list request.
                                    OnDriveAccessGranted(this, accessToken);
                                } else {
                                    Log.w(TAG, "⚠️ Unexpected resolution required again");
                                    OnError();
                                }
                            })
                            .addOnFailureListener(e -> {
                                Log.e(TAG, "❌ Failed to get token after permission", e);
                                OnError();
                            });
                }
                else
                {
                    // Any result code other than RESULT_OK, including the user backing out of the
                    // consent screen, ends the picker with the failure callback.
                    Log.w(TAG, "⚠️ Drive permission denied or cancelled");
                    OnError();
                }
                }
        );

        // Closing by this button only finishes the activity; neither callback is sent.
        Button btn = findViewById(R.id.CloseButton);
        btn.setOnClickListener(new View.OnClickListener()
        {
              @Override
              public void onClick(View v)
              {
                  finish();
              }
        });
        // アカウントログイン開始.
        SignInGoogleAccount();
    }

    /**
     * Requests a Google ID credential asynchronously. A CustomCredential is parsed into a
     * GoogleIdTokenCredential and the flow moves on to the Drive scope; any other credential type,
     * or an error, goes to OnError.
     */
    private void SignInGoogleAccount()
    {
        CredentialManager credentialManager = CredentialManager.create(this);
        // false offers every Google account on the device, not only the accounts that already
        // authorized this app. Auto-select lets sign-in finish without an account chooser when a
        // single eligible account can be picked.
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(WEB_CLIENT_ID)
                .setAutoSelectEnabled(true)
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(googleIdOption)
                .build();

        // The credential callbacks run on this executor's thread, not the main thread, so
        // RequestGoogleDriveScope starts there; the Task listeners it adds still run on the main
        // thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
       credentialManager.getCredentialAsync(this, request, new CancellationSignal(), executor,
               new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>()
               {
            @Override
            public void onResult(GetCredentialResponse response)
            {
                executor.shutdown();
                Credential credential = response.getCredential();
                Log.d(TAG, "✅ Signed in with: ");
                Log.d(TAG, "Credential class: " + credential.getClass().getName());
                // The Google ID token arrives as a CustomCredential, and createFrom reads it out
                // of the credential's data bundle.
                if (credential instanceof CustomCredential)
                {
                    GoogleIdTokenCredential googleIdTokenCredential =
                            GoogleIdTokenCredential.createFrom(credential.getData());
                    String idToken = googleIdTokenCredential.getIdToken();
                    Log.d(TAG, "✅ Google sign-in succeeded");
                    Log.d(TAG, "ID Token received");
                    RequestGoogleDriveScope();
                    // ここでサインイン成功が確定したので Google Drive のスコープを要求する.

                } else
                {
                    Log.w(TAG, "⚠️ Unexpected credential type: " + credential.getClass().getName());
                    OnError();
                }
            }

            @Override
            public void onError(GetCredentialException e)
            {
                executor.shutdown();
                Log.e(TAG, "❌ Sign-in failed", e);
                OnError();
            }
        });
    }

    /**
     * Asks AuthorizationClient for drive.file. If hasResolution is true, the user still has to
     * consent, so the PendingIntent goes to drivePermissionLauncher, whose callback continues the
     * flow. Otherwise the access token is already in the result and the file list is loaded at
     * once.
     */
    private void RequestGoogleDriveScope()
    {
        AuthorizationClient authorizationClient = Identity.getAuthorizationClient(this);
        List<Scope> requestedScopes = List.of(new Scope("https://www.googleapis.com/auth/drive.file"));

        AuthorizationRequest authRequest = AuthorizationRequest.builder()
                .setRequestedScopes(requestedScopes)
                .build();

        authorizationClient.authorize(authRequest)
                .addOnSuccessListener(authResult -> {
                    if (authResult.hasResolution())
                    {
                        // ユーザーにドライブアクセスの許可を出してもらう.
                        PendingIntent pendingIntent = authResult.getPendingIntent();
                        IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(pendingIntent).build();
                        drivePermissionLauncher.launch(intentSenderRequest);
                    }
                    else
                    {
                        // 既にアクセス許可が出ているので処理を継続させる.
                        String googleAccessToken = authResult.getAccessToken();
                        Log.d(TAG, "Access already granted");
                        OnDriveAccessGranted(this, googleAccessToken);
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to authorize", e);
                    OnError();
                });
    }

    /**
     * Makes the same authorization request as RequestGoogleDriveScope, but hands each of its three
     * outcomes to the caller: a token, a need for the consent UI, or an exception. It neither
     * launches the consent intent nor calls OnError.
     */
    private void CheckDrivePermissionAndGetToken(Consumer<String> onTokenReceived, Runnable onRequireUiPermission, Consumer<Exception> onError)
    {
        AuthorizationClient authorizationClient = Identity.getAuthorizationClient(this);
        List<Scope> requestedScopes = List.of(new Scope("https://www.googleapis.com/auth/drive.file"));

        AuthorizationRequest authRequest = AuthorizationRequest.builder()
                .setRequestedScopes(requestedScopes)
                .build();

        authorizationClient.authorize(authRequest)
                .addOnSuccessListener(authResult -> {
                    if (!authResult.hasResolution())
                    {
                        String accessToken = authResult.getAccessToken();
                        Log.d(TAG, "✅ Access already granted");
                        onTokenReceived.accept(accessToken); // コールバックで通知.
                    }
                    else
                    {
                        Log.d(TAG, "⚠️ Drive permission not yet granted");
                        // 外部からPendingIntentで許可を取るように要求.
                        onRequireUiPermission.run();
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "❌ Failed to check authorization", e);
                    onError.accept(e);
                });
    }

    /**
     * Each Pair from GetBackupFilesList is used as (name, file id): first is shown in the list and
     * second is opened. Only the names go to the adapter, so a tap is mapped back to an id by
     * name.
     */
    private void OnDriveAccessGranted(Activity activity, String inAccessToken)
    {
        Task<List<Pair<String,String>>> getFileListTask = GoogleDriveManager.GetInstance().GetBackupFilesList(activity,inAccessToken);
        getFileListTask.addOnSuccessListener(newList -> {
            // ファイル名リストを作成
            List<String> fileNames = new ArrayList<>();
            for (Pair<String, String> file : newList) {
                fileNames.add(file.first);
            }
            // RecyclerViewのセット
            RecyclerView recyclerView = findViewById(R.id.RecyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // Names are matched in list order, so if two files share a name the first match is
            // opened. If nothing matches, the picker closes without sending either callback.
            recyclerView.setAdapter(new MainAdapter(fileNames, clickedName -> {
                // クリックした名前からfileIdを取得
                for (Pair<String, String> file : newList) {
                    if (file.first.equals(clickedName)) {
                        String selectedFileId = file.second;
                        Log.d(TAG, "Selected File ID: " + selectedFileId);
                        // ここでfileIdを使った処理を呼び出す
                        HandleSelectItem(selectedFileId);
                        break;
                    }
                }
                // finish runs as soon as the open request is started, so OnOpenFile or OnError
                // finishes the already finishing activity again when the open Task completes.
                finish();
            }));
        }).addOnFailureListener(e -> {
            Log.e(TAG, "❌ Failed to get backup file list", e);
            OnError();
        });
    }

    /**
     * OpenFile throws when GoogleDriveManager has no Drive helper yet. That case is reported
     * through OnError before the exception is rethrown unchecked.
     */
    private void HandleSelectItem(String fileId)
    {
        try
        {
            Task<Pair<String, String>> openTask = GoogleDriveManager.GetInstance().OpenFile(fileId);
            openTask.addOnSuccessListener(result -> {
                // Only second of the returned pair, the file content, is forwarded.
                String fileContent = result.second;
                OnOpenFile(fileContent);
            }).addOnFailureListener(e -> {
                OnError();
            });
        }
        catch (Exception e)
        {
            OnError();
            throw new RuntimeException(e);
        }
    }

    private void OnOpenFile(String fileContentJson)
    {
        UnityCallbackSender.SendMessageToUnity(CALLBACK_METHOD_NAME_SUCCESS,fileContentJson);
        finish();
    }

    private void OnError()
    {
        // The failure callback always carries an empty message, so the receiver learns only that
        // the pick failed.
        UnityCallbackSender.SendMessageToUnity(CALLBACK_METHOD_NAME_FAILED,"");
        finish();
    }

}
