/*
 * Pairs a remote picture address with its stored path. HttpUtil sets picture and local and passes
 * the object to CacheHandler.insert, leaving id at its default of 0.
 */
package r001.edu.client.database;

/**
 * Plain fields with getters and setters, as the callers use them.
 * local is the file path below FileHandler's folder, e.g. "cache/x.png".
 */
public class Cache {
	private int id;
	private String picture;
	private String local;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}
}
