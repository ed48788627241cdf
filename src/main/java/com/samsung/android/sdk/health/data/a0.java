/*
 * One-argument function that, when invoked with an IHealthDataStore, asks the store for the
 * client's own devices using the int b. The result goes to callback c through CallbackAdapter with
 * ResponseMapper(2). invoke casts its argument, makes the call and returns UnitValue.INSTANCE. The
 * static a(DeviceResponse) pulls the device list out of a response.
 */
package com.samsung.android.sdk.health.data;

import com.samsung.android.sdk.health.data.response.DeviceResponse;

import java.util.List;

import unnamed.ArityLambda;
import unnamed.CallbackAdapter;
import unnamed.ResponseMapper;
import unnamed.UnaryFunction;
import unnamed.UnitValue;

public final class a0 extends ArityLambda implements UnaryFunction {
    public final c0 a;
    public final int b;
    public final c c;

    public a0(c0 client, int i, c callback) {
        // Arity 1 matches the single store argument invoke takes.
        super(1);
        this.a = client;
        this.b = i;
        this.c = callback;
    }

    public final void a(IHealthDataStore store) {
        try {
            store.getOwnDevices2(this.a.a, this.b, CallbackAdapter.wrap(this.c, new ResponseMapper(2)));
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only lets the compiler accept that this
            // branch ends here.
            throw sneakyThrow(thrown);
        }
    }

    public static final List a(DeviceResponse response) {
        return response.getDeviceList();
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
