/*
 * Lists the download states with the integer codes stored in the database; fromCode maps a stored
 * code back, and any unknown code becomes STOPPED. DownloadManager relies on this order and treats
 * codes below FINISHED as still pending.
 */
package cn.selvenor.offline;

/**
 * Description: 下载状态
 */
public enum DownloadState {
    WAITING(0), STARTED(1), FINISHED(2), STOPPED(3), ERROR(4);

    private final int code;

    private DownloadState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static DownloadState fromCode(int code) {
        switch (code) {
            case 0:
                return WAITING;
            case 1:
                return STARTED;
            case 2:
                return FINISHED;
            case 3:
                return STOPPED;
            case 4:
                return ERROR;
            default:
                return STOPPED;

        }
    }
}
