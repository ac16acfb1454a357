/*
 * Holds a category name, the type of Resource's category field.
 */
package r001.edu.client.po;

public class Category {
	private String categoryname;

	public String getCategoryname() {
		return categoryname;
	}

	public void setCategoryname(String categoryname) {
		this.categoryname = categoryname;
	}
}
