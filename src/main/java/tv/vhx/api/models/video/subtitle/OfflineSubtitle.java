/*
 * Room entity for one subtitle file kept offline. fromSubtitle fills the source fields, and path,
 * downloadId and status are set later through the setters, which are also the accessors Room uses
 * for the private fields.
 */
package tv.vhx.api.models.video.subtitle;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import tv.vhx.api.models.ModelConverters;
import tv.vhx.api.models.video.DownloadStatus;

/** A subtitle file downloaded for offline playback (table offline_subtitles); its id is also its file name. */
@Entity(tableName = "offline_subtitles")
@TypeConverters(ModelConverters.class)
public class OfflineSubtitle {
    /**
     * The primary key must be non-null for Room, so it defaults to "" until fromSubtitle or setId
     * replaces it.
     */
    @PrimaryKey @NonNull @ColumnInfo(name = "id") private String id = "";
    @ColumnInfo(name = "subtitleId") private long subtitleId;
    @ColumnInfo(name = "label") private String label;
    @ColumnInfo(name = "language") private String language;
    @ColumnInfo(name = "url") private String url;
    @ColumnInfo(name = "path") private String path;
    /**
     * Starts at -1, the same default as OfflineVideo.downloadId, until setDownloadId is called.
     */
    @ColumnInfo(name = "downloadId") private long downloadId = -1;
    /**
     * Converted for storage by ModelConverters. A new row starts at NOT_STARTED, like a new
     * ApiTextTrack.
     */
    @ColumnInfo(name = "status") private DownloadStatus status = DownloadStatus.NOT_STARTED;

    /**
     * Copies the subtitle's id, label, language and url. Path, downloadId and status keep their
     * defaults.
     */
    public static OfflineSubtitle fromSubtitle(Subtitle subtitle) {
        OfflineSubtitle offline = new OfflineSubtitle();
        // For example, a subtitle with id 42 gets the key and file name subtitle_42.vtt, so
        // subtitles sharing an id map to one row.
        offline.id = "subtitle_" + subtitle.getId() + ".vtt";
        offline.subtitleId = subtitle.getId();
        offline.label = subtitle.getLabel();
        offline.language = subtitle.getLanguage();
        offline.url = subtitle.getUrl();
        return offline;
    }

    @NonNull public String getId() { return id; }
    public void setId(@NonNull String id) { this.id = id; }
    public long getSubtitleId() { return subtitleId; }
    public void setSubtitleId(long subtitleId) { this.subtitleId = subtitleId; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public long getDownloadId() { return downloadId; }
    public void setDownloadId(long downloadId) { this.downloadId = downloadId; }
    public DownloadStatus getStatus() { return status; }
    public void setStatus(DownloadStatus status) { this.status = status; }

    /**
     * Shows the key and status, for example subtitle_42.vtt (COMPLETED).
     */
    @NonNull @Override public String toString() { return id + " (" + status + ")"; }
}
