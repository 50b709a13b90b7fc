// Replacement for Firebase Storage, which is not served here: files go to the cloud server
// replacement's /files/ (stubs/cloudserver), at the address in the "cloud.url" system property.
package com.google.firebase.storage;

import com.melvenex.thecopyme.service.CloudAPIService;

public class FirebaseStorage {

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public StorageReference getReference() {
        return new StorageReference(System.getProperty("cloud.url", CloudAPIService.DEFAULT_SERVER_URL) + "/files");
    }
}
