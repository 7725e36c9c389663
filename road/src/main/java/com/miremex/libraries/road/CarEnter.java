/*
 * Turns agents that arrive at the in port into cars and places them on a road lane or in a parking
 * lot before they leave through the out port. Arrivals pass through an embedded PlainTransfer and
 * then an embedded Hold. Entering the transfer builds a CarRoadState with createCar and registers
 * it with the road network descriptor. The hold runs in conditional mode, and its condition calls
 * tryDispatch, which retries dispatchCar until the car is placed on the network. The state map
 * cars and the set pendingAgents are shared by createCar, removeCar, tryDispatch and
 * addPendingAgent, and they must be created by createPlainVariables before any agent arrives.
 */
package com.miremex.libraries.road;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Port;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.engine.markup.Road;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeRoundedRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.Hold;
import com.miremex.libraries.processmodeling.PlainTransfer;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *	Car enter
 */

public class CarEnter<T extends Agent> extends CarBlock_xjal
{	
	// Parameters
	public RoadTrafficLibraryConstants.CarOriginType appears;
	/**
	 * createCar accepts only these two values of appears; any other value, including null, ends in
	 * the internal unknown-origin error.
	 */
	public static final RoadTrafficLibraryConstants.CarOriginType ON_ROAD = RoadTrafficLibraryConstants.CarOriginType.ON_ROAD;
	public static final RoadTrafficLibraryConstants.CarOriginType IN_PARKING_LOT = RoadTrafficLibraryConstants.CarOriginType.IN_PARKING_LOT;
	/**
	 * Selects whether createCar reads forward or backward incoming connection points of the road;
	 * for an on-road origin a null value is rejected with "Lane direction is not specified".
	 */
	public RoadTrafficLibraryConstants.CarRoadDirection laneDirection;
	public static final RoadTrafficLibraryConstants.CarRoadDirection FORWARD_LANE = RoadTrafficLibraryConstants.CarRoadDirection.FORWARD_LANE;
	public static final RoadTrafficLibraryConstants.CarRoadDirection BACKWARD_LANE = RoadTrafficLibraryConstants.CarRoadDirection.BACKWARD_LANE;
	/**
	 * When true, createCar offers every lane in the chosen direction as a candidate; when false,
	 * only the lane returned by laneIndex(car) is used.
	 */
	public boolean isRandomLane;

	/**
	 * Origin type
	 */
	@MireMexInternalCodegenAPI
	public RoadTrafficLibraryConstants.CarOriginType _appears_DefaultValue_xjal() {
		// Assigned to appears by setParametersToDefaultValues, so a block starts with on-road
		// origin unless the parameter is set.
		return ON_ROAD;
	}

	/**
	 * Returns at once when the value is unchanged, so neither the hook nor onChange runs;
	 * otherwise the hook receives the previous value before onChange is called.
	 */
	public void set_appears(RoadTrafficLibraryConstants.CarOriginType param) {
		if (param == appears) return;
		RoadTrafficLibraryConstants.CarOriginType oldValue = appears;
		appears = param;
		onAppearsChanged(oldValue);
		onChange();
	}

	/**
	 * Runs the appears change hook with the current value passed in place of a previous one.
	 */
	protected void fillLevel() {
		onAppearsChanged(appears);
	}

	/**
	 * Empty hook called by set_appears and fillLevel; subclasses override it to react to origin
	 * changes.
	 */
	@MireMexInternalCodegenAPI
	protected void onAppearsChanged(RoadTrafficLibraryConstants.CarOriginType oldValue) {
	}

	/**
	 * Road
	 */
	public Road road(T me) {
		// The default null makes createCar fail with "Road is not specified" for on-road cars, so
		// an override must supply the road per car.
		return null;
	}

	/**
	 * Lane direction
	 */
	@MireMexInternalCodegenAPI
	public RoadTrafficLibraryConstants.CarRoadDirection _laneDirection_DefaultValue_xjal() {
		// Default used by setParametersToDefaultValues.
		return FORWARD_LANE;
	}

	/**
	 * Same pattern as set_appears: no effect on an equal value, otherwise store, run the hook with
	 * the old value, then onChange.
	 */
	public void set_laneDirection(RoadTrafficLibraryConstants.CarRoadDirection param) {
		if (param == laneDirection) return;
		RoadTrafficLibraryConstants.CarRoadDirection oldValue = laneDirection;
		laneDirection = param;
		onLaneDirectionChanged(oldValue);
		onChange();
	}

	/**
	 * Runs the lane direction hook with the current value.
	 */
	protected void initViewAreas() {
		onLaneDirectionChanged(laneDirection);
	}

	/**
	 * Empty hook called by set_laneDirection and initViewAreas.
	 */
	@MireMexInternalCodegenAPI
	protected void onLaneDirectionChanged(RoadTrafficLibraryConstants.CarRoadDirection oldValue) {
	}

	/**
	 * Randomize lane
	 */
	@MireMexInternalCodegenAPI
	public boolean _isRandomLane_DefaultValue_xjal() {
		// Default true, so by default every lane in the direction is a candidate.
		return true;
	}

	/**
	 * Same unchanged-value guard and hook-then-onChange order as the other setters.
	 */
	public void set_isRandomLane(boolean param) {
		if (param == isRandomLane) return;
		boolean oldValue = isRandomLane;
		isRandomLane = param;
		onRandomLaneChanged(oldValue);
		onChange();
	}

	/**
	 * Runs the random lane hook with the current flag value.
	 */
	protected void initShapes() {
		onRandomLaneChanged(isRandomLane);
	}

	/**
	 * Empty hook called by set_isRandomLane and initShapes.
	 */
	@MireMexInternalCodegenAPI
	protected void onRandomLaneChanged(boolean oldValue) {
	}

	/**
	 * Index of lane
	 */
	public int laneIndex(T me) {
		// Read only when isRandomLane is false; the default 0 picks the connection point with
		// index 0 in the chosen direction.
		return 0;
	}

	/**
	 * Parking lot
	 */
	public ParkingLot parkingLot(T me) {
		// Read only for parking-lot origin; the default null makes createCar fail with "Parking
		// lot is not specified".
		return null;
	}

	/**
	 * Car length, m
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double length(T me) {
		// Value in meters; createCar requests METER, so the conversion below returns it unchanged.
		return 5.0;
	}
	/**
	 * Converts the meter value returned by length(me) into the requested units.
	 */
	public final double length(T me, LengthUnits returnUnits) {
		return METER.convertTo(length(me), returnUnits);
	}
	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_length() {
		return METER;
	}
	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_length() {
		return METER;
	}

	/**
	 * Car initial speed, kph
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.KPH)
	public double initialSpeed(T me) {
		// Value in km/h; createCar asks for MPS, so the default 60 becomes 60 / 3.6 ≈ 16.67 m/s.
		// Only the road branch of dispatchCar applies it, through setStoredSpeed.
		return 60.0;
	}
	public final double initialSpeed(T me, SpeedUnits returnUnits) {
		return KPH.convertTo(initialSpeed(me), returnUnits);
	}
	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsForCodeOf_initialSpeed() {
		return KPH;
	}
	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsOf_initialSpeed() {
		return KPH;
	}

	/**
	 * Car preferred speed, kph
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.KPH)
	public double preferredSpeed(T me) {
		// Also given in km/h and converted to m/s by createCar for both origin types; 60 km/h
		// reaches CarRoadState as about 16.67 m/s.
		return 60.0;
	}
	public final double preferredSpeed(T me, SpeedUnits returnUnits) {
		return KPH.convertTo(preferredSpeed(me), returnUnits);
	}
	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsForCodeOf_preferredSpeed() {
		return KPH;
	}
	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsOf_preferredSpeed() {
		return KPH;
	}

	/**
	 * Car maximum acceleration rate, m/s2
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
	public double maxAcceleration(T me) {
		// Given in m/s² and requested in the same units, so 1.8 reaches CarRoadState unchanged.
		return 1.8;
	}
	public final double maxAcceleration(T me, AccelerationUnits returnUnits) {
		return MPS_SQ.convertTo(maxAcceleration(me), returnUnits);
	}
	@MireMexInternalCodegenAPI
	public AccelerationUnits getUnitsForCodeOf_maxAcceleration() {
		return MPS_SQ;
	}
	@MireMexInternalCodegenAPI
	public AccelerationUnits getUnitsOf_maxAcceleration() {
		return MPS_SQ;
	}

	/**
	 * Car maximum deceleration rate, m/s2
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
	public double maxDeceleration(T me) {
		// Given in m/s² and passed to CarRoadState unchanged, like maxAcceleration.
		return 4.2;
	}
	public final double maxDeceleration(T me, AccelerationUnits returnUnits) {
		return MPS_SQ.convertTo(maxDeceleration(me), returnUnits);
	}
	@MireMexInternalCodegenAPI
	public AccelerationUnits getUnitsForCodeOf_maxDeceleration() {
		return MPS_SQ;
	}
	@MireMexInternalCodegenAPI
	public AccelerationUnits getUnitsOf_maxDeceleration() {
		return MPS_SQ;
	}

	/**
	 * Action that is executed when a car reaches the exit of the block
	 */
	public void onExit(T me) {
	}

	/**
	 * Writes the three defaults straight into the fields, so no change hook or onChange runs here.
	 */
	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		appears = _appears_DefaultValue_xjal();
		laneDirection = _laneDirection_DefaultValue_xjal();
		isRandomLane = _isRandomLane_DefaultValue_xjal();
	}

	/**
	 * With doSetupActions the setters run and fire their hooks when the value differs; without it
	 * the field is assigned silently. Unknown names go to the superclass, and a value of the wrong
	 * type fails at the cast.
	 */
	@Override
	public boolean setParameter(String parameterName, Object value, boolean doSetupActions) {
		switch(parameterName) {
		case "appears":
			if(doSetupActions) {
				set_appears((RoadTrafficLibraryConstants.CarOriginType) value);
			} else {
				appears = (RoadTrafficLibraryConstants.CarOriginType) value;
			}
			return true;
		case "laneDirection":
			if(doSetupActions) {
				set_laneDirection((RoadTrafficLibraryConstants.CarRoadDirection) value);
			} else {
				laneDirection = (RoadTrafficLibraryConstants.CarRoadDirection) value;
			}
			return true;
		case "isRandomLane":
			if(doSetupActions) {
				set_isRandomLane((boolean) value);
			} else {
				isRandomLane = (boolean) value;
			}
			return true;
		}
		return super.setParameter(parameterName, value, doSetupActions);
	}

	/**
	 * isRandomLane is boxed to Boolean so it can be returned through the generic type; names not
	 * handled here are passed to the superclass.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getParameter(String parameterName) {
		switch(parameterName) {
		case "appears":
			return (T) appears;
		case "laneDirection":
			return (T) laneDirection;
		case "isRandomLane":
			return (T) (Boolean) isRandomLane;
		}
		return super.getParameter(parameterName);
	}

	/**
	 * Built on the first call by appending the three local names after the superclass names, then
	 * reused for every later call.
	 */
	@Override
	public String[] getParameterNames() {
		if (parameterNames == null) {
			List<String> parameters = new ArrayList<>(Arrays.asList(super.getParameterNames()));
			parameters.add("appears");
			parameters.add("laneDirection");
			parameters.add("isRandomLane");
			parameterNames = parameters.toArray(new String[parameters.size()]);
		}
		return parameterNames;
	}

	/**
	 * Static, so one cached array is shared by all instances of this class.
	 */
	@MireMexInternalCodegenAPI
	private static String[] parameterNames;
	@MireMexInternalCodegenAPI
	@Override
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors3;
	}

	/**
	 * Computed once, when the class is initialised, from CarEnter.class.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors3 = createElementDescriptors(CarEnter.class);

	@MireMexInternalCodegenAPI
	protected static final int _reservedId = 0;

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent embedded) {
		return super.getAnimationSettingsOf(embedded);
	}

	/**
	 * Matches the embedded blocks by identity and returns their field names; anything else is
	 * resolved by the superclass.
	 */
	@Override
	public String getNameOf(Agent embedded) {
		if(embedded == plainTransfer) {
			return "plainTransfer";
		}
		if(embedded == hold) {
			return "hold";
		}
		return super.getNameOf(embedded);
	}

	@Override
	public String getNameOf(com.miremex.engine.AgentList<?> embedded) {
		return super.getNameOf(embedded);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(com.miremex.engine.AgentList<?> embedded) {
		return super.getAnimationSettingsOf(embedded);
	}

	// Agents
	@MireMexInternalAPI
	public PlainTransfer<T> plainTransfer;
	/**
	 * Builds the embedded PlainTransfer with database logging turned off; entering calls createCar
	 * and a cancelled entry calls removeCar.
	 */
	protected PlainTransfer<T> initPresentation() {
		return new PlainTransfer<T>(getEngine(), this, null)
		{
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType){
				return false;
			}
			public void onAtEnter(T agent) {
				onTransferEnter(this, agent);
			}
			public void onCancelEnter(T agent) {
				onTransferCancel(this, agent);
			}
		};
	}
	// setup function for Transfer
	private void setupTransfer(PlainTransfer<T> agent, com.miremex.engine.database.TableInput dbTableInput /*nullable*/){
	}
	@MireMexInternalCodegenAPI
	private void setupTransferDb(PlainTransfer<T> agent, com.miremex.engine.database.TableInput dbTableInput){
	}
	@MireMexInternalAPI
	public Hold<T> hold;
	/**
	 * Builds the embedded Hold with logging off; its condition is decided by tryDispatch, and
	 * entering the hold runs the onExit action.
	 */
	protected Hold<T> createLevels() {
		return new Hold<T>(getEngine(), this, null)
		{
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType){
				return false;
			}
			public boolean condition(T agent) {
				return holdCondition(this, agent);
			}
			public void onEnter(T agent) {
				onHoldEnter(this, agent);
			}
		};
	}
	// setup function for Hold
	private void setupHold(Hold<T> agent, com.miremex.engine.database.TableInput dbTableInput /*nullable*/){
		// CONDITIONAL mode makes the hold consult the condition override above; the other two
		// settings take the Hold defaults.
		agent.mode = Hold.CONDITIONAL;
		agent.nEntitiesForSelfBlock = agent._nEntitiesForSelfBlock_DefaultValue_xjal();
		agent.initiallyBlocked = agent._initiallyBlocked_DefaultValue_xjal();
	}
	@MireMexInternalCodegenAPI
	private void setupHoldDb(Hold<T> agent, com.miremex.engine.database.TableInput dbTableInput){
	}
	// Ports
	public FlowchartMappedPort out = new FlowchartMappedPort(this);
	/**
	 * Neither port does anything until doCreate maps in to the transfer's input and out to the
	 * hold's output.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	// car state collections
	private void createPlainVariables() {
		// Linked collections keep insertion order. This runs from both doCreate and
		// setupPlainVariables_xjal, and each call discards earlier contents.
		cars = new LinkedHashMap<>();
		pendingAgents = new LinkedHashSet<>();
	}
	// User-defined event implementation
	private void onTransferEnter(PlainTransfer<T> block, T me) {
		// The car state is built as soon as the agent enters the transfer, so it is in cars by the
		// time the hold evaluates its condition.
		createCar(me);
	}
	private void onTransferCancel(PlainTransfer<T> block, T me) {
		// A cancelled entry undoes createCar through removeCar.
		removeCar(me);
	}
	private boolean holdCondition(Hold<T> block, T me) {
		// The value of the hold condition comes only from tryDispatch.
		return tryDispatch(me);
	}
	private void onHoldEnter(Hold<T> block, T me) {
		// The onExit action runs when the car enters the hold.
		onExit(me);
	}
	@Override
	public String toString() {
		// Reports the full name and the number of cars that have left the hold.
		StringBuffer _report = new StringBuffer();
		_report.append(getFullName()).append(": ").append("CarEnter").append("\n");
		_report.append("Cars entered:" + '\t').append(format(hold.out.count()));
		return _report.toString();
	}

	/**
	 * Maps each agent to the state built in createCar; the entry is removed by removeCar, and
	 * tryDispatch treats a missing entry as an internal error.
	 */
	private Map<T, CarRoadState> cars;

	/**
	 * Agents marked by addPendingAgent; tryDispatch removes such a car instead of dispatching it.
	 */
	@MireMexCustomSerialization
	private transient Set<Agent> pendingAgents;

	/**
	 * Builds the per-car state for the configured origin and registers it with the road network
	 * descriptor; every invalid configuration throws through error before anything is stored.
	 */
	private void createCar(T car) {
		RoadNetworkDescriptor navigator = null;
		ParkingLotRoadPart parkingLotPart = null;
		CarRoadState carState;

		// On-road origin: validate road and direction, then collect candidate entry nodes into
		// pathNodes.
		if (appears == ON_ROAD) {
			Road road = road(car);
			if (road == null) {
				throw error("Road is not specified");
			}

			if (laneDirection == null) {
				throw error("Lane direction is not specified");
			}

			// One descriptor is obtained per road network through the startup configuration,
			// creating it if needed.
			navigator = getStartupConf().getOrCreateDescriptor(road.getRoadNetwork(), this);
			List<Graph<RoadNode, Guideline>.Node> pathNodes = new ArrayList<>();

			// Random lane mode gathers the entry node of every lane in the direction; dispatchCar
			// later chooses among them at random.
			if (isRandomLane) {
				// For example, a road with 3 forward lanes and FORWARD_LANE gives lanes_count = 3.
				int lanes_count = (laneDirection == FORWARD_LANE ? road.getForwardLanesCount() : road.getBackwardLanesCount());
				// With zero lanes and a direction that is neither constant, no error is raised
				// here; the loop is skipped and the empty-list check below throws.
				if (lanes_count == 0) {
					if (laneDirection == FORWARD_LANE) {
						throw error("Road does not have forward lanes");
					} else if (laneDirection == BACKWARD_LANE) {
						throw error("Road does not have backward lanes");
					}
				}

				// Continuing the example, lane_i takes 0, 1 and 2, and pathNodes ends with three
				// nodes.
				for (int lane_i = 0; lane_i < lanes_count; lane_i++) {
					Graph<RoadNode, Guideline>.Node lastNode = findLaneNode(navigator, road, laneDirection, lane_i);

					// A missing node means the lane cannot be found; the message distinguishes a
					// road with no lanes in that direction from a missing index.
					if (lastNode == null) {
						if (laneDirection == FORWARD_LANE) {
							if (road.getForwardLanesCount() == 0) {
								throw error("Road does not have forward lanes");
							} else {
								throw error("Road direction or lane with the specified index does not exist");
							}
						} else if (laneDirection == BACKWARD_LANE) {
							if (road.getBackwardLanesCount() == 0) {
								throw error("Road does not have backward lanes");
							} else {
								throw error("Road direction or lane with the specified index does not exist");
							}
						}
						throw error("Road direction or lane with the specified index does not exist");
					}

					pathNodes.add(lastNode);
				}
			} else {
				// Fixed lane mode: exactly one candidate node, taken from laneIndex(car).
				int lane = laneIndex(car);
				Graph<RoadNode, Guideline>.Node lastNode = findLaneNode(navigator, road, laneDirection, lane);

				if (lastNode == null) {
					if (laneDirection == FORWARD_LANE) {
						if (road.getForwardLanesCount() == 0) {
							throw error("Road does not have forward lanes");
						} else {
							throw error("Lane with the specified index does not exist");
						}
					} else if (laneDirection == BACKWARD_LANE) {
						if (road.getBackwardLanesCount() == 0) {
							throw error("Road does not have backward lanes");
						} else {
							throw error("Lane with the specified index does not exist");
						}
					} else {
						throw error("Road direction or lane with the specified index does not exist");
					}
				}
				pathNodes.add(lastNode);
			}

			// Guards against an empty candidate list, which the zero-lane case above can produce.
			if (pathNodes.size() == 0) {
				throw error("Road direction or lanes with the specified indexes do not exist");
			}
			// Units are converted to meters, m/s and m/s² here, so CarRoadState and dispatchCar
			// work only in SI values.
			carState = new CarRoadState(car, length(car, LengthUnits.METER), preferredSpeed(car, SpeedUnits.MPS), maxAcceleration(car, AccelerationUnits.MPS_SQ), maxDeceleration(car, AccelerationUnits.MPS_SQ), initialSpeed(car, SpeedUnits.MPS), road, laneDirection, pathNodes, this, navigator);
		} else if (appears == IN_PARKING_LOT) {
			ParkingLot parkingLot = parkingLot(car);
			if (parkingLot == null) {
				throw error("Parking lot is not specified");
			}

			// The parking lot's own network descriptor supplies the parking part that the
			// parking-lot form of CarRoadState needs.
			navigator = getStartupConf().getOrCreateDescriptor(parkingLot.getRoadNetwork(), this);
			parkingLotPart = (ParkingLotRoadPart) navigator.getParkingLotPart(parkingLot);
			carState = new CarRoadState(car, length(car, LengthUnits.METER), preferredSpeed(car, SpeedUnits.MPS), maxAcceleration(car, AccelerationUnits.MPS_SQ), maxDeceleration(car, AccelerationUnits.MPS_SQ), parkingLot, parkingLotPart, this, navigator);
		} else {
			// Reached when appears is null or a value other than the two constants.
			throw error("INTERNAL ERROR: Unknown type of origin for car");
		}

		// Stored locally for tryDispatch and added to the descriptor; removeCar undoes both steps.
		cars.put(car, carState);
		navigator.addCar(carState);
	}

	/**
	 * Maps the road's incoming connection point with index i to a road node and then to its graph
	 * node. The side is chosen by the laneDirection field, and a null result tells the caller the
	 * lane was not found.
	 */
	private Graph<RoadNode, Guideline>.Node findLaneNode(RoadNetworkDescriptor navigator, Road road, RoadTrafficLibraryConstants.CarRoadDirection dir, int i) {
		return navigator.getGraph().getNode(navigator.getRoadNode(laneDirection == FORWARD_LANE ? road.getForwardIncomingConnectionPoint(i) : road.getBackwardIncomingConnectionPoint(i)));
	}

	/**
	 * Undoes createCar: drops the state from cars and from its descriptor, and clears any pending
	 * mark.
	 */
	private void removeCar(T car) {
		CarRoadState carState = cars.remove(car);
		carState.getDescriptor().removeCar(carState);
		pendingAgents.remove(car);
	}

	/**
	 * Tries to put the car on the network and returns true on success. The parking-lot case is
	 * detected by non-null lane info; otherwise the road candidates are tried.
	 */
	boolean dispatchCar(CarRoadState car) {
		RoadNetworkDescriptor navigator = car.getDescriptor();
		// Parking-lot branch: the car is applied at the lane info marker and moved into the
		// parking lot's space, and no stored speed is set.
		if (car.getLaneInfo() != null) {
			CarExtension newCar = CarExtensions.getCarExtension(car.getAgent());
			newCar.setCar(navigator.getCar(car.getAgent()));
			newCar.setLength(car.getLength());
			newCar.setPreferredSpeed(car.getPreferredSpeed());
			newCar.setMaxAcceleration(car.getMaxAcceleration());
			newCar.setMaxDeceleration(car.getMaxDeceleration());
			newCar.applyToCar((RoadMarker) car.getLaneInfo());
			// Puts the agent into the parking lot's space.
			newCar.getAgent().setSpace(car.getLaneInfo().getParkingLot().getSpace());
			return true;
		}
		// Works on a copy, so removing rejected nodes leaves car.getPath() intact and the next
		// call starts again with every candidate.
		List<Graph<RoadNode, Guideline>.Node> path = new ArrayList<>();
		path.addAll(car.getPath());
		// try the candidate lanes in random order until one accepts the car
		while (path.size() > 0) {
			// A node is drawn at random and removed before placement is tried. With candidates A,
			// B and C, a rejected A leaves B and C for the next draws.
			Graph<RoadNode, Guideline>.Node lastNode = path.get(uniform_discr(path.size() - 1));
			path.remove(lastNode);
			if (navigator.tryPlaceCar(car, lastNode)) {
				CarExtension newCar = CarExtensions.getCarExtension(car.getAgent());
				newCar.setCar(navigator.getCar(car.getAgent()));
				newCar.setLength(car.getLength());
				newCar.setPreferredSpeed(car.getPreferredSpeed());
				newCar.setMaxAcceleration(car.getMaxAcceleration());
				newCar.setMaxDeceleration(car.getMaxDeceleration());
				// Only the road branch applies the initial speed, as the stored speed of the car
				// extension.
				newCar.setStoredSpeed(car.getInitialSpeed());
				newCar.applyToCar((RoadMarker) lastNode.getValue());
				// The agent joins the space of the road it was placed on.
				newCar.getAgent().setSpace(car.getRoad().getSpace());
				return true;
			}
		}
		// Every candidate was rejected; tryDispatch reports the car as still waiting.
		return false;
	}

	/**
	 * Marks the car so its next condition check removes it without dispatching. The hold is asked
	 * to recalculate its conditions, which reach tryDispatch through holdCondition.
	 */
	void addPendingAgent(T car) {
		pendingAgents.add(car);
		hold.recalculateConditions();
	}

	/**
	 * Returns false once the car was pending or has just been placed, after removing its state,
	 * and true while no lane accepts it.
	 */
	private boolean tryDispatch(T car) {
		// A pending car is removed without any placement attempt.
		if (pendingAgents.contains(car)) {
			removeCar(car);
			return false;
		} else {
			CarRoadState carState = cars.get(car);
			if (carState != null) {
				// On success the local state is no longer needed, so it is removed from both cars
				// and the descriptor.
				if (dispatchCar(carState)) {
					removeCar(car);
					return false;
				} else {
					return true;
				}
			} else {
				// Reached when the hold holds an agent that has no state in cars.
				throw error("INTERNAL ERROR: Inconsistent state");
			}
		}
	}

	/**
	 * Counts agents that have left through the out port.
	 */
	public long count() {
		return out.count();
	}

	@MireMexInternalCodegenAPI
	@Override
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}

	@MireMexInternalCodegenAPI
	@Override
	public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	@MireMexInternalCodegenAPI
	protected static final double[] initStructure(){ 
		// x coordinates of the five entryArrow points; createShapes pairs them with initOwnerState
		// for y and resetErrorFlag for z.
		return new double[]{0, 0, 38, 38, 30};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] initOwnerState(){ 
		return new double[]{0, 28, 28, 8, 0};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] resetErrorFlag(){ 
		return new double[]{0, 0, 0, 0, 0};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] getTopBlock(){ 
		// x coordinates of the three toggleArrow points, paired with toggleYs and toggleZs.
		return new double[]{0, 10, 10};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] toggleYs(){ 
		return new double[]{0, 10, 0};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] toggleZs(){ 
		return new double[]{0, 0, 0};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] iconArrowXs(){ 
		// iconArrowTop uses these x values with iconArrowYs and iconArrowZs.
		return new double[]{0, -5, -5};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] iconArrowYs(){ 
		return new double[]{0, 0, 7};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] iconArrowZs(){ 
		return new double[]{0, 0, 0};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] iconStemXs(){ 
		// Used as x values by iconArrowLeft in createShapes, together with iconStemYs and
		// iconStemZs.
		return new double[]{0, 4, 1.959434878635765E-15};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] iconStemYs(){ 
		return new double[]{0, 4, 8};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] iconStemZs(){ 
		return new double[]{0, 0, 0};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] iconHeadXs(){ 
		// Used by iconArrowBottom together with iconHeadYs and iconHeadZs.
		return new double[]{0, -5, -5};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] iconHeadYs(){ 
		return new double[]{0, 0, -7};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] iconHeadZs(){ 
		return new double[]{0, 0, 0};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] iconBodyXs(){ 
		// The four points used by the iconHead polyline, together with iconBodyYs and iconBodyZs.
		return new double[]{0, 2, 10, 12};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] iconBodyYs(){ 
		return new double[]{0, -5, -5, 0};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] iconBodyZs(){ 
		return new double[]{0, 0, 0, 0};
	}
	// Levels and level elements
	@MireMexInternalCodegenAPI
	protected static final Font labelFont = new Font("SansSerif", 0, 10);
	@MireMexInternalCodegenAPI
	protected static final Font labelFontRight = labelFont;
	// shape ids
	@MireMexInternalCodegenAPI
	protected static final int _entryArrow = 2;
	/**
	 * These ids are passed to onShapeClick; cases 2, 5 and 7 handle entryArrow, counters and
	 * toggleArrow.
	 */
	@MireMexInternalCodegenAPI
	protected static final int _outCounter = 3;
	@MireMexInternalCodegenAPI
	protected static final int _inCounter = 4;
	@MireMexInternalCodegenAPI
	protected static final int _counters = 5;
	@MireMexInternalCodegenAPI
	protected static final int _counterBackground = 6;
	@MireMexInternalCodegenAPI
	protected static final int _toggleArrow = 7;
	@MireMexInternalCodegenAPI
	protected static final int _toggleLine = 8;
	@MireMexInternalCodegenAPI
	protected static final int _iconArrowTop = 9;
	@MireMexInternalCodegenAPI
	protected static final int _iconArrowLeft = 10;
	@MireMexInternalCodegenAPI
	protected static final int _iconArrowBottom = 11;
	@MireMexInternalCodegenAPI
	protected static final int _iconStem = 12;
	@MireMexInternalCodegenAPI
	protected static final int _iconHead = 13;
	@MireMexInternalCodegenAPI
	protected static final int _iconCarBody = 14;
	@MireMexInternalCodegenAPI
	protected static final int _iconMirrorLeft = 15;
	@MireMexInternalCodegenAPI
	protected static final int _iconMirrorRight = 16;
	@MireMexInternalCodegenAPI
	protected static final int _iconLampLeft = 17;
	@MireMexInternalCodegenAPI
	protected static final int _iconLampRight = 18;
	@MireMexInternalCodegenAPI
	protected static final int _iconGroup = 19;
	@MireMexInternalCodegenAPI
	protected static final int _level2 = 20;
	protected ShapePolyLine entryArrow;
	protected ShapeText outCounter;
	protected ShapeText inCounter;
	protected ShapeGroup counters;
	protected final static Color counterColor = new Color(0xFF505050, true);
	protected ShapeRectangle counterBackground;
	protected ShapePolyLine toggleArrow;
	protected ShapeLine toggleLine;
	protected ShapePolyLine iconArrowTop;
	protected ShapePolyLine iconArrowLeft;
	protected ShapePolyLine iconArrowBottom;
	protected ShapeLine iconStem;
	protected ShapePolyLine iconHead;
	protected ShapeRoundedRectangle iconCarBody;
	protected ShapeRoundedRectangle iconMirrorLeft;
	protected ShapeRoundedRectangle iconMirrorRight;
	protected final static Color lampLeftColor = new Color(0xFF505050, true);
	protected ShapeOval iconLampLeft;
	protected final static Color lampRightColor = new Color(0xFF505050, true);
	protected ShapeOval iconLampRight;
	protected ShapeGroup iconGroup;
	protected com.miremex.engine.markup.Level level2;
	@MireMexInternalCodegenAPI
	private void populateLevel(){
		level2.addAll(
		);
	}
	/**
	 * Clicking the counters hides them, clicking the toggle arrow flips their visibility, and
	 * clicking the entry arrow returns true with no other effect. Other ids go to the superclass.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int shape, int part, double x, double y) {
		switch (shape) {
		case 2 :
		    ShapePolyLine localEntryArrow = entryArrow;
			return true;
		case 5 :
		    ShapeGroup localCounters = counters;
			setCountersVisible(false);
			return false;
		case 7 :
		    ShapePolyLine localToggleArrow = toggleArrow;
			setCountersVisible(!isCountersVisible());
			return false;
		}
		return super.onShapeClick(shape, part, x, y);
	}
	@MireMexInternalCodegenAPI
	private void updateOutCounter(ShapeText ownerText){
		// Called on every dynamic update: it pins the label at (41, 0) and shows the out port
		// count.
		ownerText.setX(41);
		ownerText.setY(0);
		ownerText.setText(((out.count())));
	}
	@MireMexInternalCodegenAPI
	private void updateInCounter(ShapeText ownerText){
		// Pins the in label at (-1, 0) and shows the in port count.
		ownerText.setX(-1);
		ownerText.setY(0);
		ownerText.setText(((in.count())));
	}
	@MireMexInternalCodegenAPI
	private void updateCountersVisibility(ShapeGroup ownerShape){
		// Keeps the counters group in step with the shared visibility flag changed by
		// onShapeClick.
		ownerShape.setVisible(isCountersVisible());
	}
	@MireMexInternalCodegenAPI
	private void updateBackground(ShapeRectangle ownerShape){
		// The color changes once at least one agent has entered through the in port.
		ownerShape.setFillColor(RoadStyle.lineColor(in.count() > 0));
	}
	@MireMexInternalCodegenAPI
	private void updateArrowColor(ShapePolyLine ownerShape){
		ownerShape.setFillColor(RoadStyle.highlightColor);
	}
	@MireMexInternalCodegenAPI
	private void updateLineColor(ShapeLine ownerShape){
		ownerShape.setColor(UtilitiesColor.white);
	}
	@MireMexInternalCodegenAPI
	private void updateLeftLamp(ShapeOval ownerShape){
		// Uses the same in-count test as the background, so both lamps and the background change
		// together.
		ownerShape.setFillColor(RoadStyle.lineColor(in.count() > 0));
	}
	@MireMexInternalCodegenAPI
	private void updateRightLamp(ShapeOval ownerShape){
		ownerShape.setFillColor(RoadStyle.lineColor(in.count() > 0));
	}
	@Override
	public Level[] getLevels() {
		return levels3;
	}
	// Levels and level elements
	private com.miremex.engine.markup.Level[] levels3;
	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentationShape;
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return modelElementsShape;
	}

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> xjalport) {
		if(xjalport == out) {
			return "out";
		}
		if(xjalport == in) {
			return "in";
		}
		return super.getNameOf(xjalport);
	}

	@MireMexInternalCodegenAPI
	private void createShapes()
	{
		// Shapes are built before the groups in createShapeGroups because the groups take them as
		// members. The entry arrow forwards clicks as id 2.
		entryArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 191.0, -204.0, 0.0, null, null, 5, initStructure(), initOwnerState(), resetErrorFlag(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return onShapeClick(2, 0, x, y);
			}
		};
		outCounter = new ShapeText(SHAPE_DRAW_2D, true, 22.0, 1.0, 0.0, 0.0, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_LEFT) {
			// Each dynamic shape runs its updater first and then the superclass update, so the
			// updated values are in place before that update.
			@Override
			public void updateDynamicProperties() {
				updateOutCounter(this);
				super.updateDynamicProperties();
			}
		};
		inCounter = new ShapeText(SHAPE_DRAW_2D, true, 8.0, 1.0, 0.0, 0.0, UtilitiesColor.blue, "0", labelFontRight, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateInCounter(this);
				super.updateDynamicProperties();
			}
		};
		// Its fill is replaced by updateBackground on every update.
		counterBackground = new ShapeRectangle(SHAPE_DRAW_2D, true, 190.0, -205.0, 0.0, 0.0, null, counterColor, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateBackground(this);
				super.updateDynamicProperties();
			}
		};
		// The toggle arrow takes the highlight color on each update and forwards clicks as id 7.
		toggleArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 220.0, -205.0, 0.0, null, null, 3, getTopBlock(), toggleYs(), toggleZs(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateArrowColor(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return onShapeClick(7, 0, x, y);
			}
		};
		toggleLine = new ShapeLine(SHAPE_DRAW_2D, true, 220.0, -205.0, 0.0, null, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateLineColor(this);
				super.updateDynamicProperties();
			}
		};
		// Icon shapes from here on have no updaters, except the two lamps below.
		iconArrowTop = new ShapePolyLine(SHAPE_DRAW_2D, true, 1.0, -14.0, 0.0, UtilitiesColor.white, null, 3, iconArrowXs(), iconArrowYs(), iconArrowZs(), false, 10.0, 3.0, LINE_STYLE_SOLID);
		// iconArrowLeft and iconArrowBottom draw the iconStem and iconHead coordinate arrays, and
		// iconHead draws the iconBody arrays.
		iconArrowLeft = new ShapePolyLine(SHAPE_DRAW_2D, true, -10.0, -8.0, 0.0, UtilitiesColor.white, null, 3, iconStemXs(), iconStemYs(), iconStemZs(), false, 10.0, 2.0, LINE_STYLE_SOLID);
		iconArrowBottom = new ShapePolyLine(SHAPE_DRAW_2D, true, 1.0, 6.0, 0.0, UtilitiesColor.white, null, 3, iconHeadXs(), iconHeadYs(), iconHeadZs(), false, 10.0, 3.0, LINE_STYLE_SOLID);
		iconStem = new ShapeLine(SHAPE_DRAW_2D, true, -15.0, -4.0, 0.0, UtilitiesColor.white, 5.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
		iconHead = new ShapePolyLine(SHAPE_DRAW_2D, true, 1.0, -4.0, 0.0, UtilitiesColor.white, null, 4, iconBodyXs(), iconBodyYs(), iconBodyZs(), false, 10.0, 1.0, LINE_STYLE_SOLID);
		iconCarBody = new ShapeRoundedRectangle(true, 0.0, -6.0, 0.0, null, UtilitiesColor.white, 14.0, 5.0, 2.0, 1.0, LINE_STYLE_SOLID);
		iconMirrorLeft = new ShapeRoundedRectangle(true, 0.5, -5.0, 0.0, null, UtilitiesColor.white, 2.0, 6.0, 1.0, 1.0, LINE_STYLE_SOLID);
		iconMirrorRight = new ShapeRoundedRectangle(true, 11.5, -5.0, 0.0, null, UtilitiesColor.white, 2.0, 6.0, 1.0, 1.0, LINE_STYLE_SOLID);
		iconLampLeft = new ShapeOval(SHAPE_DRAW_2D, true, 2.5, -3.5, 0.0, 0.0, null, lampLeftColor, 1.5, 1.5, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateLeftLamp(this);
				super.updateDynamicProperties();
			}
		};
		iconLampRight = new ShapeOval(SHAPE_DRAW_2D, true, 11.5, -3.5, 0.0, 0.0, null, lampRightColor, 1.5, 1.5, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateRightLamp(this);
				super.updateDynamicProperties();
			}
		};
	}
	@MireMexInternalCodegenAPI
	private void createShapeGroups()
	{
		// Needs outCounter and inCounter from createShapes; clicks are forwarded as id 5, which
		// hides the group.
		counters = new ShapeGroup(this, SHAPE_DRAW_2D, true, 190.0, -190.0, 0.0, 0.0, outCounter, inCounter) {
			@Override
			public void updateDynamicProperties() {
				updateCountersVisibility(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return onShapeClick(5, 0, x, y);
			}
		};
		iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 210.0, -186.0, 0.0, 0.0, iconArrowTop, iconArrowLeft, iconArrowBottom, iconStem, iconHead, iconCarBody, iconMirrorLeft, iconMirrorRight, iconLampLeft, iconLampRight);
	}
	@MireMexInternalCodegenAPI
	private void afterCreateShapes()
	{
	}
	private void createLevels2() {
		// The new level is appended after the superclass levels, and createShapes runs here so the
		// shapes exist before doCreate groups them.
		level2 = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true);
		levels3 = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{level2});
		createShapes();
	}
	@MireMexInternalCodegenAPI
	private void afterOwnerChanged()
	{
	}
	/**
	 * Builds the embedded blocks, level and shapes at once; the parameterless constructors do not.
	 */
	public CarEnter(Engine engine, Agent owner, AgentList<? extends CarEnter> ownerPopulation) {
		super(engine, owner, ownerPopulation);
		createBaseStructure();
	}

	public CarEnter() {
		super();
	}

	/**
	 * Only stores the three parameters after marking them as set; no structure is built and no
	 * hooks or onChange run.
	 */
	public CarEnter(RoadTrafficLibraryConstants.CarOriginType appears, RoadTrafficLibraryConstants.CarRoadDirection laneDirection, boolean isRandomLane) {
		super();
		markParametersAreSet();
		this.appears = appears;
		this.laneDirection = laneDirection;
		this.isRandomLane = isRandomLane;
	}

	@MireMexInternalCodegenAPI
	private void createBaseStructure(){
		// The transfer and hold are built before the level and shapes; ports are wired later, in
		// doCreate.
		plainTransfer = initPresentation();
		hold = createLevels();
		createLevels2();
		afterOwnerChanged();
	}
	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal(){
		super.onOwnerChanged_xjal();
		afterOwnerChanged();
	}
	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		createBaseStructure();
	}
	@MireMexInternalCodegenAPI
	private void beforeCreate() {
	}
	/**
	 * Order matters: the collections must exist before agents arrive, groups need the shapes, and
	 * the embedded blocks are set up and created before the ports are wired.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();
		beforeCreate();
		createPlainVariables();
		createShapeGroups();
		populateLevel();
		level2.initialize();
		presentationShape.initialize_xjal(false, false, level2);
		// icon
		beforeCreate();
		// The icon descriptors are looked up by element property and shown with the static shapes,
		// offset by (190, -200).
		ModelElementDescriptor[] icons = (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.road.CarEnter.icon", "modelElementDescriptors");
		modelElementsShape.initialize_xjal(icons, true, true, entryArrow, counters, counterBackground, toggleArrow, toggleLine, iconGroup);
		modelElementsShape.setIconOffsets(190, -200);
		setupTransfer(plainTransfer, null);
		setupTransferDb(plainTransfer, null);
		// Each embedded block is configured before it is created, so setupHold's conditional mode
		// is in place when it is created.
		plainTransfer.createAsEmbedded();
		setupHold(hold, null);
		setupHoldDb(hold, null);
		hold.createAsEmbedded();
		// Wiring: in feeds the transfer, the transfer's output feeds the hold, and the hold's
		// output becomes this block's out.
		in.map(plainTransfer.in);
		hold.in.connect(plainTransfer.out);
		out.map(hold.out);
		setupInitialConditions_xjal(CarEnter.class);
		afterCreateShapes();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		// The embedded blocks start after the superclass, transfer first.
		super.doStart();
		plainTransfer.startAsEmbedded();
		hold.startAsEmbedded();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		// Recreates the car collections, discarding any cars and pending marks held before.
		createPlainVariables();
	}
	public com.miremex.libraries.road.CarSource get_CarSource() {
		// Returns the owner only when it is a CarSource, otherwise null.
		Agent owner = getOwner();
		if(owner instanceof com.miremex.libraries.road.CarSource) {
			return (com.miremex.libraries.road.CarSource) owner;
		}
		return null;
	}
	@Override
	public List<Object> getEmbeddedObjects(){
		List<Object> xjal_list = super.getEmbeddedObjects();
		// Starts an empty list when the superclass gives none, then appends both embedded blocks.
		if (xjal_list == null) xjal_list = new LinkedList<>();
		xjal_list.add(plainTransfer);
		xjal_list.add(hold);
		return xjal_list;
	}
	@Override
	public AgentList<? extends CarEnter> getPopulation() {
		return (AgentList<? extends CarEnter>) super.getPopulation();
	}
	@Override
	public List<? extends CarEnter> agentsInRange(double distance) {
		return (List<? extends CarEnter>) super.agentsInRange(distance);
	}
	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		// Ports are released first, then the embedded blocks, then the superclass.
		out.onDestroy();
		in.onDestroy();
		plainTransfer.onDestroy();
		hold.onDestroy();
		super.onDestroy();
	}
	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		// After the superclass, the transfer and then the hold are finished.
		super.doFinish();
		plainTransfer.doFinish();
		hold.doFinish();
	}
	@Override
	public RuntimeException error(String fmt){
		// When the owner is a CarSource, the error is built by that owner, so messages from
		// createCar and tryDispatch are raised on the owning source.
		return getOwner() instanceof CarSource ? ((CarSource) getOwner()).error(fmt) : super.error(fmt);
	}
	@Override
	public RuntimeException error(String message, Object...params){
		return getOwner() instanceof CarSource ? ((CarSource) getOwner()).error(message, params) : super.error(message, params);
	}
}
