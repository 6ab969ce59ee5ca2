/*
 * Tracks one recorded video while it is uploaded: its row id and file, percent done, any error,
 * the resulting address and whether it finished. The instance is Serializable, so it can travel in
 * an Intent.
 */
package com.dorvania.bean;

import java.io.Serializable;

/**
 * Upload state of one recorded video (a row of SdCardDbManager), sent to UploadShareService and
 * posted on the bus while the upload goes on.
 */
public class VideoUploadInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the constructor sets it, so the row id of an upload never changes.
	 */
	private long videoId;
	private String filePath;
	/** Percent uploaded, 0 to 100. */
	private int progress;
	private String errorMsg;
	/** Address of the uploaded video, once done. */
	private String url;
	private boolean uploaded;

	public VideoUploadInfo(long videoId, String filePath) {
		this.videoId = videoId;
		this.filePath = filePath;
	}

	public long getVideoId() {
		return videoId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * @return the title to upload under: the file name
	 */
	public String getTitle() {
		// For example "/sdcard/v/a.mp4" gives "a.mp4"; with no slash, lastIndexOf returns -1, the
		// substring starts at 0, and the whole path is the title.
		return filePath == null ? null : filePath.substring(filePath.lastIndexOf('/') + 1);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}
}
