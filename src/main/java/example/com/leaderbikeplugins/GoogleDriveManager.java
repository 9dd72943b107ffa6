/*
 * Connects a Unity game to Google Drive through Google Sign-In. It opens a Drive file picker and
 * sends the picked file's text back to Unity, and it saves dated backup text files into a Drive
 * folder while deleting the oldest ones. Picking uses activity results: ShowDocumentPicker starts
 * either sign-in or the picker with the request codes below. The hosting activity routes those
 * results to SignInWithIntentResult and OnPickFile, and a successful sign-in continues straight on
 * to the picker. CreateHelper builds the Drive helper once and caches it in m_DriveServiceHelper,
 * which the open and backup steps read directly, so it must have run before them.
 */
package example.com.leaderbikeplugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.unity3d.player.UnityPlayer;
import com.welvania.leaderbikeplugins.DriveServiceHelper;
import com.welvania.leaderbikeplugins.GoogleDriveFileHolder;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class GoogleDriveManager
{
    public static final String TAG = "GoogleDriveManager";

    /**
     * The hosting activity's onActivityResult switches on these exact values, so the two must stay
     * distinct from each other.
     */
    public static final int REQUEST_CODE_SIGN_IN = 100;
    public static final int REQUEST_PICK_FILE = 200;

    /**
     * Backups go into the Drive folder with this name, which is created when a search finds none.
     */
    public static final String FOLDER_NAME = "SHIFTAR";
    /**
     * After a write the oldest backup is deleted once the folder would hold more than this many
     * files. For example, 5 existing files plus a new one makes 6, so one is deleted and 5 remain.
     */
    public static final int BACKUP_FILE_NUM_MAX = 5;

    Activity m_Activity;
    /**
     * Filled on the first CreateHelper call and reused after that, whichever account later calls
     * pass in.
     */
    DriveServiceHelper m_DriveServiceHelper;
    /**
     * Holds the id of the oldest file from the latest folder query. It is set before a backup
     * write and read in that write's success listener.
     */
    String m_OldestFileId = null;

    private GoogleDriveManager() { }

    /**
     * Reads Unity's current activity on each call, so callers get whichever activity Unity hosts
     * at that moment.
     */
    Activity GetActivity()
    {
        return UnityPlayer.currentActivity;
    }

    // =================================================================================
    //region Callback

    private void CallbackUnityDidPickDocument(String file_content)
    {
        // Unity receives the content and a cancel on the same callback name and tells them apart
        // only by the empty string.
        UnityPlayer.UnitySendMessage("NativeCallbackReceiver", "CD_Callback_DidPickDocument", file_content);
    }

    private void CallbackUnityDidPickDocumentCancel()
    {
        UnityPlayer.UnitySendMessage("NativeCallbackReceiver", "CD_Callback_DidPickDocument", "");
    }

    //endregion Callback

    // =================================================================================
    //region Public Method

    private boolean IsGooglePlayServiceAvailable(Activity activity, boolean showDialog)
    {
        int apiAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

        boolean result = apiAvailability == ConnectionResult.SUCCESS;
        // Only when showDialog is true does Play services show its own dialog for the returned
        // error code.
        if (!result && showDialog)
            GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, apiAvailability, 0);

        return result;
    }

    /**
     * When there is no last account, or it lacks the full Drive scope, this opens sign-in instead,
     * and HandleSignInResult later resumes with the picker. Returning early because Play services
     * is unavailable sends no callback to Unity.
     */
    public void ShowDocumentPicker()
    {
        Activity activity = GoogleDriveManager.GetInstance().GetActivity();

        // Playサービスが使用可能かチェック
        if(!IsGooglePlayServiceAvailable(activity, true))
            return;

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null)
        {
            ShowSignIn(activity);
            return;
        }

        // This is the same full Drive scope that ShowSignIn requests and that CreateHelper
        // authorises, so all three checks agree.
        Scope scope = new Scope(DriveScopes.DRIVE);
        if (!GoogleSignIn.hasPermissions(account, scope))
        {
            ShowSignIn(activity);
            return;
        }

        ShowPickerCore(account, activity);
    }

    private void ShowPickerCore(GoogleSignInAccount account, Activity activity)
    {
        DriveServiceHelper drive_service_helper = CreateHelper(account, activity);
        if(drive_service_helper == null)
            return;

        Intent intent = drive_service_helper.createFilePickerIntent();
        // The result returns through the hosting activity's onActivityResult with
        // REQUEST_PICK_FILE and ends up in OnPickFile.
        activity.startActivityForResult(intent, REQUEST_PICK_FILE);
    }

    public void OnPickFile(int resultCode, Intent data)
    {
        // A non-OK result, a missing intent or an intent without a URI are all reported to Unity
        // as a cancel.
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            Uri fileUri = data.getData();
            if (fileUri != null)
                OpenFileFromFilePicker(fileUri);
            else
                CallbackUnityDidPickDocumentCancel();
        }
        else
            CallbackUnityDidPickDocumentCancel();
    }

    void OpenFileFromFilePicker(Uri uri)
    {
        Activity activity = GoogleDriveManager.GetInstance().GetActivity();

        // SignInAccount取得 or SignIn
        GoogleSignInAccount account = GetAccount(activity);
        // With no account, GetAccount has already launched sign-in, yet Unity is told about a
        // cancel right away.
        if (account == null)
        {
            CallbackUnityDidPickDocumentCancel();
            return;
        }

        // Drive Helper作成
        DriveServiceHelper drive_service_helper = CreateHelper(account, activity);
        if(drive_service_helper == null)
        {
            CallbackUnityDidPickDocumentCancel();
            return;
        }

        // ファイル取得（完了）
        m_DriveServiceHelper.openFileUsingStorageAccessFramework(GetActivity().getContentResolver(), uri)
                .addOnSuccessListener(name_and_content -> { CallbackUnityDidPickDocument(name_and_content.second); })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Unable to open file from picker.", e);
                    CallbackUnityDidPickDocumentCancel();
                });
    }

    /**
     * Builds a Drive client authorised for the account's full Drive scope. The root URL can be
     * overridden through the system property that DriveServiceHelper.ROOT_URL_PROPERTY names, and
     * otherwise falls back to Drive's default root URL.
     */
    DriveServiceHelper CreateHelper(GoogleSignInAccount account, Activity activity)
    {
        if(m_DriveServiceHelper != null)
            return m_DriveServiceHelper;

        // Drive Helper作成
        GoogleAccountCredential credentials = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton(DriveScopes.DRIVE));
        credentials.setSelectedAccount(account.getAccount());

        Drive googleDriveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credentials)
                .setApplicationName("AppName")
                .setRootUrl(System.getProperty(DriveServiceHelper.ROOT_URL_PROPERTY, Drive.DEFAULT_ROOT_URL))
                .build();

        m_DriveServiceHelper = new DriveServiceHelper(googleDriveService);
        return m_DriveServiceHelper;
    }

    /**
     * Runs silently, with no dialog and no sign-in prompt. It returns without saving when Play
     * services, an account or the Drive scope is missing, so a backup only happens after an
     * earlier sign-in.
     */
    public void SaveBackup(String content)
    {
        Activity activity = GetActivity();

        // Playサービスが使用可能かチェック
        if(!IsGooglePlayServiceAvailable(activity, false))
            return;

        // Googleアカウント情報取得
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null)
            return;

        Scope scope = new Scope(DriveScopes.DRIVE);
        if (!GoogleSignIn.hasPermissions(account, scope))
            return;

        // Driveヘルパー作成
        DriveServiceHelper drive_service_helper = CreateHelper(account, activity);
        if (drive_service_helper != null)
        {
            // 自作のフォルダ(SHIFTAR)があるか調べる
            drive_service_helper.searchFolder(FOLDER_NAME).addOnSuccessListener(folder_holder -> {
                // A holder with a null id means no folder was found, so one is created at the root
                // (parent null) and the backup is written into it.
                if (folder_holder.getId() == null)
                {
                    drive_service_helper.createFolder(FOLDER_NAME, null)
                            .addOnSuccessListener(created_folder -> CreateBackupFile(created_folder.getId(), content))
                            .addOnFailureListener(e -> { Log.e(TAG, "Couldn't create backup folder. e: " + e); } );
                }
                else
                {
                    CreateBackupFile(folder_holder.getId(), content);
                }
            });
        }
    }

    /**
     * One file per local day: a second save on the same day finds the same name and overwrites it
     * instead of adding a file.
     */
    private void CreateBackupFile(String folder_id, String content)
    {
        if (m_DriveServiceHelper == null)
            return;

        String file_name = CreateBackupFileName();

        // フォルダにあるファイルを調べる
        m_DriveServiceHelper.queryFiles(folder_id).addOnSuccessListener(fileInfo_list -> {

            // Counted before the write, which is why the new-file branch below adds one.
            int file_count = fileInfo_list.size();

            // 作成日時順に並び替え
            Collections.sort(fileInfo_list, new Comparator<GoogleDriveFileHolder>()
            {
                @Override
                public int compare(GoogleDriveFileHolder lhs, GoogleDriveFileHolder rhs)
                {
                    long lhs_time = lhs.getCreatedTime().getValue();
                    long rhs_time = rhs.getCreatedTime().getValue();
                    // Sorts ascending by creation time, so index 0 holds the oldest file. Equal
                    // times compare as 0.
                    return rhs_time > lhs_time ? -1 : (lhs_time > rhs_time ? 1 : 0);
                }
            });

            if (fileInfo_list.size() > 0)
                m_OldestFileId = fileInfo_list.get(0).getId();
            else
                m_OldestFileId = null;

            // 同じ名前のファイルがあるか調べる
            String same_file_id = null;

            // If several files share the name, the last one in sorted order, the newest, is the
            // one overwritten.
            for (int i=0; i<fileInfo_list.size(); i++)
            {
                if (file_name.equals(fileInfo_list.get(i).getName()))
                    same_file_id = fileInfo_list.get(i).getId();
            }

            if (same_file_id != null) // 上書き
            {
                m_DriveServiceHelper.saveFile(same_file_id, file_name, content)
                        .addOnSuccessListener(fileInfo -> {
                            Log.d(TAG, "CreateBackupFile: Overwrite: " + file_name);

                            // Overwriting adds no file, so pruning only happens when the folder
                            // already held more than the maximum. For example, 6 files leads to
                            // the oldest being deleted, leaving 5.
                            if (file_count > BACKUP_FILE_NUM_MAX)
                                DeleteBackupFile(m_OldestFileId);

                        });
            }
            else // 新規作成
            {
                m_DriveServiceHelper.createTextFile(file_name, content, folder_id)
                        .addOnSuccessListener(fileInfo -> {
                            Log.d(TAG, "CreateBackupFile: Success: " + file_name);

                            // For example, 4 files plus 1 gives 5, so nothing is deleted; 5 plus 1
                            // gives 6, so the oldest goes.
                            if (file_count+1 > BACKUP_FILE_NUM_MAX)
                                DeleteBackupFile(m_OldestFileId);
                        })

                        .addOnFailureListener(e -> { Log.e(TAG, "Couldn't create backup file. e: " + e); });
            }
        })
        .addOnFailureListener(e -> { Log.e(TAG, "Couldn't query files in folder. e: " + e); });
    }

    private void DeleteBackupFile(String file_id)
    {
        // A null id comes from an empty folder, where nothing is old enough to delete.
        if (file_id == null)
            return;

        if(m_DriveServiceHelper == null)
            return;

        m_DriveServiceHelper.deleteFile(file_id).addOnSuccessListener(fileInfo -> {


        });
    }

    private String CreateBackupFileName()
    {
        // The yyyyMMdd pattern gives eight digits (year, then month, then day) in the device's
        // default time zone, so the name changes at local midnight.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        return String.format("Backup_%s", sdf.format(date));
    }



    /**
     * Unlike ShowDocumentPicker, this does not check the Drive scope. It starts sign-in and
     * returns null when no account exists.
     */
    GoogleSignInAccount GetAccount(Activity activity)
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null)
        {
            ShowSignIn(activity);
            return null;
        }
        else
        {
            return account;
        }
    }

    // =================================================================================
    //region Sign In

    private void ShowSignIn(Activity activity)
    {
        // Asks for email and the full Drive scope on top of the default sign-in, matching the
        // scope that the picker and backup paths check.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE))
                .build();

        GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);

        // The result of the sign-in Intent is handled in onActivityResult.
        activity.startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    // SignIn時のデバッグ用メッセージ
    void logAccount(GoogleSignInAccount account, String tag)
    {
        if (account == null)
            Log.d(TAG, tag + " logAccount: null");
        else
            Log.d(TAG, tag + " logAccount: " + account.getDisplayName());
    }

    /**
     * Only an OK result that carries data goes on to HandleSignInResult; anything else reaches
     * Unity as a cancel.
     */
    public void SignInWithIntentResult(int resultCode, Intent data)
    {
        Log.d(TAG, "SignInWithIntentResult result_code: " + resultCode);

        // result情報チェック
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        // Only logs the result, which is null without data. Whether to proceed is decided by
        // resultCode and data below.
        if (result != null && result.isSuccess())
        {
            Log.d(TAG, "SignInWithIntentResult: Result is success");
        }
        else if (result != null)
        {
            String message = result.getStatus().getStatusMessage();
            if (message == null || message.isEmpty())
                Log.d(TAG, "SignInWithIntentResult: message is null");
            else
                Log.d(TAG, "SignInWithIntentResult: result.getStatus().getStatusMessage() = " + message);
        }

        // Signin成功
        if (resultCode == Activity.RESULT_OK && data != null)
            HandleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        else
            CallbackUnityDidPickDocumentCancel();
    }

    void HandleSignInResult(Task<GoogleSignInAccount> completedTask)
    {
        try
        {
            // Throws ApiException when sign-in failed, which Unity gets as a cancel. On success the
            // picker is opened straight away, continuing the flow that triggered sign-in.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            logAccount(account, "HandleSignInResult");
            // ShowPickerCore goes through CreateHelper, so if a helper was already cached, the
            // newly signed-in account is not used to build it.
            ShowPickerCore(account, GetActivity());
        }
        catch (ApiException e)
        {
            Log.d(TAG, "SignIn Filed: failed code=" + e);
            CallbackUnityDidPickDocumentCancel();
        }
    }

    //endregion

    // =================================================================================
    //region Singleton

    public static class InstanceHolder
    {
        /**
         * INSTANCE is created when InstanceHolder is first loaded, which happens on the first
         * GetInstance call.
         */
        static final GoogleDriveManager INSTANCE = new GoogleDriveManager();
    }

    public static GoogleDriveManager GetInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    public static void SetActivity(Activity activity)
    {

    }

    //endregion Singleton
}
