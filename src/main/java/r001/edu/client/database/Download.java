/*
 * Carries one downloaded resource's details (resource number, picture, name, category, count,
 * price, register) together with the list of its records. The list is created on the first add and
 * keeps insertion order. add does not set the record's back link to this object; that is set
 * separately on DownloadRecord.
 */
package r001.edu.client.database;

import java.util.ArrayList;
import java.util.List;

/**
 * One downloaded resource and its records. The record list stays
 * null until the first add.
 */
public class Download {
	private int id;
	private int resource;
	private String picture;
	private String resourcename;
	private String category;
	private int count;
	private float price;
	private int register;
	private List<DownloadRecord> downloadRecords;

	public void add(DownloadRecord record) {
		if (downloadRecords == null) {
			downloadRecords = new ArrayList<DownloadRecord>();
		}
		downloadRecords.add(record);
	}

	/**
	 * Returns the list itself, not a copy, so changes through it change this object; it is null
	 * when nothing has been added.
	 */
	public List<DownloadRecord> getDownloadRecords() {
		return downloadRecords;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getResource() {
		return resource;
	}

	public void setResource(int resource) {
		this.resource = resource;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getResourcename() {
		return resourcename;
	}

	public void setResourcename(String resourcename) {
		this.resourcename = resourcename;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public int getRegister() {
		return register;
	}

	public void setRegister(int register) {
		this.register = register;
	}
}
