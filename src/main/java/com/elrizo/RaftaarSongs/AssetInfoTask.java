/*
 * Reads the first byte of an asset track on a background thread to learn whether it opens and
 * holds data. It gives an empty StreamInfo if so, and null if not.
 */
package com.elrizo.RaftaarSongs;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Checks that an asset track can be read. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        try(InputStream in = params[0].createInputStream()) {
            // read() returns -1 for a zero-length asset, so an empty file counts as unreadable,
            // the same as a failed open.
            return (in.read() >= 0) ? StreamInfo.empty() : null;
        } catch(IOException e) {
            return null;
        }
    }
}
