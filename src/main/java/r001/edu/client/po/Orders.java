/*
 * Records one purchase: buytime and limittime as unparsed text, the amount paid as a float, and
 * references to a Resource and a Theme. Each reference has its own setter and nothing here makes
 * them exclusive, so either, both or neither may be set.
 */
package r001.edu.client.po;

public class Orders {
	private String buytime;
	private String limittime;
	private float pay;
	private Resource resource;
	private Theme theme;

	public String getBuytime() {
		return buytime;
	}

	public void setBuytime(String buytime) {
		this.buytime = buytime;
	}

	public String getLimittime() {
		return limittime;
	}

	public void setLimittime(String limittime) {
		this.limittime = limittime;
	}

	public float getPay() {
		return pay;
	}

	public void setPay(float pay) {
		this.pay = pay;
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	public Theme getTheme() {
		return theme;
	}

	public void setTheme(Theme theme) {
		this.theme = theme;
	}
}
