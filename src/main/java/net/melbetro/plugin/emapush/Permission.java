package net.melbetro.plugin.emapush;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

/** A class representing a permission request and its current state. */
public abstract class Permission {
    /** The alias of this permission. */
    private final String alias;

    /** A resolver for this permission. */
    private final Function2 resolver;

    /* package-private */ Permission(String alias, Function2 resolver) {
        this.alias = alias;
        this.resolver = resolver;
    }

    public final String getAlias() {
        return alias;
    }

    protected final Function2 getResolver() {
        return resolver;
    }

    /** Resolves the call if the permission is granted, otherwise prompts for it. */
    public final void ensurePermission(PluginCall call) {
        // Only GRANTED resolves at once. DENIED prompts again, just like the two prompt states.
        switch (getPermissionState()) {
            case GRANTED:
                resolver.invoke(call, PermissionState.GRANTED);
                break;
            case DENIED:
                promptPermission(call);
                break;
            case PROMPT:
                promptPermission(call);
                break;
            case PROMPT_WITH_RATIONALE:
                promptPermission(call);
                break;
            default:
                // This is thrown only for a state outside the four handled above.
                throw new NoWhenBranchMatchedException();
        }
    }

    /** Prompt the user for this permission */
    protected abstract void promptPermission(PluginCall call);

    /** Get the current state for the permission. */
    public abstract PermissionState getPermissionState();

    /**
     * A permission backed by one of the plugin's permission aliases.
     */
    public static final class AliasPermission extends Permission {
        /** The plugin that created this permission. */
        private final Plugin plugin;

        /** Request callback for this permission. */
        private final Function2 requestCallback;

        public AliasPermission(
                String alias,
                Plugin plugin,
                Function2 resolve,
                Function2 request
        ) {
            super(alias, resolve);
            this.plugin = plugin;
            this.requestCallback = request;
        }

        /** Request callback for this permission. */
        @Override
        protected void promptPermission(PluginCall call) {
            // The request callback receives the alias, not this permission object.
            requestCallback.invoke(call, getAlias());
        }

        @Override
        public PermissionState getPermissionState() {
            // The state comes from Capacitor's per-alias permission state.
            return plugin.getPermissionState(getAlias());
        }
    }
    // End AliasPermission

    /**
     * A permission whose resolver does nothing.
     */
    public static abstract class NoOpPermission extends Permission {
        public NoOpPermission(String alias) {
            // This resolver ignores both the call and the state.
            super(alias, (call, state) -> Unit.INSTANCE);
        }
    }
    // End NoOpPermission

    /**
     * Groups permissions by their alias.
     */
    public static final class PermissionGrouper {
        private PermissionGrouper() {}

        /**
         * Aliases keep first-seen order. A lone permission is kept as it is; several become a
         * PermissionGroup using the first one's resolver. For example, [a1, b, a2] gives {a:
         * group(a1, a2), b: b}.
         */
        public final Map groupByAlias(Permission[] permissions) {
            Map permissionsByAlias = new LinkedHashMap<String, Permission>();
            for (Permission permission : permissions) {
                String alias = permission.getAlias();
                Object aliasGroup = permissionsByAlias.get(alias);
                if (aliasGroup == null) {
                    aliasGroup = new ArrayList<Permission>();
                    permissionsByAlias.put(alias, aliasGroup);
                }
                ((List<Permission>) aliasGroup).add(permission);
            }
            // mapCapacity sizes the map so it holds every alias without resizing.
            Map groupedByAlias = new LinkedHashMap<String, Permission>(MapsKt.mapCapacity(permissionsByAlias.size()));
            for (Map.Entry entry : (Set<Map.Entry>) permissionsByAlias.entrySet()) {
                groupedByAlias.put(
                        entry.getKey(),
                        (
                                ((List) entry.getValue()).size() > 1 ?
                                    new PermissionGroup(
                                            (String) entry.getKey(),
                                            ((Permission) ((List) entry.getValue()).get(0)).getResolver(),
                                            (Permission[]) ((List) entry.getValue()).toArray(new Permission[0])
                                    )
                                    : (Permission) ((List) entry.getValue()).get(0)
                        )
                );
            }
            return groupedByAlias;
        }
    }
    // End PermissionGrouper

    /**
     * A PermissionGroup represents a group of permissions with the same alias.
     */
    public static final class PermissionGroup extends Permission {
        /** The list of permissions that make up this group. */
        private final Permission[] permissions;

        public PermissionGroup(String alias, Function2 resolve, Permission... permissions) {
            super(alias, resolve);
            this.permissions = permissions;
        }

        @Override
        protected void promptPermission(PluginCall call) {
            // This holder is shared with the AggregateCallback, which stores the first rejection
            // in it.
            Ref.ObjectRef firstError = new Ref.ObjectRef();
            // Permissions that are not granted yet
            List<Permission> pending = new ArrayList<Permission>();
            // Only non-granted members are prompted. Through ensurePermission this runs only when
            // some member is not granted, so the list is never empty there.
            for (Permission permission : permissions) {
                if (permission.getPermissionState() != PermissionState.GRANTED) pending.add(permission);
            }
            // Counts the permission requests that have completed
            AtomicInteger completedCount = new AtomicInteger(0);
            // Completes the original call once all pending requests have completed
            AggregateCallback aggregateCallback = new AggregateCallback(
                    completedCount,
                    pending,
                    firstError,
                    call,
                    call.getPluginId(),
                    call.getCallbackId(),
                    call.getMethodName(),
                    new JSObject()
            );
            Iterator iterator = pending.iterator();
            while (iterator.hasNext()) ((Permission) iterator.next()).ensurePermission(aggregateCallback);
        }

        @Override
        public PermissionState getPermissionState() {
            List<PermissionState> aggregateStates = new ArrayList<PermissionState>(permissions.length);
            for (Permission permission : permissions)
                aggregateStates.add(permission.getPermissionState());

            // An empty group counts as granted. PROMPT_WITH_RATIONALE is reported as PROMPT.
            PermissionState aggregate = PermissionState.GRANTED;
            if (!(aggregateStates.isEmpty())) {
                Iterator<PermissionState> iterator = aggregateStates.iterator();
                while (iterator.hasNext()) {
                    PermissionState state = iterator.next();
                    // Denied as soon as one permission is denied
                    if (state == PermissionState.DENIED) return PermissionState.DENIED;
                    // Any other non-granted state needs a prompt, unless a later one is denied
                    if (state != PermissionState.GRANTED) aggregate = PermissionState.PROMPT;
                }
            }
            // GRANTED when all permissions are granted
            return aggregate;
        }
     }
    // End PermissionGroup
    public static final PermissionGrouper grouper = new PermissionGrouper();
}
