/*
 * Persistent and parcelable record of one download. xUtils maps each annotated field to a column
 * of the download table, and the Parcelable methods carry the same thirteen fields through
 * intents. Equality and hashing use only id, so two objects with the same id match even when their
 * progress or state differ. A new object starts in the STOPPED state.
 */
package cn.selvenor.offline;

import android.os.Parcel;
import android.os.Parcelable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 下载项（数据库"download"中的一行）。Equal by id, so rows read from the db and the entries held in
 * memory match in DownloadManager's task map and list. Parcelable for the "listobj" extra.
 */
@Table(name = "download")
public class DownloadInfo implements Parcelable {

    /**
     * Primary key column; also the only field equals and hashCode look at.
     */
    @Column(name = "id", isId = true)
    private long id;

    @Column(name = "state")
    private DownloadState state = DownloadState.STOPPED;

    @Column(name = "url")
    private String url;

    /**
     * url without its definition flag (-ld/-sd/-hd); the duplicate check queries this column.
     */
    @Column(name = "urlnodef")
    private String urlnodef;

    @Column(name = "label")
    private String label;

    @Column(name = "categorylabel")
    private String categorylabel;

    @Column(name = "fileSavePath")
    private String fileSavePath;

    /**
     * Whole-number percent, as set by DownloadCallback from the current and total bytes.
     */
    @Column(name = "progress")
    private int progress;

    /**
     * Total bytes as reported by the download; the downloaded list shows it formatted.
     */
    @Column(name = "fileLength")
    private long fileLength;

    @Column(name = "autoResume")
    private boolean autoResume;

    @Column(name = "autoRename")
    private boolean autoRename;

    /**
     * Time in ms of the previous progress sample; the list computes the speed from it.
     */
    @Column(name = "loadingdata")
    private long loadingdata;

    /**
     * Bytes loaded at the previous progress sample.
     */
    @Column(name = "currentold")
    private long currentold;

    /**
     * xUtils builds rows read from the database through this no-argument constructor.
     */
    public DownloadInfo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlnodef() {
        return urlnodef;
    }

    public void setUrlnodef(String urlnodef) {
        this.urlnodef = urlnodef;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCategorylabel() {
        return categorylabel;
    }

    public void setCategorylabel(String categorylabel) {
        this.categorylabel = categorylabel;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    public long getLoadingdata() {
        return loadingdata;
    }

    public void setLoadingdata(long loadingdata) {
        this.loadingdata = loadingdata;
    }

    public long getCurrentold() {
        return currentold;
    }

    public void setCurrentold(long currentold) {
        this.currentold = currentold;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DownloadInfo)) return false;
        return id == ((DownloadInfo) o).id;
    }

    /**
     * Folds the 64-bit id into an int by xoring its high and low halves, consistent with equals;
     * e.g. id 5 hashes to 5.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel fields are positional, so the write order must match the read order in the Parcel
        // constructor exactly; a new field has to be added at the same place in both.
        dest.writeLong(id);
        // A null state is written as STOPPED's code, so the reader always gets a code taken from a
        // real state.
        dest.writeInt(state == null ? DownloadState.STOPPED.getCode() : state.getCode());
        dest.writeString(url);
        dest.writeString(urlnodef);
        dest.writeString(label);
        dest.writeString(categorylabel);
        dest.writeString(fileSavePath);
        dest.writeInt(progress);
        dest.writeLong(fileLength);
        // Booleans travel as one byte each, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte((byte) (autoResume ? 1 : 0));
        dest.writeByte((byte) (autoRename ? 1 : 0));
        dest.writeLong(loadingdata);
        dest.writeLong(currentold);
    }

    /**
     * Reads the fields in the order writeToParcel writes them; state is turned back from its code
     * by DownloadState.fromCode.
     */
    protected DownloadInfo(Parcel in) {
        id = in.readLong();
        state = DownloadState.fromCode(in.readInt());
        url = in.readString();
        urlnodef = in.readString();
        label = in.readString();
        categorylabel = in.readString();
        fileSavePath = in.readString();
        progress = in.readInt();
        fileLength = in.readLong();
        autoResume = in.readByte() != 0;
        autoRename = in.readByte() != 0;
        loadingdata = in.readLong();
        currentold = in.readLong();
    }

    /**
     * Parcelable uses this to recreate objects and arrays, for example for the list read with
     * getParcelableArrayListExtra.
     */
    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
