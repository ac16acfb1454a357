/*
 * Holds one recharge entry: a float balance, a RechargeType whose typename labels the kind, and
 * rechargetime kept as a plain string with no parsing.
 */
package r001.edu.client.po;

public class RechargeRecord {
	private float balance;
	private RechargeType rechargeType;
	private String rechargetime;

	public float getBalance() {
		return balance;
	}

	public void setBalance(float balance) {
		this.balance = balance;
	}

	public RechargeType getRechargeType() {
		return rechargeType;
	}

	public void setRechargeType(RechargeType rechargeType) {
		this.rechargeType = rechargeType;
	}

	public String getRechargetime() {
		return rechargetime;
	}

	public void setRechargetime(String rechargetime) {
		this.rechargetime = rechargetime;
	}
}
