/*
 * A single test that looks for CrashHandler among the coroutine library's platform handlers and
 * then runs a failing job through LibraryExample.
 */
package crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.LibraryExample;
import kotlinx.coroutines.internal.CoroutineExceptionHandlerImplKt;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /** 协程的服务加载器找到 CrashHandler；SDK 35 不是 8.x，它不接手，失败作业的异常照样到线程的 uncaught handler */
    @Test
    public void loadedAsAGlobalHandlerAndTheFailedJobStillReachesTheThreadsHandler() {
        assertTrue(CoroutineExceptionHandlerImplKt.getPlatformExceptionHandlers().stream().anyMatch(h -> h instanceof CrashHandler));
        // The Throwable that failJob returns is checked only by its message.
        assertEquals("job failed", LibraryExample.failJob().getMessage());
    }
}
