package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.ConveyorNetwork;
import com.miremex.engine.markup.ConveyorNode;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorSimpleStation;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.ConveyorTransferTable;
import com.miremex.engine.markup.ConveyorTurnStation;
import com.miremex.engine.markup.ConveyorTurntable;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.JibCrane;
import com.miremex.engine.markup.OverheadCrane;
import com.miremex.engine.markup.OverheadCraneBridge;
import com.miremex.engine.markup.StackerCrane;
import com.miremex.engine.markup.StackerCraneSystem;
import com.miremex.engine.markup.Storage;
import com.miremex.libraries.modules.rack_system_module.RackModuleHelper;
import com.miremex.libraries.modules.rack_system_module.StorageController;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.markup.Robot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings block of a model that uses the library: one per model, made by the first block that
 * starts (or placed by the model) and registered with the startup configuration. It holds what
 * the blocks share: the event executor, the level systems, the transporter control, and the
 * conveyor systems (one per conveyor network of the model's levels) with their controllers. When it
 * starts it builds the conveyor systems and then every block registered so far.
 */
public class MHLSettings extends MHLBlock_xjal {
	private static final long serialVersionUID = 1L;

	/** Conveyed items are drawn at their own position (true) or midway between their ends on the conveyors (false). */
	static final boolean CONVEYOR_ANIMATION_BY_CENTER = false;

	@MireMexCustomSerialization
	private transient EventExecutor eventExecutor;
	@MireMexCustomSerialization
	private transient Map<Level, LevelSystem> levelSystems = new LinkedHashMap<>();
	@MireMexCustomSerialization
	private transient TransporterControl<?> transporterControl;
	@MireMexCustomSerialization
	private transient List<ConveyorSystem_xjal> conveyorSystems = new ArrayList<>();
	@MireMexCustomSerialization
	private transient ConveyorRouter router = new ConveyorRouter();

	public MHLSettings(Engine engine, Agent owner, AgentList<? extends MHLSettings> population) {
		super(engine, owner, population);
		ExtensionRegistry.registerAll();
	}

	public MHLSettings() {
		ExtensionRegistry.registerAll();
	}

	@Override
	public void onStartup() {
		Level[] levels = getRootAgent().getLevels();
		if (levels != null) {
			for (Level level : levels) {
				for (Network network : level.getNetworks()) {
					if (network instanceof ConveyorNetwork && systemOf((ConveyorNetwork) network) == null) {
						buildConveyorSystem((ConveyorNetwork) network);
					}
				}
			}
		}
		for (MHLBlock_xjal block : new ArrayList<>(getStartupConf().getBlocks())) {
			if (block != this) {
				block.build();
			}
		}
	}

	/** Makes the conveyor system of {@code network} and the controllers of its elements. */
	private void buildConveyorSystem(ConveyorNetwork network) {
		ConveyorSystem_xjal system = new ConveyorSystem_xjal(getEngine(), this, null);
		system.network = network;
		system.createAsEmbedded();
		system.startAsEmbedded();
		conveyorSystems.add(system);
		system.build();
	}

	/**
	 * Makes the controllers of a markup element's network now, for a library descriptor that is
	 * used before the settings started (its controller is then attached to it).
	 */
	void activate(AbstractMarkup markup) {
		ConveyorNetwork network;
		if (markup instanceof ConveyorPath) {
			network = ((ConveyorPath<?>) markup).getNetwork();
		} else if (markup instanceof ConveyorNode) {
			network = ((ConveyorNode<?>) markup).getNetwork();
		} else if (markup instanceof ConveyorStation) {
			network = ((ConveyorStation<?>) markup).getConveyor().getNetwork();
		} else {
			throw error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText(markup.getClass().getSimpleName()));
		}
		if (systemOf(network) == null) {
			buildConveyorSystem(network);
		}
	}

	/** The executor all of the model's library events run on. */
	EventExecutor getEventExecutor() {
		if (eventExecutor == null) {
			eventExecutor = new EventExecutor(this);
		}
		return eventExecutor;
	}

	/** The level system of {@code level}, made on first use. */
	LevelSystem getLevelSystem(Level level) {
		return levelSystems.computeIfAbsent(level, l -> new LevelSystem(this, l));
	}

	void registerControl(TransporterControl<?> control) {
		this.transporterControl = control;
	}

	/** The transporter control of the model, or null if it has none. */
	TransporterControl<?> getTransporterControl() {
		return transporterControl;
	}

	ConveyorRouter getRouter() {
		return router;
	}

	private ConveyorSystem_xjal systemOf(ConveyorNetwork network) {
		for (ConveyorSystem_xjal system : conveyorSystems) {
			if (system.network == network) {
				return system;
			}
		}
		return null;
	}

	private ConveyorSystem_xjal systemOf(ConveyorPath<?> path) {
		return systemOf(path.getNetwork());
	}

	ConveyorPathController_xjal getPathController(ConveyorPath<?> path) {
		ConveyorSystem_xjal system = systemOf(path);
		return system == null ? null : system.getPathController(path);
	}

	ConveyorSimpleStation_xjal getSimpleStationController(ConveyorSimpleStation<?> station) {
		ConveyorSystem_xjal system = systemOf(station.getConveyor());
		return system == null ? null : system.getSimpleStationController(station);
	}

	ConveyorPositionController_xjal getPositionController(PositionOnConveyor<?> position) {
		ConveyorSystem_xjal system = systemOf(position.getConveyor());
		return system == null ? null : system.getPositionController(position);
	}

	ConveyorTurntableController_xjal getTurntableController(ConveyorTurntable<?> turntable) {
		ConveyorSystem_xjal system = systemOf(turntable.getNetwork());
		return system == null ? null : system.getTurntableController(turntable);
	}

	ConveyorTurnStationController_xjal getTurnStationController(ConveyorTurnStation<?> station) {
		ConveyorSystem_xjal system = systemOf(station.getNetwork());
		return system == null ? null : system.getTurnStationController(station);
	}

	ConveyorTransferTableController_xjal getTransferTableController(ConveyorTransferTable<?> table) {
		ConveyorSystem_xjal system = systemOf(table.getNetwork());
		return system == null ? null : system.getTransferTableController(table);
	}

	/** Whether the animation of a selected agent shows its kinematic geometry. */
	boolean showKinematicGeometry;

	@MireMexCustomSerialization
	private transient Map<Lift<?>, LiftController_xjal<?>> liftControllers = new LinkedHashMap<>();
	@MireMexCustomSerialization
	private transient Map<Robot<?>, RobotController_xjal> robotControllers = new LinkedHashMap<>();

	/** The controller of the lift shaft that {@code lift} is a landing of, made and built on first use. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	LiftController_xjal liftController(Lift<?> lift) {
		return liftControllers.computeIfAbsent(lift.getMainLanding(), main -> {
			LiftController_xjal controller = new LiftController_xjal(getEngine(), this, null);
			controller.markup = main;
			controller.createAsEmbedded();
			controller.startAsEmbedded();
			controller.build();
			return controller;
		});
	}

	/** The controller of {@code robot}, made and built on first use. */
	RobotController_xjal getController(Robot<?> robot) {
		return robotControllers.computeIfAbsent(robot, r -> {
			RobotController_xjal controller = new RobotController_xjal(getEngine(), this, null);
			controller.markup = r;
			controller.createAsEmbedded();
			controller.startAsEmbedded();
			controller.build();
			return controller;
		});
	}
	@MireMexCustomSerialization
	private transient Map<Object, ICraneController> craneControllers = new LinkedHashMap<>();

	/** The rack system's controller of {@code storage}. */
	StorageController storageController(Storage<?> storage) {
		return RackModuleHelper.getHelper(this).getStorageController(storage);
	}

	/**
	 * The controller of {@code crane}, made and built on first use: a stacker crane's is its system's,
	 * an overhead crane bridge's is its crane's (one for all its bridges).
	 */
	ICraneController getController(Crane<?> crane) {
		if (crane instanceof StackerCrane) {
			return controllerOf(((StackerCrane<?>) crane).getStackerCraneSystem());
		}
		if (crane instanceof StackerCraneSystem) {
			return controllerOf((StackerCraneSystem<?>) crane);
		}
		if (crane instanceof OverheadCraneBridge) {
			OverheadCrane<?> overheadCrane = ((OverheadCraneBridge<?>) crane).getOverheadCrane();
			return craneControllers.computeIfAbsent(overheadCrane, c -> {
				OverheadCraneMultiController_xjal controller = new OverheadCraneMultiController_xjal(getEngine(), this, null);
				controller.markup = overheadCrane;
				startCraneController(controller);
				return controller;
			});
		}
		return craneControllers.computeIfAbsent(crane, c -> {
			JibCraneController_xjal controller = new JibCraneController_xjal(getEngine(), this, null);
			controller.markup = (JibCrane<?>) crane;
			startCraneController(controller);
			return controller;
		});
	}

	/** The controller of the stacker cranes of {@code system}, made and built on first use. */
	StackerCraneSystemController_xjal controllerOf(StackerCraneSystem<?> system) {
		return (StackerCraneSystemController_xjal) craneControllers.computeIfAbsent(system, s -> {
			StackerCraneSystemController_xjal controller = new StackerCraneSystemController_xjal(getEngine(), this, null);
			controller.markup = system;
			startCraneController(controller);
			return controller;
		});
	}

	private void startCraneController(MHLBlock_xjal controller) {
		controller.createAsEmbedded();
		controller.startAsEmbedded();
		((ICraneController) controller).build();
	}
}
