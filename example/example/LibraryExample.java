/*
 * Exercises the device-ID classes and the coroutine failure path under Robolectric and prints what
 * each returns. The run test registers IdentityProvider as a content provider. It builds
 * in-process Binder stubs from idsService and deviceIdService and reads them through asInterface.
 * It then hands a stub to OaidServiceConnection and polls its queue, builds a ProtectRequest
 * through nested builders, and calls failJob to show where an unhandled coroutine failure ends up.
 * Nothing is asserted; the printed lines are the result.
 */
package example;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.netease.htprotect.config.model.ProbeInfo;
import com.netease.htprotect.config.model.ProtectEvent;
import com.netease.htprotect.config.model.ProtectRequest;
import com.netease.htprotect.deviceid.IDeviceIdService;
import com.netease.htprotect.deviceid.IdsSupplier;
import com.netease.htprotect.deviceid.OaidHelper;
import com.netease.htprotect.deviceid.OaidServiceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.internal.CoroutineExceptionHandlerImplKt;

/**
 * 两个小库的示例：设备ID（OAID、IdsSupplier、IDeviceIdService、ProtectRequest）与 CrashHandler。
 * 运行：mvn test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    /** 一个身份提供者：和 nubia 的 identity provider 一样回答 getOAID */
    public static class IdentityProvider extends ContentProvider {
        /**
         * Result code put into every Bundle that call returns; being static, one value is shared
         * by all provider instances and can be changed before a lookup to make the provider answer
         * differently.
         */
        public static int code = 0;

        /**
         * Answers every method name the same way: the bundle carries the current code and an id
         * built from the method name, so method getOAID yields id oaid-getOAID; arg and extras are
         * ignored.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle bundle = new Bundle();
            bundle.putInt("code", code);
            bundle.putString("id", "oaid-" + method);
            return bundle;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** 服务端的 IdsSupplier 实现 */
    public static IdsSupplier.Stub idsService() {
        // Each call returns a fresh Stub with fixed answers, appending the package name where a
        // method takes one; asBinder returns the stub itself, so it can be passed wherever an
        // IBinder is expected.
        return new IdsSupplier.Stub() {
            @Override public String getAaid(String pkg) { return "aaid-" + pkg; }
            @Override public String getOaid() { return "oaid-123"; }
            @Override public String getVaid() { return "vaid"; }
            @Override public String getVaid(String pkg) { return "vaid-" + pkg; }
            @Override public boolean isSupported() { return true; }
            @Override public android.os.IBinder asBinder() { return this; }
        };
    }

    /**
     * Same pattern for the second service: a fresh Stub with a fixed device ID and asBinder
     * returning itself.
     */
    public static IDeviceIdService.Stub deviceIdService() {
        return new IDeviceIdService.Stub() {
            @Override public String getDeviceId() { return "samsung-device-id"; }
            @Override public android.os.IBinder asBinder() { return this; }
        };
    }

    /** 在当前线程跑一个失败的作业（上下文里没有异常处理器），返回到达线程 uncaught handler 的异常 */
    public static Throwable failJob() {
        Thread thread = Thread.currentThread();
        // The previous handler is saved here and restored in finally, so the capturing handler is
        // installed only for the launch, even if launch throws.
        Thread.UncaughtExceptionHandler saved = thread.getUncaughtExceptionHandler();
        // One-element array because the lambda can only write through an effectively final local;
        // it stays null if the failure is delivered anywhere other than this thread's handler.
        Throwable[] reached = new Throwable[1];
        thread.setUncaughtExceptionHandler((t, e) -> reached[0] = e);
        try {
            // With the Unconfined dispatcher and DEFAULT start the block runs at once on this
            // thread, so its exception has already been routed before launch returns; that is why
            // restoring the handler afterwards and then reading reached[0] works.
            BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getUnconfined(), CoroutineStart.DEFAULT,
                    (scope, continuation) -> { throw new IllegalStateException("job failed"); });
        } finally {
            thread.setUncaughtExceptionHandler(saved);
        }
        return reached[0];
    }

    @Test
    public void run() throws Exception {
        // Registers the provider under this authority, so lookups of it in the Robolectric runtime
        // reach IdentityProvider.call.
        Robolectric.setupContentProvider(IdentityProvider.class, "cn.nubia.identity");
        System.out.println("OaidHelper.getOaid -> " + OaidHelper.getOaid(RuntimeEnvironment.getApplication()));

        // asInterface gets a local stub, the same step a client takes with the IBinder received on
        // binding.
        IdsSupplier ids = IdsSupplier.Stub.asInterface(idsService());
        System.out.println("IdsSupplier over Binder -> oaid=" + ids.getOaid() + ", aaid=" + ids.getAaid("com.demo")
                + ", vaid=" + ids.getVaid("com.demo") + ", supported=" + ids.isSupported());
        IDeviceIdService deviceId = IDeviceIdService.Stub.asInterface(deviceIdService());
        System.out.println("IDeviceIdService over Binder -> " + deviceId.getDeviceId());

        OaidServiceConnection connection = new OaidServiceConnection();
        IdsSupplier.Stub binder = idsService();
        // Simulates the bind callback with a null component name.
        connection.onServiceConnected(null, binder);
        // Waits up to two seconds for the connection to queue a binder; poll yields null on
        // timeout, and the == check tells whether exactly the stub passed in was queued.
        Object queued = OaidServiceConnection.getBinderQueue(connection).poll(2, TimeUnit.SECONDS);
        System.out.println("OaidServiceConnection queue -> " + (queued == binder ? "binder queued" : queued));

        // The nested ProbeInfo builder is built first and added as one probe; the print below
        // reads the resulting public fields directly.
        ProtectRequest request = ProtectRequest.newBuilder()
                .setTimeout(3000L)
                .addTag("live")
                .addRule(new ProtectEvent("emulator"))
                .addProbe(ProbeInfo.newBuilder().setHost("localhost").setPath("/probe").build())
                .putHeader("X-App", "demo")
                .build();
        System.out.println("ProtectRequest -> timeout=" + request.timeout + ", tags=" + request.tags
                + ", rules=" + request.rules.size() + ", probes=" + request.probes.size() + ", headers=" + request.headers);

        System.out.println("Coroutines' global handlers -> " + CoroutineExceptionHandlerImplKt.getPlatformExceptionHandlers());
        System.out.println("A failed job's exception reached the thread's uncaught handler -> " + failJob());
    }
}
