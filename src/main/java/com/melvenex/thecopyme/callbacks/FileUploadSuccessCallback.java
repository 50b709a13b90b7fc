/*
 * Reports a file upload's outcome: URL and name on success, nothing on failure.
 */
package com.melvenex.thecopyme.callbacks;

public interface FileUploadSuccessCallback {
    void success(String fileUrl, String fileName);

    void fail();
}
