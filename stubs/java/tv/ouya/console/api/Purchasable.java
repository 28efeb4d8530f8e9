package tv.ouya.console.api;

/** Stand-in for the OUYA console SDK's purchase request (see OuyaFacade). */
public class Purchasable {
	private final String productId;

	public Purchasable(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}
}
