/*
 * Mutable record of an entry's id, title and URL; the public fields can change after construction.
 */
package com.dorvezo.parser;

public final class DirectoryEntry {

    public String mUrl;

    public String mTitle;

    public String mId;

    public DirectoryEntry(final String id,
                          final String title,
                          final String url) {

        mUrl = url;
        mId = id;
        mTitle = title;
    }
}
