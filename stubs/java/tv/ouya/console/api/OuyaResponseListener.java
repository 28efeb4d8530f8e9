package tv.ouya.console.api;

import android.os.Bundle;

/** Stand-in for the OUYA console SDK's response callback (see OuyaFacade). */
public interface OuyaResponseListener<T> {
	void onSuccess(T result);

	void onFailure(int errorCode, String errorMessage, Bundle optionalData);

	void onCancel();
}
