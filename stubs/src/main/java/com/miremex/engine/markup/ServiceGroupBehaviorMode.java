// Stand-in for the simulation engine (host): whether the group behaviour of a service is set for all groups or by each.
package com.miremex.engine.markup;

public enum ServiceGroupBehaviorMode {
    SERVICE_GROUP_BEHAVIOR_SAME_FOR_ALL_GROUPS, SERVICE_GROUP_BEHAVIOR_DEPENDS_ON_INCOMING_GROUP
}
