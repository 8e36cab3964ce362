// Stand-in for the QQ open SDK (com.tencent.tauth, not served by any registry): nothing is signed in or shared;
// every request is answered with IUiListener.onCancel() on the main thread.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
