/*
 * Holds the rail library's option enums in one class. Most are plain choice lists. The arrival
 * enums each carry the matching process-modeling Source constant, so a rail option can be turned
 * into the Source setting through a package-private getter.
 */
package com.miremex.libraries.rail;

import com.miremex.libraries.processmodeling.Source;

public class RailConstants {
    /**
     * Compile-time constant false, so any branch conditioned on it never runs.
     */
    static final boolean debug = false;

    public static enum AccelerationOptions
    {
        ACCELERATE_YES,    // accelerate always
        ACCELERATE_NO,    //never accelerate
        ACCELERATE_CONDITION // accelerate depending on a specified function or value
    }

    
    
    public static enum BlockedTrackHandling {
        STOP_AT_SWITCH, RECALCULATE_ROUTE;
    }

    public static enum ReasonOfExit {
        EXIT_AT_TARGET, EXIT_HIT, EXIT_YARD
    }

    public static enum RouteType {
        ROUTE_NOT_SPECIFIED, ROUTE_LIST_OF_TRACKS, ROUTE_AUTO
    }

    public static enum TargetType {
        TARGET_NOT_SPECIFIED, TARGET_AT_TRACK_OFFSET, TARGET_AT_POINT_ON_TRACK
    }

    public static enum LocationType {
        TRACK_OFFSET, POSITION_ON_TRACK
    }

    
    
    public enum DistanceIs {
        DISTANCE_IS_TRAVELED_BY_TRAIN,
        DISTANCE_IS_FROM_SWITCH_TO_TRAIN_TAIL    
    }



    public enum FirstArrivalMode {
        /**
         * Each constant is bound at enum initialization to the Source mode of the same name, and
         * getSourceMode returns it unchanged.
         */
        AFTER_TIMEOUT(Source.AFTER_TIMEOUT),
        AT_START(Source.AT_START),
        AT_TIME(Source.AT_TIME);

        private Source.FirstArrivalMode sourceMode;

        FirstArrivalMode(Source.FirstArrivalMode tmpSourceMode) {
            sourceMode = tmpSourceMode;
        }

        Source.FirstArrivalMode getSourceMode() {
            return sourceMode;
        }
    }

    public enum ArrivalType {
        /**
         * Same pairing as FirstArrivalMode, here to the Source arrival types.
         */
        INTERARRIVAL_TIME(Source.INTERARRIVAL_TIME),
        ARRIVAL_SCHEDULE(Source.ARRIVAL_SCHEDULE),
        DATABASE_ARRIVAL_TABLE(Source.DATABASE_ARRIVAL_TABLE),
        MANUAL(Source.MANUAL);

        private Source.ArrivalType sourceType;

        ArrivalType(Source.ArrivalType tmpSourceType) {
            sourceType = tmpSourceType;
        }

        Source.ArrivalType getSourceType() {
            return sourceType;
        }
    }
   
    /**
     * Package-private enum with a single constant.
     */
    enum StartupConfiguration {
        STARTUP_CONFIGURATION;
    }
}
