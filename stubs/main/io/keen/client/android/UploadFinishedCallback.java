// Stand-in for the old io.keen.client.android analytics client's UploadFinishedCallback (not
// served here).
package io.keen.client.android;

public interface UploadFinishedCallback {

    void callback();
}
