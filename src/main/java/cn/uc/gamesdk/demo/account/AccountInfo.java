package cn.uc.gamesdk.demo.account;

/**
 * Process-wide holder for the session id; one instance, created when the class loads.
 */
public class AccountInfo {

	private static final AccountInfo instance = new AccountInfo();

	public static final AccountInfo instance() {
		return instance;
	}

	private String sid;

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getSid() {
		return this.sid;
	}
}
