// Stand-in for the simulation engine (host): how a service serves the members of a group.
package com.miremex.engine.markup;

public enum ServiceGroupBehavior {
    SERVICE_GROUP_INDIVIDUAL_SERVING, SERVICE_GROUP_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE, SERVICE_GROUP_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA
}
