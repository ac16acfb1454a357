/*
 * A Robolectric shadow of ContextImpl whose only change is an empty service-intent check, so
 * bindService accepts an action-only intent.
 */
package r001.edu;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android lets an app that targets an SDK below 21 bind a service by an implicit action, as
 * MainActivity does; Robolectric's context refuses it for every target. This shadow lets it through.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ImplicitServiceContext extends ShadowContextImpl {

	/**
	 * An empty body rejects no intent, explicit or implicit.
	 */
	@Override
	protected void validateServiceIntent(Intent intent) {
	}
}
