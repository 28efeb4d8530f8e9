package tv.ouya.console.api;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the OUYA console SDK's OuyaFacade (tv.ouya.console.api, which no registry serves).
 * It reports OUYA hardware as the device's Build does (manufacturer OUYA), a purchase request fails
 * and a receipt request finds no receipt: the app stays unpaid. Only a test's call to
 * setPaidProductForTest changes that.
 */
public class OuyaFacade {

	private static final OuyaFacade instance = new OuyaFacade();
	private static String paidProductForTest;

	public static OuyaFacade getInstance() {
		return instance;
	}

	/** For tests only: the product that purchases and receipts then report as paid (null: none). */
	public static void setPaidProductForTest(String productId) {
		paidProductForTest = productId;
	}

	public void init(Context context, String developerId) {
	}

	public boolean isRunningOnOUYAHardware() {
		return "OUYA".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public void requestPurchase(Purchasable product, OuyaResponseListener<String> listener) {
		if (paidProductForTest != null && paidProductForTest.equals(product.getProductId()))
			listener.onSuccess(product.getProductId());
		else
			listener.onFailure(0, "Not running on OUYA hardware.", null);
	}

	public void requestReceipts(OuyaResponseListener<Collection<Receipt>> listener) {
		ArrayList<Receipt> receipts = new ArrayList<Receipt>();
		if (paidProductForTest != null)
			receipts.add(new Receipt(paidProductForTest));
		listener.onSuccess(receipts);
	}
}
