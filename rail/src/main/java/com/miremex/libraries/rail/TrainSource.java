/*
 * Builds trains and hands them on through an embedded Source. The constructor and
 * instantiateBaseStructure_xjal each build that source with createSource. doCreate copies the
 * arrival parameters into it, creates it as embedded and maps out onto its out port, and doStart
 * then starts it. Each arrival runs createTrain, which asks numberOfCars once and then builds,
 * couples and registers the cars front to back.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.libraries.processmodeling.Source;

/**
 * Block that creates trains. Its embedded Source makes the arrivals ({@link #arrivalType},
 * {@link #firstArrivalMode}, {@link #interarrivalTime()}, {@link #limitArrivals}); each arrival is a
 * new train ({@link #newTrain()}) of {@link #numberOfCars} new cars ({@link #newCar}), each
 * {@link #carLength} meters long and facing the train's front, coupled one behind the other. The
 * train leaves through {@link #out} in no rail yard yet: TrainEnter places it on a track.
 */
public class TrainSource<T extends Agent> extends RailBlock_xjal {
   private static final long serialVersionUID = 1L;

   /**
    * Aliases of the rail enums, used as the defaults in setParametersToDefaultValues.
    */
   public static final RailConstants.ArrivalType INTERARRIVAL_TIME = RailConstants.ArrivalType.INTERARRIVAL_TIME;
   public static final RailConstants.FirstArrivalMode AT_START = RailConstants.FirstArrivalMode.AT_START;

   /**
    * These parameters reach the embedded source only when doCreate copies them, so they must be
    * set before the block is created.
    */
   public RailConstants.ArrivalType arrivalType;
   public RailConstants.FirstArrivalMode firstArrivalMode;
   public double firstArrivalTime;
   public boolean limitArrivals;
   public int maxArrivals;

   /**
    * Mapped onto source.out in doCreate, so a train leaving the embedded source leaves through
    * this port.
    */
   public FlowchartMappedPort out = new FlowchartMappedPort(this);

   public Source<T> source;

   public TrainSource(Engine engine, Agent owner, AgentList<? extends TrainSource> population) {
      super(engine, owner, population);
      source = createSource();
   }

   @Override
   public void instantiateBaseStructure_xjal() {
      super.instantiateBaseStructure_xjal();
      // Replaces the source the constructor made with a new one built the same way.
      source = createSource();
   }

   /**
    * The anonymous Source hands timing, entity creation and exit back to this block, so overriding
    * interarrivalTime, newTrain, newCar or onExit here changes what the source does.
    */
   protected Source<T> createSource() {
      return new Source<T>(getEngine(), this, null) {
         private static final long serialVersionUID = 1L;

         @Override
         public double interarrivalTime() {
            return TrainSource.this.interarrivalTime();
         }

         @Override
         public Agent newEntity() {
            // A Source entity is a whole train: its cars are all built and coupled before the
            // source emits it.
            return TrainSource.this.createTrain();
         }

         @Override
         public void onExit(T train) {
            TrainSource.this.onExit(train);
         }
      };
   }

   @Override
   public void setParametersToDefaultValues() {
      super.setParametersToDefaultValues();
      arrivalType = INTERARRIVAL_TIME;
      firstArrivalMode = AT_START;
      firstArrivalTime = 0;
      limitArrivals = false;
      // maxArrivals takes effect only while limitArrivals is true.
      maxArrivals = 1000;
   }

   /** Time between two arrivals (INTERARRIVAL_TIME). */
   public double interarrivalTime() {
      return 1;
   }

   /** Number of cars of a new train. */
   public int numberOfCars(T train) {
      return 5;
   }

   /** Length in meters of car {@code index} (0 at the train's front) of a new train. */
   public double carLength(T train, int index) {
      return 20;
   }

   /** Makes a new train agent. */
   @SuppressWarnings("unchecked")
   public T newTrain() {
      return (T) new Agent();
   }

   /** Makes car {@code index} of a new train. */
   public Agent newCar(T train, int index) {
      return new Agent();
   }

   /** Called when a train leaves the block. */
   public void onExit(T train) {
   }

   /** Number of trains that have left the block. */
   public int count() {
      return source.count();
   }

   /**
    * numberOfCars is read once, before the loop, so a count that changes between calls cannot
    * change a train while it is being built. Index 0 is the front car. With 3 cars, car 0 is
    * linked to car 1 and car 1 to car 2, and addCar receives them in that order.
    */
   private T createTrain() {
      T train = newTrain();
      TrainExtension trainExt = TrainAgents.getExtension(train);
      Agent previous = null;
      int carCount = numberOfCars(train);
      for (int i = 0; i < carCount; i++) {
         Agent car = newCar(train, i);
         // A car that newCar returns without an owner is given the root agent as owner before
         // create and start are called.
         if (car.getOwner() == null) {
            car.setOwner_xjal(getRootAgent(), null);
         }
         car.create();
         car.start();
         RailCarAccess.initialize(car);
         RailCarAccess.setLength(car, carLength(train, i));
         if (previous != null) {
            // Only a car after the first has a predecessor, so the front car's front end stays
            // uncoupled.
            RailCarAccess.linkCar(previous, 1, car, 0);
         }
         trainExt.addCar(car);
         previous = car;
      }
      return train;
   }

   @Override
   public String getNameOf(Port<?, ?> port) {
      return port == out ? "out" : super.getNameOf(port);
   }

   @Override
   public String getNameOf(Agent agent) {
      return agent == source ? "source" : super.getNameOf(agent);
   }

   @Override
   public void doCreate() {
      super.doCreate();
      // The rail enums are turned into the Source's own types with getSourceType and
      // getSourceMode.
      source.arrivalType = arrivalType.getSourceType();
      source.firstArrivalMode = firstArrivalMode.getSourceMode();
      source.firstArrivalTime = firstArrivalTime;
      source.limitArrivals = limitArrivals;
      source.maxArrivals = maxArrivals;
      source.createAsEmbedded();
      // The mapping is made after createAsEmbedded, once the source's own out port exists.
      out.map(source.out);
   }

   @Override
   public void doStart() {
      super.doStart();
      // Arrivals start only when the block starts, never at creation.
      source.startAsEmbedded();
   }

   @Override
   public void onDestroy() {
      // The port is torn down first, then the embedded source, then the block itself.
      out.onDestroy();
      source.onDestroy();
      super.onDestroy();
   }

   @Override
   public String toString() {
      return getFullName() + ": TrainSource\nTrains created: " + count();
   }
}
