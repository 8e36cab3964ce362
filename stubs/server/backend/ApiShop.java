// Part of the backend stand-in (see Backend): shop, orders, coupons, payment, top-up, agreements, upgrades and memberships.
package backend;

public class ApiShop {
	private final Backend b;

	public ApiShop(Backend b) {
		this.b = b;
	}
}
