/*
 * Describes one downloaded file: its stored name in local, total and completed sizes as longs,
 * storage site, chapter id and title, with a link back to the owning Download.
 * StringHandle.getLocalAddress joins local onto the site's resource folder, so site decides
 * whether the full path is on the SD card or in phone storage.
 */
package r001.edu.client.database;

/**
 * Plain fields with getters and setters, as the callers use them.
 * site: 0 SD card, 1 phone. download is the parent Download.
 */
public class DownloadRecord {
	private int id;
	private int num;
	private String local;
	private long volume;
	private long download_volume;
	private int site;
	private int detail_id;
	private String title;
	/**
	 * Set on its own; Download.add does not fill it in.
	 */
	private Download download;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public long getVolume() {
		return volume;
	}

	public void setVolume(long volume) {
		this.volume = volume;
	}

	public long getDownload_volume() {
		return download_volume;
	}

	public void setDownload_volume(long download_volume) {
		this.download_volume = download_volume;
	}

	public int getSite() {
		return site;
	}

	public void setSite(int site) {
		this.site = site;
	}

	public int getDetail_id() {
		return detail_id;
	}

	public void setDetail_id(int detail_id) {
		this.detail_id = detail_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Download getDownload() {
		return download;
	}

	public void setDownload(Download download) {
		this.download = download;
	}
}
