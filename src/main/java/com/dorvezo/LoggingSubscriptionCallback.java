/*
 * Subscribes to a UPnP service's events through jUPnP's SubscriptionCallback. It prints the
 * subscription ID when a subscription is established, and the ID with the current state values on
 * each event. Ending, failure and missed events are ignored.
 */
package com.dorvezo;

import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;

class LoggingSubscriptionCallback extends SubscriptionCallback{

	/**
	 * Passes the service and the requested subscription length in seconds straight to the jUPnP
	 * base class, which runs the subscription.
	 */
	protected LoggingSubscriptionCallback(Service service, int requestedDurationSeconds) {
		super(service, requestedDurationSeconds);
	}

	@Override
	protected void ended(GENASubscription subscription, CancelReason reason,
			UpnpResponse responseStatus) {
		
	}

	@Override
	protected void eventReceived(GENASubscription subscription) {
		System.out.println("Eventreceived: " + subscription.getSubscriptionId() + ", values: " + subscription.getCurrentValues());
	}

	@Override
	protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception,
			String defaultMsg) {
		
	}

	@Override
	protected void established(GENASubscription subscription) {
		System.out.println("Established: " + subscription.getSubscriptionId());
	}

	@Override
	protected void eventsMissed(GENASubscription subscription, int numberOfMissedEvents) {
		
	}
}
