/*
 * Callback interface with one method that receives a TrackMetadata value.
 */
package com.dorvavex.umarsanyi;

public interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
