/*
 * What DriveServiceHelper reports about one Drive file or folder. A folder search that finds
 * nothing gives a holder whose id is null.
 */
package com.welvania.leaderbikeplugins;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;

public class GoogleDriveFileHolder {
    private String id;
    private String name;
    private DateTime createdTime;

    GoogleDriveFileHolder() {
    }

    GoogleDriveFileHolder(File file) {
        id = file.getId();
        name = file.getName();
        createdTime = file.getCreatedTime();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DateTime getCreatedTime() {
        return createdTime;
    }
}
