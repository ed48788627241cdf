/*
 * One-argument function that, when invoked with an IHealthDataStore, registers the device
 * described by b for the client. The store's reply goes to callback c through CallbackAdapter with
 * ResponseMapper(3). invoke casts its argument, makes the call and returns UnitValue.INSTANCE. The
 * static a(String) returns its argument unchanged.
 */
package com.samsung.android.sdk.health.data;

import com.samsung.android.sdk.health.data.request.DeviceRegistrationRequest;

import unnamed.ArityLambda;
import unnamed.CallbackAdapter;
import unnamed.ResponseMapper;
import unnamed.UnaryFunction;
import unnamed.UnitValue;

public final class b0 extends ArityLambda implements UnaryFunction {
    public final c0 a;
    public final DeviceRegistrationRequest b;
    public final c c;

    public b0(c0 client, DeviceRegistrationRequest registration, c callback) {
        // Arity 1 matches the single store argument invoke takes.
        super(1);
        this.a = client;
        this.b = registration;
        this.c = callback;
    }

    public static final String a(String str) {
        return str;
    }

    public final void a(IHealthDataStore store) {
        try {
            store.registerDevice(this.a.a, this.b, CallbackAdapter.wrap(this.c, new ResponseMapper(3)));
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only lets the compiler accept that this
            // branch ends here.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final Object invoke(Object obj) {
        a((IHealthDataStore) obj);
        return UnitValue.INSTANCE;
    }

    // Rethrows checked exceptions of the store without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
