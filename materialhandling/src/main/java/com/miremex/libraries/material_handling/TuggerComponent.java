/*
 * Tracks a tugger's trailers and which loaded agent rides on which trailer, together with the
 * route, movement and offset caches that trailers behind a line-guided tugger follow.
 * Trailer-count changes pass from setNumberOfTrailers, which validates and warns, to
 * setNumberOfTrailersInternal, which attaches or detaches trailers and then asks the transporter
 * extension to update resource capacity. Detaching a trailer reindexes the rest, trims the caches
 * to what the new last trailer still needs, snaps trailers to the path and moves loaded agents to
 * their cargo positions. cacheRouteData appends routes with leave offsets, and removeOutdatedData
 * drops them from the front; cachedRouteData, cachedRouteDataLeaveOffsets and
 * cachedMovementOffsets are popped together by index.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;
import com.miremex.engine.Scale;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.level_system.RestrictedAreaIntersectionType;
import com.miremex.libraries.modules.level_system.RestrictedAreaMovementIntersection;
import com.miremex.libraries.processmodeling.ResourceUnitMultiExtension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public
 class  TuggerComponent  implements Serializable {
    /**
     * removeOutdatedData removes entry 0 here each time it removes the first cached route data, so
     * this list must hold at least as many entries as routes removed that way.
     */
    private  List<double[]> cachedMovementOffsets;
     @MireMexCustomSerialization
     private transient List<RouteData> cachedRouteData;
     @MireMexCustomSerialization
     private transient List<IMovement> cachedMovements;
    /**
     * Parallel to cachedRouteData: index i holds the tugger's traveled distance when route i was
     * left; cacheRouteData only ever raises an existing value.
     */
    private  List<Double> cachedRouteDataLeaveOffsets;
     @MireMexCustomSerialization
     private transient RouteData currentRouteData;
     @MireMexCustomSerialization
     private transient Map<Agent, Agent> loadedAgentTrailers; // agent -> trailer
     @MireMexCustomSerialization
     private transient List<Agent> trailers;
    /**
     * Null means the default cargo spot on top of the trailer; otherwise offsets in meters plus
     * rotations, as stored by setTrailerCargoPosition.
     */
    private  Position trailerCargoPosition;

     @MireMexCustomSerialization
     private transient TransporterExtension transporterExtension;
     @MireMexCustomSerialization
     private transient MovingEntityDelegate movableExtension;

     @MireMexCustomSerialization
     private transient List<INetwork> networks;

     /**
      * Movement data for the trailers; removeOutdatedData casts each entry to
      * LineGuidedTransporterData and onLocationExit to FreeSpaceMovementData, so entries must
      * match the tugger's motion type.
      */
     @MireMexCustomSerialization
     private transient List<ITransporterMovementData> movementData;
    
    private static final long serialVersionUID = 1L;
    
     /**
      * All collections start empty; no trailer exists until setNumberOfTrailersInternal attaches
      * one.
      */
     public TuggerComponent (TransporterExtension transporterExtension, MovingEntityDelegate movableExtension) {
		this.transporterExtension = transporterExtension;
		this.movableExtension = movableExtension;
		this.loadedAgentTrailers = new HashMap<>();
		this.trailers = new ArrayList<>();

		this.cachedRouteData = new ArrayList<>();
		this.cachedMovementOffsets = new ArrayList<>();
		this.cachedMovements = new ArrayList<>();
		this.cachedRouteDataLeaveOffsets = new ArrayList<>();
		this.networks = new ArrayList<>();
		this.movementData = new ArrayList<>();
	}
    
	private Agent getAgent() {
		return transporterExtension.getAgent();
	}

	private TransporterFleet getFleet() {
		return this.transporterExtension.getFleet();
	}

	/**
	 * Picks the first trailer that holds no agent, so trailers fill front to back. A full tugger
	 * throws.
	 */
	protected void addTransportedAgent(Agent agent) {
		
		// With fewer loaded agents than trailers and at most one agent per trailer, a free trailer
		// exists. Example: 3 trailers with agents on trailers 0 and 2 puts the new agent on
		// trailer 1.
		if (this.loadedAgentTrailers.size() < getNumberOfTrailers()) {
			Agent trailerAgent = trailers.stream()
					.filter(t -> !loadedAgentTrailers.containsValue(t))
					.findFirst().orElse(null);
			this.loadedAgentTrailers.put(agent, trailerAgent);
		} else {
			throw new RuntimeException("Internal error: tugger capacity exceeded");
		}
	}

	/**
	 * Frees the agent's trailer so the next addTransportedAgent can choose it; false means the
	 * agent was not loaded.
	 */
	protected boolean removeTransportedAgent(Agent agent) {
		Agent removed = this.loadedAgentTrailers.remove(agent);
		if (removed != null) return true;
		return false;
	}

	/**
	 * The agent must already be registered by addTransportedAgent, since the cargo position is
	 * computed from its trailer.
	 */
	protected void onLoadingFinished(Agent agent) {
		Position trailerCargoPositionInSpace = getTrailerCargoPositionInSpace(agent);
		agent.setPosition(trailerCargoPositionInSpace);
	}

	/**
	 * May remove a trailer in the middle of the train; any agent mapped to it stops being tracked,
	 * and capacity is recomputed afterwards.
	 */
	protected void removeTrailer(Agent trailerAgent) {
		if (trailers.contains(trailerAgent)) {
			detachTrailer(trailerAgent);
			transporterExtension.updateResourceCapacity();
		} else {
			throw new RuntimeException("Internal error: tugger does not have the trailer to remove");
		}		
	}

	protected void setNumberOfTrailersInternal(int trailersCount) {
		setNumberOfTrailersInternal(trailersCount, false);
	}

	protected void setNumberOfTrailersInternal(int trailersCount, boolean forceUpdate) {
		// With forceUpdate and an unchanged count, neither loop runs and only
		// updateResourceCapacity is called.
		if (!forceUpdate && trailersCount == getNumberOfTrailers()) return;
		
		TransporterFleet.TrailersNumberType trailersNumberType = getFleet().trailersNumberType;
		TransporterFleet.TrailersNumberType equalsNumberOfAgents = TransporterFleet.EQUALS_NUMBER_OF_AGENTS;

		// The maximum is enforced only for the EQUALS_NUMBER_OF_AGENTS type; no upper bound is
		// checked here for other types.
		if (trailersNumberType == equalsNumberOfAgents && trailersCount > getFleet().maximumNumberOfTrailers) {
			throw new RuntimeException("Internal error: non-fixed tugger capacity exceeded");
		}
		
		// add trailers 
		for (int i = trailers.size(); i < trailersCount; i++) {
			attachTrailer();
		}

		// remove trailers starting from the last one
		int detachStartIndex = trailers.size(); 
		for (int i = detachStartIndex; i > trailersCount; i--) {
			detachLastTrailer();
		}
		
		transporterExtension.updateResourceCapacity();
	}

	/*
	 * Sets the number of trailers. 
	 */
	protected void setNumberOfTrailers(int trailersCount) {
		// Unlike setNumberOfTrailersInternal, there is no force option; an unchanged count does
		// nothing.
		if (trailersCount == getNumberOfTrailers()) return;
		TransporterFleet.TrailersNumberType trailersNumberType = getFleet().trailersNumberType;
		if (trailersNumberType.equals(TransporterFleet.SPECIFIED_EXPLICITLY)) {
			if (trailersCount < 0 ) {
				getFleet().error(MaterialHandlingMessages.ErrorMessage.TUGGER_CANNOT_HAVE_NEGATIVE_NUMBER_OF_TRAILERS.getLocalizedText());
			}

			// A tugger heading to pick up an agent counts one more trailer as taken. Example: 2
			// loaded while GOING_TO_AGENT and a request for 1 gives 3 > 1, so a warning is issued
			// and the count is raised to 3.
			int loadedAndReservedTrailers = loadedAgentTrailers.size();
			if (transporterExtension.getState() == TransporterState.GOING_TO_AGENT) {
				loadedAndReservedTrailers = loadedAndReservedTrailers + 1;
			} 
			if (loadedAndReservedTrailers > trailersCount ) {
				getFleet().warning(MaterialHandlingMessages.WarningMessage.TUGGER_LOADED_TRAILERS_WERE_NOT_REMOVED.getLocalizedText(), getAgent());
				trailersCount = loadedAndReservedTrailers;
			} 

			// trailersCount is at least loadedAndReservedTrailers here, so the skip is
			// non-negative. Example: count 4, 2 taken, 3 reserved agents gives 4 < 5, skip 2, and
			// the last reserved agent is named in the warning.
			if (trailersCount < loadedAndReservedTrailers + transporterExtension.getReservedAgents().size() ) {
				String agentsToDestinations = transporterExtension.getReservedAgents().stream()
						.skip(trailersCount - loadedAndReservedTrailers)
						.map(agent -> agent.toString())
						.collect(Collectors.joining(", "));
				getFleet().warning(MaterialHandlingMessages.WarningMessage.TUGGER_UNRESERVE_ON_SIZE_CHANGE.getLocalizedText(), agentsToDestinations, getAgent());
			}

			setNumberOfTrailersInternal(trailersCount);
		} else {
			// Other trailer number types report an error and leave the trailers unchanged here.
			getFleet().error(MaterialHandlingMessages.ErrorMessage.TUGGER_NUMBER_OF_TRAILERS_CAN_BE_CHANGED_FOR_SPECIFIED_EXPLICITLY_OPTION_OLNY.getLocalizedText(), getAgent());
		}
	}
	
	protected int getCapacity() {
		// Read from the agent's ResourceUnitMultiExtension rather than counted from the trailer
		// list.
		return getAgent().ext(ResourceUnitMultiExtension.class).getCapacity();
	}
	
	/**
	 * Returns the number of trailers attached to this tugger.
	 * @return the number of trailers attached to this tugger.
	 */
	protected int getNumberOfTrailers() {
		return trailers.size();
	}	
	
	protected List<Agent> getTrailers(){
		return Collections.unmodifiableList(trailers);
	}
	
	protected Agent getTrailer(int position) {
		// An index past the last trailer is reported with the valid upper bound size - 1 before
		// the lookup.
		if (position >= trailers.size()) {
			transporterExtension.error(MaterialHandlingMessages.ErrorMessage.TUGGER_DOES_NOT_HAVE_TRAILER_BY_INDEX.getLocalizedText(), position, trailers.size() - 1, getAgent());
		} 
		return trailers.get(position);
	}

	protected Agent getFirstTrailer() {
		if (trailers.isEmpty()) {
			throw new RuntimeException("Internal error: tugger has no trailers");
		}
		return trailers.get(0);
	}
	
	protected Agent getLastTrailer() {
		if (trailers.isEmpty()) {
			throw new RuntimeException("Internal error: tugger has no trailers");
		}
		return trailers.get(trailers.size() - 1);
	}
	
	protected Agent getTrailer(Agent loadedAgent) {
		return loadedAgentTrailers.get(loadedAgent);
	}
	
	protected Agent getLoadedAgent(Agent trailer) {
		// A linear search over the map; null when no agent rides on the trailer.
		return this.loadedAgentTrailers.entrySet().stream()
				.filter(e -> e.getValue().equals(trailer))
				.map(Map.Entry::getKey).findFirst().orElse(null);
	}

	protected List<Agent> getTransportedAgents() {
		// A snapshot in HashMap key order, which is not trailer order.
		return Collections.unmodifiableList(new ArrayList<>(loadedAgentTrailers.keySet()));
	}

	protected boolean transportsAgent(Agent agent) {
		return loadedAgentTrailers.containsKey(agent);
	}
	
	protected boolean isEmpty() {
		return loadedAgentTrailers.isEmpty();
	}
	
	protected double getOffsetToTrailer(int trailerIndex, LengthUnits lengthUnits) {
		return TrailerDelegate.getTrailer(getTrailer(trailerIndex))
							  .getOffsetIn(lengthUnits);
	}

	protected Position getTrailerPosition(int trailerIndex) {
		return getTrailer(trailerIndex).getPosition();
	}

	private void attachTrailer() {
		// create trailer
		Agent trailerAgent = getFleet().createTrailer(getAgent());

		// attach trailer
		TrailerDelegate trailerDelegate = TuggerUtils.attachTrailer(transporterExtension, trailerAgent, this.trailers.size());
		// Must come before buildTrailerMovements, which tests trailers.size() > 1 and reads the
		// trailer at index - 1.
		this.trailers.add(trailerAgent);
		
		LevelSystem levelSystem = getFleet().getSettings().getLevelSystem(transporterExtension.getLevel());
		levelSystem.attachAgent(trailerAgent);
		TransporterMovementController movementData = MovingEntityDelegate.getDelegate(transporterExtension.getAgent()).getMotion();
		// Free-space motion keeps no movement cache; only line-guided motion builds one.
		if ( movementData instanceof FreeSpaceMovementData) {
			// the free-space motion keeps no track behind the tugger: its trailers are snapped
			// behind it
		} else if (movementData instanceof LineGuidedTransporterData) {
			LineGuidedTransporterData mData = (LineGuidedTransporterData) movementData;
			buildTrailerMovements(mData, trailerDelegate);
		}
		
		// Snapping happens after the movement cache is built, so a line-guided trailer can find
		// its movement in it.
		trailerDelegate.snapToPath();
		
		trailerDelegate.updatePosition();
		levelSystem.getLevelGrid().refresh(trailerAgent);
	}

	private void detachLastTrailer() {
		// Precondition: at least one trailer, otherwise get(-1) throws.
		Agent last = trailers.get(trailers.size() - 1);
		detachTrailer(last);
	}
	private void detachTrailer(Agent trailerAgent) {
		this.trailers.remove(trailerAgent);
		// Removing the value drops the entry of the agent on this trailer; the agent is not moved
		// here, apart from the final repositioning of agents that are still loaded.
		this.loadedAgentTrailers.values().remove(trailerAgent);
		List<TrailerDelegate> remainingTrailers = null;

		// detach trailer
		LevelSystem levelSystem = getFleet().getSettings().getLevelSystem(trailerAgent.getLevel());
		levelSystem.removeAgent(trailerAgent);
		TrailerDelegate trailer = TrailerDelegate.getTrailer(trailerAgent);
		trailer.destroyEntity();
		// reassign remaining trailers
		remainingTrailers = this.trailers.stream()
			.map(agent -> agent.ext(TrailerDelegate.class))
			.collect(Collectors.toList());

		// The new last trailer decides how far back the caches must still reach.
		TrailerDelegate lastTrailer = null;
		if (remainingTrailers.isEmpty()) {
			lastTrailer = null;
		} else {
			lastTrailer = remainingTrailers.get(remainingTrailers.size() - 1);
		}

		// Renumbers so indices stay 0..n-1 after a middle removal. Example: removing index 1 of 3
		// makes the old index 2 become 1.
		for (int i = 0; i < remainingTrailers.size(); i++) {
			remainingTrailers.get(i).setTrailerIndex(i);
		}

		// update location points
		TransporterMovementController movementData = this.movableExtension.getMotion();
		// For line-guided motion, caches are trimmed to the last trailer's route data and
		// movement; with no trailers left, every cache is cleared and the current route reverts to
		// the tugger's route.
		if (!(movementData instanceof FreeSpaceMovementData)) {
			TransporterMovementController currentMovementData = this.movableExtension.getMotion();
			if (currentMovementData instanceof LineGuidedTransporterData) {
				LineGuidedTransporterData mData = (LineGuidedTransporterData) currentMovementData;
				if (lastTrailer != null) {
					// make tugger trimming cache
					removeOutdatedData(lastTrailer.getRouteData());
					IMovement movement = lastTrailer.findMovement(this, mData);
					trimCachedMovements(movement);
				} else {
					clearAllCaches();
					setCurrentRouteData(mData.getRouteData());
				}
			}
		}

		// Trailers are resnapped only after the caches were trimmed, so they resolve against the
		// trimmed cache.
		for (int index = 0; index < remainingTrailers.size(); index++) {
			TrailerDelegate remainingTrailer = remainingTrailers.get(index);
			remainingTrailer.snapToPath();
			remainingTrailer.updatePosition();
		}
		
		// Trailer positions may have shifted, so every loaded agent is moved back onto its cargo
		// spot.
		updateAgentsPositionToCargoPos();
	}

	protected void cacheRouteData(RouteData routeData) {
		double leaveOffset = 0;
		// The leave offset stays 0 unless this is the current route under line-guided motion; then
		// it is the tugger's traveled distance so far.
		if (routeData == getCurrentRouteData()) {
			// update leave offset of this route data
			TransporterMovementController movementData = this.movableExtension.getMotion();
			if (movementData instanceof LineGuidedTransporterData) {
				LineGuidedTransporterData mData = (LineGuidedTransporterData) movementData;
				leaveOffset = mData.getMotionInfo().getTraveled(); 
			}
		} 
		cacheRouteData(routeData, leaveOffset);
	}
	
	protected void cacheRouteData(RouteData routeData, double leaveOffset) {
		int lastIndex = cachedRouteData.size() - 1;
		// Identity comparison: only the same RouteData object as the last entry is merged.
		// Example: a stored offset of 12 with a new 15 becomes 15; with a new 10 it stays 12.
		if (lastIndex >= 0 && routeData == cachedRouteData.get(lastIndex)) {
			// extend leave offset of last path of cached route data
			if (leaveOffset > cachedRouteDataLeaveOffsets.get(lastIndex)) {
				cachedRouteDataLeaveOffsets.set(lastIndex, leaveOffset);
			}
		} else {
			addCachedRouteData(routeData);
			addLeaveOffset(leaveOffset);
			TransporterMovementController movementData = this.movableExtension.getMotion();
			if (movementData instanceof LineGuidedTransporterData) {
				LineGuidedTransporterData mData = (LineGuidedTransporterData) movementData;
				// keep only the points where a restricted area is exited
				List<RestrictedAreaMovementIntersection> routePointsInfo = routeData.getMovements().stream()
						.flatMap(movement -> getFleet().getSettings().getMovementIntersections(movement).stream())
						.filter(info -> info.getType() == RestrictedAreaIntersectionType.EXIT)
						.collect(Collectors.toList());
				mData.addRoute(routePointsInfo);
			}
		}
	}
	
    void addNetwork(INetwork network) {
    	if (this.networks == null) {
    		this.networks = new ArrayList<>();
    	}
		this.networks.add(network);
	}

	List<INetwork> getNetworks(){
		if (this.networks == null) {
			this.networks = new ArrayList<>();
    	}
		return Collections.unmodifiableList(this.networks);
	}

	void removeNetwork(int index){
		if (this.networks == null || this.networks.isEmpty()) return;
		// Negative indices are ignored; an index at or past the size throws from List.remove.
		if (index > -1) {
			networks.remove(index);
		}
	}
	
    void addMovementData(ITransporterMovementData movement) {
    	this.movementData.add(movement);
    }
    
    void removeMovementDataBefore(ITransporterMovementData movement){
		int indexOf = movementData.indexOf(movement);
		// Removes indexOf - 1 entries from the front, so one entry before the given one remains.
		// Example: at index 3, entries 0 and 1 go and the given entry moves to index 1; at index 0
		// or 1, or when absent, nothing is removed.
		for (int i = indexOf - 1; i > 0; i--) {
			movementData.remove(0);
		}
	}

	List<ITransporterMovementData> getMovementData(){
		return Collections.unmodifiableList(this.movementData);
	}
	
	public boolean hasCachedMovementData() {
	  // True once any trailer movement data has been added.
	  return !movementData.isEmpty();
    }
	
	private void addCachedRouteData(RouteData routeData) {
		cachedRouteData.add(routeData);
	}

	protected List<RouteData> getCachedRouteData() {
		return Collections.unmodifiableList(this.cachedRouteData);
	}

	protected void setCurrentRouteData(RouteData routeData) {
		this.currentRouteData = routeData;
	}
	protected RouteData getCurrentRouteData() {
		return currentRouteData;
	}
	
	private void addLeaveOffset(double offset) {
		cachedRouteDataLeaveOffsets.add(offset);
	}

	protected List<Double> getCachedRouteDataLeaveOffset() {
		return Collections.unmodifiableList(this.cachedRouteDataLeaveOffsets);
	}
	
	protected boolean hasCachedRouteData() {
		// The null check covers a cache list that was never created.
		if (this.cachedRouteData == null || this.cachedRouteData.isEmpty()) {
			return false;
		}
		return true;
	}
	
	// remove cached route data preceding the given one
	protected void removeOutdatedData(RouteData routeData) {
		// Stays null unless the tugger moves line-guided, in which case routes are also removed
		// from the motion data.
		LineGuidedTransporterData routeKinematics = null;
		if (this.movableExtension.getMotion() != null) {
			TransporterMovementController movementData = this.movableExtension.getMotion();
			if (movementData instanceof LineGuidedTransporterData) {
				routeKinematics = (LineGuidedTransporterData) movementData;
			}  
		}
		
		// Pops entries from the front until one equals routeData; if routeData is not cached, the
		// whole cache is emptied. Comparison uses equals, whereas cacheRouteData merges by
		// identity.
		while (!getCachedRouteData().isEmpty()) {
			RouteData cachedRouteData = this.cachedRouteData.get(0);
			if (!cachedRouteData.equals(routeData)) {
				cachedMovements.removeAll(cachedRouteData.getMovements());
				this.cachedRouteData.remove(0); 
				this.cachedRouteDataLeaveOffsets.remove(0);
				removeMovementOffsetsFromCache(0);
				if (routeKinematics != null) {
					// remove route from the first trailer that still has one
					boolean removedFromTrailer = false;
					// Routes are taken first from the earliest trailer data that still has any,
					// and from the tugger only when no trailer has one left.
					for (ITransporterMovementData data : movementData ) {
						LineGuidedTransporterData tData = (LineGuidedTransporterData) data;
						if (!tData.getRoutes().isEmpty()) {
							tData.removeRoute(0);
							removedFromTrailer = true;
							break;
						} 
					}

					// otherwise remove route from tugger
					if (!removedFromTrailer) {
						routeKinematics.removeRoute(0);
					}
				}
			} else {
				break;
			}
		}
	}
	
	protected List<double[]> getCachedMovementsOffsets() {
		// Returns the live list, unlike the other cache getters, which return unmodifiable views.
		return cachedMovementOffsets; 
	}
	
	protected void cacheMovementOffsets(double[] offsets) {
		cachedMovementOffsets.add(offsets);
	}
	
	protected void removeMovementOffsetsFromCache(int index) {
		cachedMovementOffsets.remove(index);
	}

	protected void clearCachedRouteData() {
		// Leaves cachedMovements, networks, movementData and currentRouteData untouched;
		// clearAllCaches clears the first three as well.
		this.cachedRouteData.clear();
		this.cachedRouteDataLeaveOffsets.clear();
		this.cachedMovementOffsets.clear();
		if (this.movableExtension.getMotion() != null) {
			TransporterMovementController movementData = this.movableExtension.getMotion();
			if (movementData instanceof LineGuidedTransporterData) {
				LineGuidedTransporterData mData = (LineGuidedTransporterData) movementData;
				mData.clearRoutes();
			}
		}
	}	
	protected List<IMovement> getCachedMovements(){
		return Collections.unmodifiableList(cachedMovements);
	}

	/**
	 * Forgets the movements the train has cached (it leaves the network, e.g. onto a lift).
	 */
	protected void clearCachedMovements() {
		cachedMovements.clear();
	}

	protected void cacheMovement(IMovement movement) {
		// Appends at the end, while prependMovements inserts earlier movements at the front.
		cachedMovements.add(movement);
	}
	
    private void buildTrailerMovements(LineGuidedTransporterData mData, TrailerDelegate trailerDelegate) {
		// build movement data shared with another trailer
		TrailerDelegate anotherTrailer = null;
		// The new trailer is already in the list, so a size above 1 means a trailer precedes it at
		// index - 1 and the shared movement is found through that trailer.
		if (trailers.size() > 1) {
			// previous trailer
			int currentTrailerIndex = trailerDelegate.getTrailerIndex();
			Agent nearestTrailer = trailers.get(currentTrailerIndex - 1);
			anotherTrailer = TrailerDelegate.getTrailer(nearestTrailer);
		}

		if (anotherTrailer != null) {	
			buildMovementsFromPrevious(mData, trailerDelegate, anotherTrailer);
		} else {
			// will update movement cache data
			buildFirstTrailerMovements(mData, trailerDelegate);
		}
    }

    /**
     * Prepends to the movement cache the movements of the tugger route
     * that lie between the given trailer and the last collected movement.
     * 
     * @param mData  line guided movement data of the tugger
     * @param trailerDelegate the attached trailer
     */
	private void buildFirstTrailerMovements(LineGuidedTransporterData mData, TrailerDelegate trailerDelegate) {
    	// All cached route movements in order, followed by the current route up to its active
    	// movement.
    	List<IMovement> movements = collectMovements(mData);

		if (movements.isEmpty()) return;

		// start from the last collected movement
		int indexOfStartIMovement = movements.size() - 1;

		this.prependMovements(mData, trailerDelegate, indexOfStartIMovement, movements);
	}

	private void buildMovementsFromPrevious(LineGuidedTransporterData mData, TrailerDelegate trailerDelegate, TrailerDelegate anotherTrailer) {
		// find movement shared with another trailer
		IMovement sharedMovement = anotherTrailer.findMovement(this, mData);
		// When the previous trailer has no movement in the cache, nothing is prepended for the new
		// one.
		if (sharedMovement == null) return;

		// The goal is to add movements between sharedMovement and the first movement in IMovement to trailerDelegate.
		List<IMovement> movements = collectMovements(mData);

		int indexOfStartIMovement = movements.indexOf(sharedMovement);
		this.prependMovements(mData, trailerDelegate, indexOfStartIMovement, movements);
	}

	private void prependMovements(LineGuidedTransporterData mData, TrailerDelegate trailerDelegate, int indexOfStartIMovement, List<IMovement> movementsCache) {
		// Index 0 has no earlier movements to walk.
		if (indexOfStartIMovement == 0) {
			// do nothing, it's already the beginning
			return;
		}
		// Walks backward from the movement before the start toward index 0 and stops at the
		// trailer's own movement (compared by identity), which is always added. If that movement
		// is null or never met, the walk runs to index 0.
		int iterationCounter = indexOfStartIMovement - 1;
		IMovement indexOfTrailerMovement = trailerDelegate.findMovement(this, mData);

		// Container for movements copied from one trailer to another (per one trailer attached)
		List<IMovement> newCachedMovements = new ArrayList<>();
		IMovement startIMovement = movementsCache.get(indexOfStartIMovement);
		// This counter starts at the cached position of the start movement and drops by one each
		// step; a walked movement is added only once the counter is negative.
		int indexOfCachedMovement = this.cachedMovements.indexOf(startIMovement);
		while (iterationCounter >= 0) {
			IMovement currentMovement = movementsCache.get(iterationCounter);
			// end if we reached the movement of the trailer
			if (indexOfTrailerMovement == currentMovement) {
				newCachedMovements.add(indexOfTrailerMovement);
				break;
			}

			// add only movements that precede the cached ones
			if (indexOfCachedMovement < 0) {
				newCachedMovements.add(currentMovement);
			}
			// move iterator for current cached movement 
			indexOfCachedMovement--;
			// move iterator for current movements which has all related to trailers
			iterationCounter--;
		}
		
		// movements were collected from last to first, so restore their order before prepending
		if (!newCachedMovements.isEmpty()) {
			// Collected from last to first, e.g. [x, y] with y earlier, so reversing gives [y, x]
			// before it is inserted at index 0.
			Collections.reverse(newCachedMovements);
			cachedMovements.addAll(0, newCachedMovements);
		}
	}

	private List<IMovement> collectMovements(LineGuidedTransporterData mData) {
		List<IMovement> movements =
				this.cachedRouteData.stream()
						.flatMap(rd -> rd.getMovements().stream())
						.collect(Collectors.toList());

		// add movements of the current route up to the current one
		if (mData.getRouteData() != null) {
			// Example: a cached route with movements a1, a2 and a current route with active index
			// 1 give [a1, a2, c0, c1].
			for (int i = 0; i < (mData.getRouteInfo().getActiveIndex() + 1); i++ ) {
				movements.add(mData.getRouteData().getMovement(i));
			}
		}
		return movements;
	}

	private void trimCachedMovements(IMovement compareMovement) {
		// Order matters: an empty cache returns first; with no trailers the cache is cleared; a
		// null movement keeps the cache.
		if (cachedMovements.isEmpty()) {
			return;
		}
		if (getTrailers().isEmpty()) {
			cachedMovements.clear();
			return;
		}

		if (compareMovement == null) {
			return;
		}

		int indexOfMovement = this.cachedMovements.indexOf(compareMovement);
		// Drops everything before compareMovement so it becomes the first entry; when it is
		// missing (-1) or already first, nothing changes.
		if (indexOfMovement > 0) {
			cachedMovements.subList(0, indexOfMovement).clear();
		}
	}
	
	protected IMovement removeMovementFromCache(int index) {
		return cachedMovements.remove(index);
	}

	void clearMovementData(){
		this.movementData.clear();
	}

	void clearMovements(){
		cachedMovements.clear();
		networks.clear();
    }

	void clearAllCaches(){
		// Clears trailer movement data, the route caches with their line-guided routes, the
		// movements and the networks, but not currentRouteData.
		clearMovementData();
		clearCachedRouteData();
		clearMovements();
	}

	/**
     * Returns the current location of the given trailer in the route of the tugger.
     * Returns <tt>null</tt> if the tugger has no movement data.
     * @param trailerDelegate the trailer
     * @return the trailer location in the route
     */
    protected IRouteLocation getTrailerPosition(TrailerDelegate trailerDelegate) {
		// Assumes the tugger's movement data implements ITransporterMovementData.
		// The tugger's line-guided route gives the place the trailer's offset behind it; in free
		// space, or before the tugger has come that far on its route, there is none.
		TransporterMovementController tugMovementData = movableExtension.getMotion();
		// Only line-guided motion yields a location; free-space motion returns null.
		if (!(tugMovementData instanceof LineGuidedTransporterData)) return null;
		LineGuidedTransporterData lineGuided = (LineGuidedTransporterData) tugMovementData;
		// The trailer trails the tugger by its offset along the current route only. Example: 30 m
		// traveled with a 4 m offset gives the point at 26 m; a negative result returns null.
		double offset = lineGuided.getMotionInfo().getTraveled() - trailerDelegate.getOffsetMeters();
		if (lineGuided.getRouteData() == null || offset < 0) return null;
		return lineGuided.getRouteData().getLocationAtOffset(offset, AgentConstants.METER);
    }

	protected Position getTrailerCargoPositionInSpace(Agent loadedAgent) {
		Agent trailer = this.loadedAgentTrailers.get(loadedAgent);
		// Refreshes the trailer's position first so the cargo spot follows the trailer's latest
		// placement; the agent must be loaded, or trailer is null.
		trailer.ext(TrailerDelegate.class).updatePosition();
		Position result = trailer.getPosition();
		
		if (trailerCargoPosition == null) { // Default trailer cargo position 
			// The default spot raises the position by the trailer's height, converted from meters
			// to pixels with the trailer space's scale.
			result.z += trailer.getSpace().getScale().toPixels(trailer.getHeight(AgentConstants.METER), AgentConstants.METER);
			return result;
		} else { // if cargo position is set by API
			// The custom offsets are converted to pixels, then passed with the trailer's rotations
			// and position to applyRotationAndOffset, and the cargo rotations are added to the
			// trailer's.
			final Scale frameScale = trailer.getSpace().getScale();
			Position trailerCargoPositionPx = new Position();
			trailerCargoPositionPx.x = frameScale.toPixels(trailerCargoPosition.x, AgentConstants.METER);
			trailerCargoPositionPx.y = frameScale.toPixels(trailerCargoPosition.y, AgentConstants.METER);
			trailerCargoPositionPx.z = frameScale.toPixels(trailerCargoPosition.z, AgentConstants.METER);
			MaterialHandlingUtils.applyRotationAndOffset (trailerCargoPositionPx, result.rotation, result.verticalRotation, result);

			trailerCargoPositionPx.rotation = trailerCargoPosition.rotation + result.rotation;
			trailerCargoPositionPx.verticalRotation = trailerCargoPosition.verticalRotation + result.verticalRotation;
			return trailerCargoPositionPx;
		}		
	}
	
	protected void setTrailerCargoPosition(double xOffset, double yOffset, double zOffset, LengthUnits offsetsUnits, double cargoRotation, double cargoVerticalRotation) {
		if (trailerCargoPosition == null) {
			trailerCargoPosition = new Position();
		}
		// Only the offsets are converted to meters; the rotations are stored as given.
		trailerCargoPosition.setPosition(offsetsUnits.convertTo(xOffset, AgentConstants.METER),
										 offsetsUnits.convertTo(yOffset, AgentConstants.METER), 
										 offsetsUnits.convertTo(zOffset, AgentConstants.METER),
										 cargoRotation, 
										 cargoVerticalRotation
										 );		
	}
	
	protected Position getTrailerCargoPosition() {
		if (trailerCargoPosition == null) {
			// With no custom spot, a new Position is built on each call: the first trailer's
			// height in meters, or the tugger's height when it has no trailers.
			return getTrailers()
					.stream()
					.findFirst()
					.map(trailer -> new Position(0, 0, TrailerDelegate.getTrailer(trailer).getHeight(AgentConstants.METER)))
					.orElse(new Position(0, 0, transporterExtension.getHeight(AgentConstants.METER)));
		}
		
		// The stored instance itself is returned, so changes by a caller alter later cargo
		// positions.
		return trailerCargoPosition; 
	}
	
	protected void resetTrailerCargoPosition() {
		this.trailerCargoPosition = null;
	}

	void onLocationExit(ILocation location) {
		TransporterMovementController movementData = this.movableExtension.getMotion();
		// Only acts while a send-to command is active: free-space motion stops the tugger and
		// every trailer and drops their data; line-guided motion clears all caches and the current
		// route; trailers are then resnapped.
		if (isSentSomewhere()) {
			{
				if (movementData instanceof FreeSpaceMovementData) { 
					((FreeSpaceMovementData) movementData).motionState.moveTo(null);
					getMovementData().stream().forEach(data -> ((FreeSpaceMovementData) data).motionState.moveTo(null));
				  
					clearMovementData();
				} else if (movementData instanceof LineGuidedTransporterData) {
					clearAllCaches();
					this.currentRouteData = null; 
				}
				refreshTrailers();
			}
		}
	}

	/** Whether the tugger is on its way to a destination (a line-guided or free-space send-to command). */
	private boolean isSentSomewhere() {
		CommandRegistry commands = CommandRegistry.find(getAgent());
		// A missing registry counts as not sent anywhere.
		return commands != null && (commands.getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO) != null
				|| commands.getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO) != null);
	}

	void onLocationEnter(ILocation location) {
		TransporterMovementController movementData = this.movableExtension.getMotion();
		// On entry the caches are kept and the trailers are only resnapped.
		if (isSentSomewhere()) {
			refreshTrailers();
		}
	}
  
	protected void updateAgentsPositionToCargoPos() {
		// Every loaded agent is placed through getAgentCargoPosition, so its own rotation is kept
		// when automatic rotation is off.
		for (Agent agent: this.loadedAgentTrailers.keySet()) {
			agent.setPosition(getAgentCargoPosition(agent));	
		}
	}
	
    protected Position getAgentCargoPosition (Agent agent) {
    	Position result = getTrailerCargoPositionInSpace(agent);
		if (agent == null) return null;

		// The cargo rotation replaces the agent's rotation only where automatic rotation is
		// enabled.
		if (!agent.isAutomaticHorizontalRotation()) {
			result.rotation = agent.getRotation();
		}
		if (!agent.isAutomaticVerticalRotation()) {
			result.verticalRotation = agent.getVerticalRotation();
		}
    	
    	return result;
    }

    void refreshTrailers() {
		// Snaps each trailer only; unlike attach and detach, updatePosition is not called here.
		trailers.stream()
				.map(agent -> TrailerDelegate.getTrailer(agent))
				.forEach(trailer -> trailer.snapToPath());
	}
}
