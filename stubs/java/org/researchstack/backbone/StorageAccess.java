// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone;

import org.researchstack.backbone.storage.database.sqlite.DatabaseHelper;
import org.researchstack.backbone.storage.file.PinCodeConfig;
import org.researchstack.backbone.storage.file.SimpleFileAccess;
import org.researchstack.backbone.storage.file.UnencryptedProvider;

/** Holds the app's storage, set up once by the Application. */
public class StorageAccess {

    private static final StorageAccess INSTANCE = new StorageAccess();

    private DatabaseHelper appDatabase;

    public static StorageAccess getInstance() {
        return INSTANCE;
    }

    public void init(PinCodeConfig pinCodeConfig, UnencryptedProvider encryptionProvider,
                     SimpleFileAccess fileAccess, DatabaseHelper appDatabase) {
        this.appDatabase = appDatabase;
    }

    public DatabaseHelper getAppDatabase() {
        return appDatabase;
    }
}
