/*
 * Builds a plugin's permission array: one AliasPermission for each alias key in the plugin's
 * permission-state map, all sharing the same resolve and request callbacks, followed by the given
 * synthetic permissions. Alias permissions come in the map's iteration order, then the synthetic
 * ones in array order.
 */
package net.melbetro.plugin.emapush;

import com.getcapacitor.Plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.SpreadBuilder;

/**
 * Utility methods for creating the permissions of a plugin.
 */
public abstract class PermissionHelper {
    /** Creates an {@link Permission.AliasPermission} for every permission alias of the plugin. */
    public static final List createAliasPermissions(
            Plugin plugin,
            Function2 resolve,
            Function2 request
    ) {
        // Only the keys are used; the current states are not stored, because each AliasPermission
        // asks the plugin for its state every time.
        Map stateMap = plugin.getPermissionStates();
        Set aliases = stateMap.entrySet();

        ArrayList aliasPermissions = new ArrayList(aliases.size());

        for (Iterator it = aliases.iterator(); it.hasNext(); ) {
            Object alias = ((Map.Entry) it.next()).getKey();
            aliasPermissions.add(new Permission.AliasPermission((String) alias, plugin, resolve, request));
        }

        return aliasPermissions;
    }

    /** Combines the plugin's alias permissions with the given synthetic permissions. */
    public static final Permission[] createPermissions(
            Plugin plugin,
            Permission.NoOpPermission[] synthetic,
            Function2 resolve,
            Function2 request
    ) {
        SpreadBuilder spread = new SpreadBuilder(2);
        // SpreadBuilder is sized for two spreads. The result length is the alias count plus the
        // synthetic length, so 3 aliases and 1 synthetic permission give 4 elements.
        spread.addSpread(createAliasPermissions(plugin, resolve, request).toArray(new Permission.AliasPermission[0]));
        spread.addSpread(synthetic);
        return (Permission[]) spread.toArray(new Permission[spread.size()]);
    }
}
