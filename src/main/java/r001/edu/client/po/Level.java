/*
 * Holds a level's id, name and picture string as a plain record with getters and setters and no
 * checks.
 */
package r001.edu.client.po;

public class Level {
	private int id;
	private String picture;
	private String levelname;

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

	public String getLevelname() {
		return levelname;
	}

	public void setLevelname(String levelname) {
		this.levelname = levelname;
	}
}
