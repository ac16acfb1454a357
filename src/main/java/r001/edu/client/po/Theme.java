/*
 * Describes one theme: id, name, picture string, float price and introduction text. Orders can
 * refer to a Theme alongside a Resource, and StringHandle.getPrice shows its price to two
 * decimals.
 */
package r001.edu.client.po;

public class Theme {
	private int id;
	private String picture;
	private String themename;
	private float price;
	private String introduction;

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

	public String getThemename() {
		return themename;
	}

	public void setThemename(String themename) {
		this.themename = themename;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}
}
