/*
 * Stand-in for the in-app billing service interface of the store. There is no store here: the
 * interface has no calls, and Stub.asInterface only wraps a binder so a bound connection can be
 * told apart from none.
 */
package com.android.vending.billing;

import android.os.IBinder;

public interface IInAppBillingService {

    /**
     * Unlike the AIDL-generated Stub, this one does not extend Binder.
     */
    abstract class Stub implements IInAppBillingService {

        public static IInAppBillingService asInterface(IBinder obj) {
            return obj == null ? null : new IInAppBillingService() { };
        }
    }
}
