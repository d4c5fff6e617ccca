package app.download;

import android.content.Context;

import androidx.work.c0_2;

import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import pe.cylenix.downloader.WebAppInterface;

// Runnable that carries one of several small tasks, selected by kind.
public final class TaskRunnable implements Runnable {
    /**
     * 0 downloads a video, 1 finishes a queued worker, anything else loads emoji support.
     */
    public final int kind;
    public final Object owner;
    public final Object future;
    public final Object work;

    public TaskRunnable(String url, WebAppInterface webAppInterface, String videoUrl) {
        this.kind = 0;
        this.owner = url;
        this.work = webAppInterface;
        this.future = videoUrl;
    }

    public TaskRunnable(Object owner, Object future, Object work, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.future = future;
        this.work = work;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WebAppInterface.downloadVideoHelper((String) this.owner, (WebAppInterface) this.work, (String) this.future);
                return;
            case 1:
                v1.f_2 workerQueue = (v1.f_2) this.owner;
                i3.a_2 resultFuture = (i3.a_2) this.future;
                v1.s_2 workerWrapper = (v1.s_2) this.work;
                boolean reschedule = true;
                try {
                    // A failed or interrupted future still leaves reschedule at true.
                    reschedule = ((Boolean) resultFuture.get()).booleanValue();
                } catch (InterruptedException | ExecutionException unused) {
                    // Keeps the default of rescheduling.
                }
                synchronized (workerQueue.k) {
                    d2.j_2 workId = a.a_2.p(workerWrapper.g);
                    String str = workId.a;
                    // Only removed if this wrapper is still the one registered for the id, so a
                    // newer run is not dropped.
                    if (workerQueue.d(str) == workerWrapper) {
                        workerQueue.b(str);
                    }
                    androidx.work.s_2.d().a(v1.f_2.l, v1.f_2.class.getSimpleName() + " " + str + " executed; reschedule = " + reschedule);
                    Iterator it = workerQueue.j.iterator();
                    // Listeners are notified while holding the lock, so they see a consistent
                    // queue.
                    while (it.hasNext()) {
                        ((v1.c_2) it.next()).d(workId, reschedule);
                    }
                }
                return;
            default:
                a0.b_2 emojiCompat = (a0.b_2) this.owner;
                d2.f_2 emojiCompatHelper = (d2.f_2) this.future;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.work;
                try {
                    Context context = (Context) emojiCompat.e;
                    g1.y_2 emojiCompatResult = c0_2.y(context);
                    if (emojiCompatResult == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    w0.r_2 emojiCompatState = (w0.r_2) emojiCompatResult.b;
                    synchronized (emojiCompatState.g) {
                        // Executor set under the state lock before loading starts.
                        emojiCompatState.i = threadPoolExecutor;
                    }
                    ((w0.i) emojiCompatResult.b).g(new w0.l_2(emojiCompatHelper, threadPoolExecutor));
                } catch (Throwable e) {
                    emojiCompatHelper.X(e);
                    // On any failure the helper is told the error and the executor is shut down
                    // since nothing else will use it.
                    threadPoolExecutor.shutdown();
                }
                return;
        }
    }
}
