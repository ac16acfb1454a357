/*
 * Describes one catalog resource with display fields, a Category reference, counts and two prices.
 * Every field is set from outside through its setter; nothing here parses, checks or derives a
 * value, so a field left unset reads as 0, 0.0 or null.
 */
package r001.edu.client.po;

/**
 * Plain fields with getters and setters, as the callers use them.
 * sequence is the size in KB; flag is the reply flag of /loadDetailResource.
 */
public class Resource {
	private int id;
	private String picture;
	private String resourcename;
	/**
	 * Because the value is in KB, it can be passed to getMemoryCondition's kb parameter or to
	 * StringHandle.getVolume(int), where 1536 shows as "1.50M".
	 */
	private int sequence;
	/**
	 * A plain int; StringHandle.getDownloadNum turns values of 10000 or more into 万 text.
	 */
	private int countdownload;
	private float score;
	private Category category;
	private int flag;
	private int support;
	private String introduction;
	private int validity;
	/**
	 * free and screenshot are plain strings, not flags or lists; nothing here gives them a format.
	 */
	private String free;
	private String screenshot;
	private int needregister;
	/**
	 * price and cost are separate floats; StringHandle.getPrice shows either to two decimals, so
	 * 3.5f gives "3.50".
	 */
	private float price;
	private float cost;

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

	public String getResourcename() {
		return resourcename;
	}

	public void setResourcename(String resourcename) {
		this.resourcename = resourcename;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getCountdownload() {
		return countdownload;
	}

	public void setCountdownload(int countdownload) {
		this.countdownload = countdownload;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getSupport() {
		return support;
	}

	public void setSupport(int support) {
		this.support = support;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public int getValidity() {
		return validity;
	}

	public void setValidity(int validity) {
		this.validity = validity;
	}

	public String getFree() {
		return free;
	}

	public void setFree(String free) {
		this.free = free;
	}

	public String getScreenshot() {
		return screenshot;
	}

	public void setScreenshot(String screenshot) {
		this.screenshot = screenshot;
	}

	public int getNeedregister() {
		return needregister;
	}

	public void setNeedregister(int needregister) {
		this.needregister = needregister;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public float getCost() {
		return cost;
	}

	public void setCost(float cost) {
		this.cost = cost;
	}
}
