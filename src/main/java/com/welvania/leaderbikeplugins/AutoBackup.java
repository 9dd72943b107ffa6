/*
 * The activity that GoogleDriveManager.AutoBackup starts with the backup_json extra. It runs the
 * same sign-in and save flow as MakeBackupNow.
 */
package com.welvania.leaderbikeplugins;

public class AutoBackup extends MakeBackupNow {
}
