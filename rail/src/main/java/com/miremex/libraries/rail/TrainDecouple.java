/*
 * Splits a standing train inside an embedded zero-second Delay. When a train leaves the delay,
 * onAtExit runs decouple, which takes the last nCars cars off it, uncouples the new rear car and
 * builds a second train from the taken cars in the same yard. The first train goes on through out,
 * while the new train is injected through an embedded Enter block and leaves through outDecoupled.
 * nCars and newTrain are the hooks a subclass overrides.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.TimeUnits;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;

import java.util.ArrayList;
import java.util.List;

/**
 * Block that decouples the last {@link #nCars} cars of a standing train into a new train
 * ({@link #newTrain}) in the same rail yard, keeping their order. The train leaves through
 * {@link #out}, the new train through {@link #outDecoupled}.
 */
public class TrainDecouple<T extends Agent> extends RailBlock_xjal {
   private static final long serialVersionUID = 1L;

   public FlowchartMappedPort in = new FlowchartMappedPort(this);
   public FlowchartMappedPort out = new FlowchartMappedPort(this);
   public FlowchartMappedPort outDecoupled = new FlowchartMappedPort(this);

   public Delay<T> processBlock;
   public Enter<T> enter;

   public TrainDecouple(Engine engine, Agent owner, AgentList<? extends TrainDecouple> population) {
      super(engine, owner, population);
      createBlocks();
   }

   @Override
   public void instantiateBaseStructure_xjal() {
      super.instantiateBaseStructure_xjal();
      createBlocks();
   }

   private void createBlocks() {
      processBlock = new Delay<T>(getEngine(), this, null) {
         private static final long serialVersionUID = 1L;

         @Override
         public double delayTime(T train) {
            // The train does not wait here; the delay exists only to give the onAtExit hook at
            // which the train is split.
            return 0;
         }

         @Override
         public TimeUnits getUnitsForCodeOf_delayTime() {
            return TimeUnits.SECOND;
         }

         @Override
         public void onAtExit(T train) {
            decouple(train);
         }
      };
      enter = new Enter<T>(getEngine(), this, null);
   }

   /** Number of cars to decouple from the rear of the train. */
   public int nCars(T train) {
      // Returns one here. Any value must be at least 1 and less than the train's car count.
      return 1;
   }

   /** Makes the agent of the new train. */
   @SuppressWarnings("unchecked")
   public T newTrain(T train) {
      return (T) new Agent();
   }

   /** Moves the train's last cars into a new train and sends it out through {@link #outDecoupled}. */
   void decouple(T train) {
      TrainExtension t = TrainAgents.getExtension(train);
      int n = nCars(train);
      // At least one car must be taken and at least one must stay, so a 5-car train can give up 1
      // to 4 cars.
      if (n < 1 || n >= t.size()) {
         error("Cannot decouple %d cars from the train %s of %d cars", n, train, t.size());
      }
      if (t.isMoving()) {
         error("A moving train cannot be decoupled");
      }
      List<Agent> cars = new ArrayList<>();
      for (int i = 0; i < n; i++) {
         // Cars come off the rear one by one and are inserted at the front of the list, so the
         // list keeps the train's order. Example: from cars 1 to 5 with n = 2, car 5 and then car
         // 4 come off, and the list is [4, 5].
         cars.add(0, t.removeCar());
      }
      Agent last = t.getLast();
      // As in TrainCouple, the flag is true when the car's own front is at the uncoupled end. Here
      // that end is the train's rear, so the flag is true when the car faces against the train.
      RailCarAccess.decouple(last, !RailCarAccess.extensionOf(last).isOrientedAsTrain());
      T second = newTrain(train);
      // A train made without an owner is put under the root agent before it is created and
      // started.
      if (second.getOwner() == null) {
         second.setOwner_xjal(getRootAgent(), null);
      }
      second.create();
      second.start();
      TrainExtension t2 = TrainAgents.getExtension(second);
      // The new train joins the first train's yard; a non-null yard leaves the cars where they
      // stand.
      t2.setYard(t.getYard());
      for (Agent car : cars) {
         // Added in order, so the car order is kept and the new train becomes each car's train.
         t2.addCar(car);
      }
      // take injects the new train into the Enter block, whose output is mapped to outDecoupled.
      enter.take(second);
   }

   @Override
   public String getNameOf(Port<?, ?> port) {
      return port == in ? "in" : port == out ? "out" : port == outDecoupled ? "outDecoupled" : super.getNameOf(port);
   }

   @Override
   public String getNameOf(Agent agent) {
      return agent == processBlock ? "processBlock" : agent == enter ? "enter" : super.getNameOf(agent);
   }

   @Override
   public void doCreate() {
      super.doCreate();
      processBlock.type = processBlock._type_DefaultValue_xjal();
      // Lets the delay hold any number of trains at once.
      processBlock.maximumCapacity = true;
      processBlock.createAsEmbedded();
      enter.setParametersToDefaultValues();
      enter.createAsEmbedded();
      in.map(processBlock.in);
      out.map(processBlock.out);
      outDecoupled.map(enter.out);
   }

   @Override
   public void doStart() {
      super.doStart();
      processBlock.startAsEmbedded();
      enter.startAsEmbedded();
   }

   @Override
   public void onDestroy() {
      in.onDestroy();
      out.onDestroy();
      outDecoupled.onDestroy();
      processBlock.onDestroy();
      enter.onDestroy();
      super.onDestroy();
   }

   /** Number of trains that have left the block through {@link #out}. */
   public int count() {
      return out.count();
   }

   @Override
   public String toString() {
      return getFullName() + ": TrainDecouple\nTrains decoupled: " + count();
   }
}
