/*
 * A singleton that holds one DriveServiceHelper built from an access token and does the backup
 * work on Drive: it lists files in FOLDER_NAME, reads a file by id, and saves a dated backup while
 * pruning old ones. SaveBackup finds or creates the folder. CreateBackupFile then overwrites
 * today's file or creates it, and deletes the oldest file once the count passes
 * BACKUP_FILE_NUM_MAX. The helper is built on the first CreateHelper call and reused while the
 * token stays the same, so OpenFile works only after GetBackupFilesList or SaveBackup has run. The
 * activity-starting methods pass JSON through the backup_json extra, and the sign-in methods only
 * log.
 */
package com.welvania.leaderbikeplugins;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class GoogleDriveManager {
    public static final String TAG = "GoogleDriveManager";
    public static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Folder that is searched, created and listed for backups.
     */
    public static final String FOLDER_NAME = "SHIFTAR_BACKUPS";
    /**
     * Pruning deletes at most one file per save, so a folder already over the limit shrinks by one
     * file per save.
     */
    public static final int BACKUP_FILE_NUM_MAX = 5;

    /**
     * Null until the first CreateHelper call. CreateBackupFile, OpenFile and DeleteBackupFile each
     * check it before use.
     */
    DriveServiceHelper m_DriveServiceHelper;
    /**
     * The access token that m_DriveServiceHelper was built with.
     */
    String m_AccessToken;
    /**
     * Set by each folder query in CreateBackupFile to the oldest file's id, or to null for an
     * empty folder, and read by the save callbacks when pruning.
     */
    String m_OldestFileId = null;


    /**
     * Private, so InstanceHolder.INSTANCE is the only instance.
     */
    private GoogleDriveManager() {
    }

    /**
     * Builds a Drive client that authenticates with the given access token over NetHttpTransport
     * and Gson, when no helper exists yet or the token is a new one. Calls with the same token
     * return the cached helper.
     */
    DriveServiceHelper CreateHelper(String inAccessToken)
    {
        if(m_DriveServiceHelper == null || !inAccessToken.equals(m_AccessToken))
        {
            m_AccessToken = inAccessToken;
            GoogleCredential credential = new GoogleCredential()
                    .setAccessToken(inAccessToken);
            Drive drive = new Drive.Builder(
                    new NetHttpTransport(),
                    new GsonFactory(),
                    credential
            )
                    .setApplicationName("SHIFTAR")
                    .setRootUrl(System.getProperty(DriveServiceHelper.ROOT_URL_PROPERTY, Drive.DEFAULT_ROOT_URL))
                    .build();
            m_DriveServiceHelper = new DriveServiceHelper(drive);
        }
        return m_DriveServiceHelper;
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it returns false and can
     * first show the platform's resolution dialog, using request code 0.
     */
    private boolean IsGooglePlayServiceAvailable(Activity unityContext,boolean showErrorDialog) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(unityContext);
        if (result != ConnectionResult.SUCCESS) {
            if (showErrorDialog) {
                googleAPI.showErrorDialogFragment(unityContext, result, 0);
            }
            return false;
        }
        return true;
    }
    /**
     * Starts the picker activity; its result comes back through UnityCallbackSender, not through
     * this method.
     */
    public void ShowDocumentPicker(Activity unityContext) {
        Log.d(TAG, "--- start ShowDocumentPicker");
        Intent intent = new Intent(unityContext,GoogleDriveFilesPicker.class);
        unityContext.startActivity(intent);
    }

    public void MakeBackupNow(Activity unityContext,String JsonStr) {
        Log.d(TAG,"--- start MakeBackupNow");
        // The JSON travels to the started activity in the backup_json extra, the same key
        // AutoBackup uses.
        Intent intent = new Intent(unityContext,MakeBackupNow.class);
        intent.putExtra("backup_json",JsonStr);
        unityContext.startActivity(intent);
    }

    public void AutoBackup(Activity unityContext,String JsonStr) {
        Log.d(TAG,"--- start AutoBackup");
        Intent intent = new Intent(unityContext,AutoBackup.class);
        intent.putExtra("backup_json",JsonStr);
        unityContext.startActivity(intent);
    }

    /**
     * Creates or reuses the helper and lists FOLDER_NAME through it; GoogleDriveFilesPicker reads
     * each Pair as (name, id).
     */
    public Task<List<Pair<String,String>>>GetBackupFilesList(Activity activity, String inAccessToken) {
        DriveServiceHelper serviceHelper = CreateHelper(inAccessToken);
        return serviceHelper.GetFileList(inAccessToken,FOLDER_NAME,activity);

    }

    /**
     * Instead of returning a failed Task, throws a checked Exception when no helper has been
     * created yet.
     */
    public Task<Pair<String,String>> OpenFile(String fileId) throws Exception
    {
        if(m_DriveServiceHelper != null)
        {
            return m_DriveServiceHelper.readFile(fileId);
        }
        throw new Exception("Drive is not initialized");
    }
    /**
     * searchFolder reports a missing folder as a holder whose id is null. In that case the folder
     * is created with a null parent and the backup is written into the new folder id; otherwise it
     * is written into the existing folder.
     */
    public void SaveBackup(String inAccessToken,String saveData) {
        DriveServiceHelper driveServiceHelper = CreateHelper(inAccessToken);
        Task<GoogleDriveFileHolder> t = driveServiceHelper.searchFolder(FOLDER_NAME);
        t.addOnSuccessListener(googleDriveFileHolder -> {
            // 保存用フォルダが存在チェック
            if(googleDriveFileHolder.getId() == null ) {
                // ドライブ上にフォルダが無いので全てのバックアップファイルが無いということで、フォルダを作りつつ作成.
                Task<GoogleDriveFileHolder> createFolderTask = driveServiceHelper.createFolder(FOLDER_NAME,null);
                createFolderTask.addOnSuccessListener(createdFolder ->{
                    String createdFolderId = createdFolder.getId();
                    CreateBackupFile(createdFolderId,saveData);
                }).addOnFailureListener(e -> Log.e(TAG, "Couldn't create the backup folder.", e));
                return;
            } else {
                // 既にバックアップフォルダがドライブ上にあったのでそのまま作成.
                String foundFolderId = googleDriveFileHolder.getId();
                CreateBackupFile(foundFolderId,saveData);
            }
        });
    }

    /**
     * Lists the folder, records its oldest file, then overwrites the file named for today if there
     * is one, or creates it. It prunes once the save succeeds.
     */
    private void CreateBackupFile(String folderId,String saveData) {
        if(m_DriveServiceHelper == null) return;
        // The name is taken before the query runs, so the name check and the write use the same
        // day even if the query finishes after midnight.
        String backupName = CreateBackupFileName();
        Task<List<GoogleDriveFileHolder>> queryFileTask = m_DriveServiceHelper.queryFiles(folderId);
        queryFileTask.addOnSuccessListener(googleDriveFileHolders -> {
            int fileNum = googleDriveFileHolders.size();
            // フォルダ内ファイルを古い順でソート
            googleDriveFileHolders.sort(new Comparator<GoogleDriveFileHolder>() {
                @Override
                public int compare(GoogleDriveFileHolder x, GoogleDriveFileHolder y) {
                    long xt = x.getCreatedTime().getValue();
                    long yt = y.getCreatedTime().getValue();
                    if(yt > xt) return -1;
                    if(xt > yt) return 1;
                    return 0;
                }
            });
            // 一番古いファイルのIDを保持しておく
            if(googleDriveFileHolders.size()>0) {
                GoogleDriveFileHolder oldestFile = googleDriveFileHolders.get(0);
                m_OldestFileId = oldestFile.getId();
            } else {
                m_OldestFileId = null;
            }

            // The loop does not break, so if several files carry today's name, the last one in
            // sorted order, the newest, is overwritten.
            String backupFileId = null;
            for (int i = 0; i < googleDriveFileHolders.size(); i++) {
                GoogleDriveFileHolder checkFile = googleDriveFileHolders.get(i);
                if (backupName.equals(checkFile.getName())) {
                    backupFileId = googleDriveFileHolders.get(i).getId();
                }
            }

            if (backupFileId != null) {
                Task<Void> fileTask = m_DriveServiceHelper.saveFile(backupFileId,backupName,saveData);
                fileTask.addOnSuccessListener(unused -> {
                    Log.d(TAG, "CreateBackupFile: Overwrite: " + backupName);
                    // バックアップファイル数が予め決められている数よりも多い時、古いものを削除する
                    if (fileNum > BACKUP_FILE_NUM_MAX) {
                        DeleteBackupFile(m_OldestFileId);
                    }
                });
            } else {
                Task<GoogleDriveFileHolder> fileTask = m_DriveServiceHelper.createTextFile(backupName,saveData,folderId);
                fileTask.addOnSuccessListener(createdFile -> {
                    Log.d(TAG, "CreateBackupFile: Success: " + backupName);
                    // バックアップファイル数が予め決められている数よりも多い時、古いものを削除する
                    if (fileNum + 1 > BACKUP_FILE_NUM_MAX) {
                        DeleteBackupFile(m_OldestFileId);
                    }
                }).addOnFailureListener(e -> {
                    Log.e(TAG, "Couldn't create backup file. e: " + e);
                });
            }
        }).addOnFailureListener(e -> {
            Log.e(TAG, "Couldn't query files in folder. e: " + e);
        });
    }

    private void DeleteBackupFile(String fileId) {
        // A null id means the last query found an empty folder, so there is nothing to delete.
        if(fileId == null || m_DriveServiceHelper == null) return;
        Task<GoogleDriveFileHolder> t = m_DriveServiceHelper.deleteFile(fileId);
        t.addOnSuccessListener(googleDriveFileHolder -> {

        });
    }

    /**
     * Gives one name per calendar day in the default time zone: Backup_ followed by the
     * eight-digit year, month and day, so all saves on the same day share one file.
     */
    private String CreateBackupFileName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date(System.currentTimeMillis());
        String formattedDate = format.format(date);
        return String.format("Backup_%s",formattedDate);
    }


    void logAccount(GoogleSignInAccount account,String funcName) {
        if (account == null) {
            Log.d(TAG, funcName + " logAccount: null");
            return;
        }
        Log.d(TAG, funcName + " logAccount: " + account.getDisplayName());
    }

    /**
     * Handles the result of a GoogleSignIn intent by logging the account or the failure status.
     * Nothing here stores the account or creates the Drive helper.
     */
    public void SignInWithIntentResult(int resultCode, Intent data) {
         Log.d(TAG, "SignInWithIntentResult resultCode: " + resultCode);
            if (resultCode == Activity.RESULT_OK && data != null) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    Log.d(TAG, "Sign-in successful: " + account.getEmail());
                    HandleSignInResult(task);
                } catch (ApiException e) {
                    Log.w(TAG, "Sign-in failed with status code: " + e.getStatusCode(), e);
                    switch (e.getStatusCode()) {
                        case CommonStatusCodes.NETWORK_ERROR:
                            Log.w(TAG, "Network error occurred during sign-in");
                            break;
                        case 12500:
                            Log.w(TAG, "Sign-in attempt failed");
                            break;
                        case 12501:
                            Log.w(TAG, "Sign-in was cancelled by the user");
                            break;
                        default:
                            Log.w(TAG, "Unhandled error code: " + e.getStatusCode());
                    }
                }
            } else {
                Log.w(TAG, "Sign-in cancelled or failed. resultCode=" + resultCode);
                if (resultCode == Activity.RESULT_CANCELED) {
                    Log.w(TAG, "Sign-in was explicitly cancelled.");
                }
                if (data == null) {
                    Log.e(TAG, "Intent is null — no data returned from sign-in activity.");
                }
            }
    }
       /**
        * Reads the already-completed task again, only to log the account name.
        */
       void HandleSignInResult(Task<GoogleSignInAccount> completedTask) {
           try {
               GoogleSignInAccount account = completedTask.getResult(ApiException.class);
               logAccount(account,"HandleSignInResult");
           } catch (ApiException e) {
               Log.d(TAG, "SignIn Filed: failed code=" + e);
           }
       }

    /**
     * The holder class is loaded, and INSTANCE created, on the first call; the JVM does this once
     * and thread-safely.
     */
    public static GoogleDriveManager GetInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static class InstanceHolder {
        static final GoogleDriveManager INSTANCE = new GoogleDriveManager();
    }
}
