package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexInternalAPI;

import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Resource file with error messages for Material Handling library.
 */
@MireMexInternalAPI
public class MHLResourceBundle extends ListResourceBundle {

    /**
     * Each row is a key and message pair. Every %s is filled in order by getFormattedString(), so
     * callers must pass one argument per %s. Braces are literal text for String.format. The last
     * two values are built from bg objects when this bundle is instantiated, and only their
     * toString() result is stored.
     */
    private Object[][] contents = { 
    	    { bi.a.ARGUMENT_IS_NULL.a(), "Argument %s is null" },    	    
    	    { bi.a.PARAMETER_IS_NOT_SPECIFIED.a(), "Parameter %s is not specified (null/empty)" },    	    
    	    { bi.a.PARAMETER_MUST_BE_GREATER_THAN.a(), "Parameter '%s' must be greater than %s!" },
    	    { bi.a.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.a(), "Parameter '%s' can not be changed dynamically!" },
    	    { bi.a.PARAMETER_SHOULD_BE_IN_RANGE.a(), "Parameter '%s' should be in the range [%s, %s]!" },
    	    { bi.a.AGENT_IS_NOT_IN_THE_CONVEYOR.a(), "Agent is not in the conveyor" },
    	    { bi.a.AGENT_IS_NOT_IN_THE_TRANSPORTER_NETWORK.a(), "Agent is not in the Transporter network" },
    	    { bi.a.AGENT_ALREADY_SEIZED_TRANSPORTER.a(), "The agent '%s' already seized transporter. You can seize only one transporter for the agent." },
            { bi.a.AGENT_DOES_NOT_HAVE_SEIZED_TRANSPORTER.a(), "The agent '%s' does not have seized transporter." },
    	    { bi.a.AGENT_LENGTH_MUST_BE_LESS_CONVEYOR_CELL_SIZE.a(), "Agent '%s' cannot enter the conveyor '%s'. The agent's length must be less than the conveyor's cell size." },
    	    { bi.a.CONVEYOR_PATH_NOT_FOUND.a(), "Path not found\n- from %s\n- to %s" },
    	    { bi.a.TARGET_LOCATION_INSIDE_STATION.a(), "Sorry, you can not specify target location inside conveyor station" },
            { bi.a.TRANSPORTER_PATH_NOT_FOUND.a(), "Path not found from %s to %s" },
            { bi.a.INCORRECT_ROUTE.a(), "Incorrect route" },
            { bi.a.UNSUPPORTED.a(), "Unsupported %s" },
            { bi.a.CANNOT_FIND_FREE_HOME_LOCATION.a(), "Can't find a free home location for transporter" },
            { bi.a.COLLISION_DETECTED.a(), "Collision detected {node=%s, transporterId=%s}" },
            { bi.a.AGENT_SHOULD_BE_LOCATED_IN_CONVEY_BLOCK.a(), "Agent should be located in convey block" },
            { bi.a.AGENT_IS_NOT_ACCESSIBLE.a(), "The agent %s is not accessible by crane {position=%s}" },
            { bi.a.AGENT_AND_CRANE_HAVE_DIFFERENT_SPACES.a(), "The agent %s and the crane %s have different spaces" },
            { bi.a.DESTINATION_IS_NOT_ACCESSIBLE.a(), "Destination for the agent %s is not accessible by the crane %s {destination=%s}" },
            { bi.a.DESTINATION_AGENT_SPACE_CANNOT_BE_NULL.a(), "The space of MoveByCrane destination agent's [%s] for the agent [%s] can not be null" },
            { bi.a.AGENT_SHOULD_BE_LOCATED_IN_SPACE.a(), "Agent '%s' should be located in space" },
            { bi.a.OVERHEAD_CRANE_INVALID_DIMENSIONS.a(), "Overhead crane %s has invalid combination of parameters: safetyGap, numberOfBridges, bridgeWidth, runwayLength" },
            { bi.a.OVERHEAD_BRIDGE_INVALID_PARKING_POSITION.a(), "Overhead crane's bridge %s cannot reach specified position due to crane parameters: safetyGap, numberOfBridges, bridgeWidth, runwayLength" },
    	    { bi.a.BRIDGES_CANNOT_REACH_BOTH_LOCATIONS.a(), "Bridges of crane %s cannot reach both the location where agent  %s waits and the target destination %s." },
    	    { bi.a.AGENT_SHOULD_BE_LOCATED_IN_LEVEL.a(), "Agent '%s' should be located in level" },
    	    { bi.a.AGENT_IS_NOT_IN_QUEUE.a(), "The agent %s is not in queue" },
            { bi.a.CANNOT_SET_PRIORITY.a(), "You can not change priority of agent in crane enter queue in this order mode: %s" },
            { bi.a.OPERATION_TIME_IS_TOO_SMALL.a(), "Operation time of the agent %s is too small. It can't be lesser than the sum of loading and unloading time cause it includes them" },
            { bi.a.INVALID_PARAMETER_VALUE.a(), "%s value (%s) is invalid" },
    	    { bi.a.PARAMETER_MUST_BE_LESSER_THAN.a(), "Parameter '%s' must be lesser than %s!" },
    	    { bi.a.NODE_MUST_BE_CONTAINED_IN_NETWORK.a(), "The node '%s' must be contained in a network" },
    	    { bi.a.HOME_NODES_MUST_BE_CONTAINED_IN_ONE_RELATED_NETWORK_GROUP.a(), "Home nodes must be contained in one related network group" },
    	    { bi.a.METHOD_AVAILABLE_ONLY_FOR_ASYNCHRONOUS_STATION.a(), "Method %s is unavailable for station %s due to its processing mode. The method is available only if processing starts when agent enters station." },
    	    
    	    { bi.d.SPEED_ON_CURVE_SHOULD_NOT_EXCEED_MAX_SPEED.a(), "Speed on curve should not exceed transporter's maximum speed" },
            { bi.d.ROUTE_CANT_RECALCULATED_BECAUSE_TRANSPORTER_NOT_MOVING.a(), "Route cannot be recalculated at the moment because the transporter is not moving." },
            { bi.d.OVERHEAD_CRANE_SWITCHED_TO_OPERATION_TIME_MODE.a(), "You switched the crane %s to \"Operation time\" mode. From this moment and until the end of the model run the crane will ignore all possible collisions between its bridges." },
            { bi.d.OVERHEAD_CRANE_GET_BRIDGES_ON_ROUTE_TRANSPARENT_MODE.a(), "Method getBridgesOnRoute() not supported for crane in \"Operation time\" mode. The result will be empty list." },
            { bi.a.AGENT_ALREADY_SEIZED_CRANE.a(), "The agent '%s' already seized crane. You can seize only one crane for the agent." },
            { bi.a.AGENT_DOES_NOT_HAVE_SEIZED_CRANE.a(), "The agent '%s' does not have seized crane." },
            { bi.d.DESTINATION_OF_ITEM_EQUALS_ITS_LOCATION.a(), "The destination of the item '%s' is (almost) equal to its location." },
            { bi.d.INTERSECTION_AFTER_IGNORE_COLLISION.a(), "MireMex detected intersection of transporters bodies at the moment of disabling collision avoidance for transporter: %s." },
            { bi.a.INCORRENT_ANGLE_FOR_TRANSFER_TABLE.a(), "Incorrect connection between conveyor and transfer table %s. Make sure that internal passes of the transfer table that are marked with dashed lines on the animation, form a 90° angle with each other. To improve the angles, try disconnecting the conveyors and reconnecting them or moving the transfer table on the canvas." },
            { bi.a.MARKUP_PARAMETER_SHOULD_BE.a(), "%s has invalid %s value. It should be %s." },
            { bi.a.CANNOT_OBTAIN_CONVEYING_SPEED.a(), "[%s]: Cannot obtain conveying speed: the agent is not located in the conveyor network." },
            { bi.d.CONVEYOR_STATION_CAPACITY_HAS_BEEN_INCREASED.a(), "Capacity of station '%s' has been increased to %s. The currently processed set of items is %s, which is less than specified in new capacity." },
            { bi.d.CONVEYOR_STATION_CAPACITY_HAS_BEEN_DECREASED.a(), "Capacity of station '%s' has been decreased to %s. The currently processed set of items is %s, which is greater than specified in new capacity." },
            { bi.d.CONVEYOR_STATION_CAPACITY_HAS_BEEN_SET_TO_0.a(), "'%s': The station’s capacity has been set to 0. The station will not accept any new agents. Change the station’s capacity to resume normal operation." },
            
    		{ bi.b.ERROR_PLE_SIMULATION_TIME.a(), new bg(
            		new long[]{ -3015476874865410490L, -3803514103748768433L, 5983312622874807587L, 2203699688013944559L,
            				-1156384559890234201L, -408966184646382422L, -4191185932206400622L,
            				-3238594771763916796L, 4057847026481882024L, -4355036868119474007L, 9125720014147559553L, 
            				443577490842114351L, 1946723187958958373L, -1820949159098422287L, 6534522258315815883L, 
            				5890162420519287703L, 2047609962866935092L
            		}).toString() },
            
    		{ bi.b.ERROR_NOT_AVAILABLE.a(), new bg(
    				new long[]{5317607138226834473L, -749823742615315266L, -7350657004231310410L,
    						6502198419300622728L, -5183367569777945609L, -4266951533549251350L,
    						3071657281054670428L, 5788453716671997652L, 1267790598453538056L
    				}).toString() },
            
    };
    
    private static final ResourceBundle bundle;
    static {
        ResourceBundle b;
        try {
            // Looks up the bundle by this class's own name. Standard lookup prefers
            // locale-suffixed variants of the name when they exist and otherwise instantiates this
            // class.
            b = ResourceBundle.getBundle(MHLResourceBundle.class.getCanonicalName());
        } catch (Exception e) {
            // A load failure is reported on stderr instead of failing class initialization.
            // Without this, every later access to the class would throw.
            System.err.println(String.format("Error! Couldn't load resources of Material handling library: %s: %s", e.getClass().getName(), e.getMessage()));
            b = new ResourceBundle() {
                @Override
                public Enumeration<String> getKeys() {
                    // Only direct lookups are served in fallback mode, because key enumeration
                    // yields null.
                    return null;
                }
                @Override
                protected Object handleGetObject(String key) {
                    // Any key resolves to the key wrapped in angle brackets, for example "<abc>".
                    // getString() then never throws a missing-key error in this mode.
                    return new StringBuilder().append('<').append(key).append('>').toString();
                }
                @Override
                public String toString() {
                    return "NONEXISTENT_BUNDLE";
                }
            };
        }
        bundle = b;
    }
    
    static String getMessage(String key) {
        // With the loaded bundle, an unknown key throws MissingResourceException.
        return bundle.getString(key);
    }    
    static String getFormattedString(String key, Object... args) {
        // Extra arguments are ignored, and too few throw MissingFormatArgumentException. In
        // fallback mode the "<key>" text has no specifiers, so all arguments are dropped.
        return String.format(getMessage(key), args);
    }

    @Override
    protected Object[][] getContents() {
        // ListResourceBundle reads this array once, on the first lookup. A null key or value fails
        // that load, and a duplicated key keeps the later row.
        return contents;
    }
    
}
