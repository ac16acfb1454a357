/*
 * Holds only the type name for a recharge record.
 */
package r001.edu.client.po;

public class RechargeType {
	private String typename;

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}
}
