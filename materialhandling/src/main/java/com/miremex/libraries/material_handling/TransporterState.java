/*
 * Defines the general states a transporter can be in, from idle and moving through processing and
 * delivering to downtime and waiting, plus helpers that draw one state at random.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Experiment;
import com.miremex.engine.Utilities;

import java.util.Random;

/**
 * Indicates the general state of TransporterExtension.<br>
 */
public
 enum  TransporterState
{
      IDLE
    , GOING_HOME
    , GOING_TO_AGENT
    , PROCESSING
    , DELIVERING
    , MOVING_IDLE
    , MAINTENANCE
    , FAILED
    , CUSTOM_DOWNTIME
    , WAITING
    ; 

     /**
      * Each overload draws one constant through a different random source (the agent's, the
      * experiment's or the given generator), so which random stream is consumed depends on the
      * overload called.
      */
     public  static  TransporterState random(Agent agent) {
        return agent.randomFrom( TransporterState .class);
    }

     public  static  TransporterState random(Experiment<?> experiment) {
        return experiment.randomFrom( TransporterState .class);
    }

     public  static  TransporterState random(Random generator) {
        return Utilities.<TransporterState >randomFrom ( TransporterState .class, generator);
    }
}
