/*
 * Runs the Drive v3 calls of both GoogleDriveManager classes through the given client. Each call
 * runs on a background executor and returns a Task whose listeners come back on the main thread.
 * The Drive root URL is the ROOT_URL_PROPERTY system property when set, else the real one.
 */
package com.welvania.leaderbikeplugins;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Wraps one Drive client. Every public method except createFilePickerIntent hands its work to the
 * one executor below and returns a Task at once, so the Drive requests never run on the calling
 * thread.
 */
public class DriveServiceHelper {
    /**
     * Host sets this system property to its replacement Drive server's root URL before the app's
     * first screen is built.
     */
    public static final String ROOT_URL_PROPERTY = "leaderbike.drive.rootUrl";
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String TEXT_MIME_TYPE = "text/plain";
    private static final String FILE_FIELDS = "id, name, createdTime";
    /**
     * A single thread, so queued calls run one at a time in the order they were submitted; a slow
     * upload delays every later search or read.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    /** The folder of that name, or a holder with a null id when there is none. */
    public Task<GoogleDriveFileHolder> searchFolder(String folderName) {
        return Tasks.call(mExecutor, () -> {
            // Only non-trashed folders with exactly this name count. With several matches, the
            // first one list returns wins.
            List<File> folders = list("mimeType = '" + FOLDER_MIME_TYPE + "' and name = '" + folderName + "' and trashed = false");
            // An empty result gives the no-argument holder, whose id, name and created time are
            // all null. Callers test getId() for null; the Task itself still succeeds.
            return folders.isEmpty() ? new GoogleDriveFileHolder() : new GoogleDriveFileHolder(folders.get(0));
        });
    }

    public Task<GoogleDriveFileHolder> createFolder(String folderName, String parentId) {
        return Tasks.call(mExecutor, () -> {
            // A null parent puts the folder under the Drive alias "root", the top of My Drive.
            File metadata = new File()
                    .setParents(Collections.singletonList(parentId == null ? "root" : parentId))
                    .setMimeType(FOLDER_MIME_TYPE)
                    .setName(folderName);
            // setFields limits the response to id, name and createdTime, the only fields
            // GoogleDriveFileHolder copies.
            return new GoogleDriveFileHolder(mDriveService.files().create(metadata).setFields(FILE_FIELDS).execute());
        });
    }

    /** The files in the folder, with their created times. */
    public Task<List<GoogleDriveFileHolder>> queryFiles(String folderId) {
        return Tasks.call(mExecutor, () -> {
            List<GoogleDriveFileHolder> holders = new ArrayList<>();
            // Lists direct children only. Files in sub-folders are left out, while folders inside
            // this folder come back as holders too.
            for (File file : list("'" + folderId + "' in parents and trashed = false")) {
                holders.add(new GoogleDriveFileHolder(file));
            }
            return holders;
        });
    }

    public Task<GoogleDriveFileHolder> createTextFile(String fileName, String content, String folderId) {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setParents(Collections.singletonList(folderId))
                    .setMimeType(TEXT_MIME_TYPE)
                    .setName(fileName);
            // The string becomes the text/plain media part of a create request that also carries
            // the metadata.
            ByteArrayContent body = ByteArrayContent.fromString(TEXT_MIME_TYPE, content);
            Drive.Files.Create create = mDriveService.files().create(metadata, body).setFields(FILE_FIELDS);
            // Direct upload sends metadata and content in one request rather than opening a
            // resumable session.
            create.getMediaHttpUploader().setDirectUploadEnabled(true);
            return new GoogleDriveFileHolder(create.execute());
        });
    }

    /** Overwrites the file's name and content. */
    public Task<Void> saveFile(String fileId, String name, String content) {
        return Tasks.call(mExecutor, () -> {
            // Only the name is set in the metadata, so the parents and MIME type stay as they
            // were. The whole content is replaced, not appended.
            File metadata = new File().setName(name);
            Drive.Files.Update update = mDriveService.files().update(fileId, metadata, ByteArrayContent.fromString(TEXT_MIME_TYPE, content));
            update.getMediaHttpUploader().setDirectUploadEnabled(true);
            update.execute();
            // Tasks.call needs a return value even for Task<Void>.
            return null;
        });
    }

    public Task<GoogleDriveFileHolder> deleteFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            mDriveService.files().delete(fileId).execute();
            // The returned holder is always empty. Only the Task's success or failure carries
            // meaning.
            return new GoogleDriveFileHolder();
        });
    }

    /** The file's name and content. */
    public Task<Pair<String, String>> readFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            // One metadata request fetches the name, then a separate media request fetches the
            // bytes, which are decoded as UTF-8.
            String name = mDriveService.files().get(fileId).execute().getName();
            try (InputStream is = mDriveService.files().get(fileId).executeMediaAsInputStream()) {
                return Pair.create(name, new String(is.readAllBytes(), StandardCharsets.UTF_8));
            }
        });
    }

    /** Name and id of each file in the named folder; empty when there is no such folder. */
    public Task<List<Pair<String, String>>> GetFileList(String accessToken, String folderName, Activity activity) {
        return Tasks.call(mExecutor, () -> {
            List<Pair<String, String>> files = new ArrayList<>();
            // Every folder with that name is searched, so files from folders that share a name end
            // up in one list. When no folder matches, the list is empty.
            for (File folder : list("mimeType = '" + FOLDER_MIME_TYPE + "' and name = '" + folderName + "' and trashed = false")) {
                for (File file : list("'" + folder.getId() + "' in parents and trashed = false")) {
                    files.add(Pair.create(file.getName(), file.getId()));
                }
            }
            return files;
        });
    }

    /** A system picker for text documents. */
    public Intent createFilePickerIntent() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the system picker to documents that
        // openInputStream can read. The result goes back to whichever activity started the intent
        // for a result.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(TEXT_MIME_TYPE);
        return intent;
    }

    /** The picked document's display name and content. */
    public Task<Pair<String, String>> openFileUsingStorageAccessFramework(ContentResolver contentResolver, Uri uri) {
        return Tasks.call(mExecutor, () -> {
            String name;
            // The display name comes from the provider's first row. A null or empty cursor fails
            // the Task with this IOException before any content is read.
            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) {
                    throw new IOException("Empty cursor returned for file.");
                }
                name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            }
            // try-with-resources closes the stream even when reading throws.
            try (InputStream is = contentResolver.openInputStream(uri)) {
                return Pair.create(name, new String(is.readAllBytes(), StandardCharsets.UTF_8));
            }
        });
    }

    /**
     * Drive returns results in pages. The first request sends a null token, and the loop keeps
     * asking until no nextPageToken comes back, so the list holds every match across all pages.
     */
    private List<File> list(String query) throws IOException {
        List<File> files = new ArrayList<>();
        String pageToken = null;
        do {
            var result = mDriveService.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(" + FILE_FIELDS + ")")
                    .setPageToken(pageToken)
                    .execute();
            files.addAll(result.getFiles());
            // A null token here ends the loop.
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
        return files;
    }
}
