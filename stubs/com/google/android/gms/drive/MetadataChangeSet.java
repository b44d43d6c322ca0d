// Stand-in for Google Play services' MetadataChangeSet (not served on Maven Central): the title and
// MIME type of a file saved to the local Drive folder (see Drive).
package com.google.android.gms.drive;

public class MetadataChangeSet {

    private final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    public static class Builder {

        private String title;

        // A local file keeps no MIME type: the extension of its title tells it.
        public Builder setMimeType(String mimeType) {
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
