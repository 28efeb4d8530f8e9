package tv.ouya.console.api;

/** Stand-in for the OUYA console SDK's purchase receipt (see OuyaFacade). */
public class Receipt {
	private final String identifier;

	public Receipt(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}
}
