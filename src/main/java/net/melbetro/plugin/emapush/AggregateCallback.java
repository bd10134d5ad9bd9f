package net.melbetro.plugin.emapush;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Triple;
import kotlin.jvm.internal.Ref;

/** An aggregate {@link PluginCall} that tracks multiple permission requests. */
public final class AggregateCallback extends PluginCall {
    /** List of permissions that need to be prompted in this aggregation. */
    final List pendingPermissions;

    /** The original {@link PluginCall} that we'll send the aggregated result to. */
    final PluginCall call;

    /** The first error that occurred during the aggregate request. */
    final Ref.ObjectRef firstError;

    /** The number of completed responses. */
    final AtomicInteger completedCount;

    /**
     * Creates a new {@link AggregateCallback} that tracks multiple permission requests. The original {@link #call}
     * is completed once all pending permissions have responded.
     */
    AggregateCallback(
            AtomicInteger completedCount,
            List pendingPermissions,
            Ref.ObjectRef firstError,
            PluginCall call,
            String pluginId,
            String callbackId,
            String methodName,
            JSObject data
    ) {
        // No message handler is given. The overrides below forward to the original call and never
        // call super.
        super(null, pluginId, callbackId, methodName, data);
        this.completedCount = completedCount;
        this.pendingPermissions = pendingPermissions;
        this.firstError = firstError;
        this.call = call;
    }

    @Override
    public void resolve(JSObject data) {
        // The counter is shared by all members. Each reply gets a unique count, so only one reply
        // reaches the pending size and completes the call.
        int completed;
        synchronized (completedCount) {
            completed = completedCount.incrementAndGet();
        }

        // The list size is read on every reply, so the list must not change after construction.
        // Only the last reply's data is passed on.
        if (completed == pendingPermissions.size()) {
            Triple firstErrorDet = (Triple) firstError.element;
            if (firstErrorDet == null) {
                call.resolve(data);
            } else {
                // For example, with two pending, a rejection followed by a grant rejects the
                // original call with the stored error.
                call.reject(
                        (String) firstErrorDet.getFirst(),
                        (String) firstErrorDet.getSecond(),
                        (Exception) firstErrorDet.getThird()
                );
            }
        }
    }

    @Override
    public void resolve() {
        int completed;
        synchronized (completedCount) {
            completed = completedCount.incrementAndGet();
        }

        if (completed == pendingPermissions.size()) {
            Triple firstErrorDet = (Triple) firstError.element;
            if (firstErrorDet == null) {
                // This passes the aggregate's own data, an empty JSObject when built by
                // PermissionGroup.
                call.resolve(getData());
            } else {
                call.reject(
                        (String) firstErrorDet.getFirst(),
                        (String) firstErrorDet.getSecond(),
                        (Exception) firstErrorDet.getThird()
                );
            }
        }
    }

    @Override
    public void reject(String message, String code, Exception ex) {
        int completed;
        // The error is stored under the same lock as the count, so a reply that takes the final
        // count afterwards sees it.
        synchronized (completedCount) {
            completed = completedCount.incrementAndGet();
            if (completed != pendingPermissions.size() && firstError.element == null) {
                // We get the first error so we can pass it to the final callback
                firstError.element = new Triple(message, code, ex);
            }
        }

        // If the last reply is a rejection, its own details are sent instead of any stored earlier
        // error.
        if (completed == pendingPermissions.size()) {
            call.reject(message, code, ex);
        }
    }
}
