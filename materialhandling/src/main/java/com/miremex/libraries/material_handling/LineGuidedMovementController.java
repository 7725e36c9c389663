package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class LineGuidedMovementController implements AgentMovementResettable {
    /** Serial UID */
    private static final long serialVersionUID = 1L;
    /** Level system containing controller */
    @MireMexCustomSerialization
    private final transient LevelSystem levelSystem;
    /** Route processor */
    private final LineGuidedRouteProcessor routeProcessor;
    /** Engine for checking block state of agent and resolving it. */
    private final CollisionResolver blockProcessor;
    /** Engine for computing motion of agent: speeds and acceleration. */
    private final LineGuidedMotionProcessor motionProcessor;
    /** Engine for processing vision of agent */
    private final LineGuidedVisionProcessor visionProcessor;

    /** All line guided agents */
    @MireMexCustomSerialization
    private transient Set<Agent> agents;
    /** All managed line guided agents */
    @MireMexCustomSerialization
    private transient Set<LineGuidedTransporterData> movingAgents;

    /** Active agents, utility field to process in threads */
    @MireMexCustomSerialization
    private transient List<LineGuidedTransporterData> activeAgents;

    private transient List<ParallelTask<LineGuidedTransporterData>> executors;

    LineGuidedMovementController(LevelSystem levelSystem) {
        // Non-transient data
        this.routeProcessor = new LineGuidedRouteProcessor(this);
        this.blockProcessor = new CollisionResolver(this);
        this.motionProcessor = new LineGuidedMotionProcessor(this);
        this.visionProcessor = new LineGuidedVisionProcessor(this);
        // Transient data
        this.agents = new LinkedHashSet<>();
        this.movingAgents = new LinkedHashSet<>();
        this.activeAgents = new ArrayList<>();
        this.levelSystem = levelSystem;
    }

    private void ensureExecutors() {
        if (executors == null) {
            int threads = getSettings().getThreadCount();
            // Created lazily on first parallel run; the supplier reads activeAgents at call time,
            // so tasks always see the current list.
            executors = ParallelTask.createTasks(
                threads,
                MHLSettings.LINE_GUIDED_MIN_AGENTS_FOR_THREAD,
                () -> activeAgents,
                this::updateMotion);
        }
    }

    @Override
    public void onAgentArrived(Agent agent) {
        agents.add(agent);
        LineGuidedTransporterData data = new LineGuidedTransporterData(this, agent);
        // The new data becomes the agent's motion delegate; onAgentDeparted and updateAgent rely
        // on it being of this type.
        MovingEntityDelegate.getDelegate(agent).setMotion(data);
        movingAgents.add(data);
    }

    @Override
    public void onAgentDeparted(Agent agent) {
        agents.remove(agent);

        MovingEntityDelegate movementState = MovingEntityDelegate.getDelegate(agent);
        LineGuidedTransporterData data = (LineGuidedTransporterData) movementState.getMotion();
        movingAgents.remove(data);
        // The cast picks the overload that clears the delegate's motion.
        movementState.setMotion((TransporterMovementController) null);
    }

    /**
     * Takes the agent off the node or path it holds (it leaves the network, e.g. onto a lift). Only
     * Node and Path are handled. Null and any other element type are ignored.
     */
    void releaseElement(INetworkMarkupElement element, Agent agent) {
        if (element instanceof Node) {
            getSettings().getTransporterControl().exitNode(agent, (Node) element);
        } else if (element instanceof Path) {
            getSettings().getTransporterControl().exitPath(agent, (Path) element);
        }
    }

    @Override
    public void reset() {
        collectActiveAgents();
        if (activeAgents.isEmpty()) {
            return;
        }

        // Every active agent's route and position are advanced before any vision or motion pass
        // runs.
        activeAgents.forEach(this::updateRoute);

        // Parallel work starts only above 1.5 times the per-thread minimum, e.g. a minimum of 10
        // needs at least 16 agents.
        if (getSettings().isParallelEnabled() && activeAgents.size() > MHLSettings.LINE_GUIDED_MIN_AGENTS_FOR_THREAD * 1.5) {
            ensureExecutors();
            getSettings().runParallel(this, executors, task -> !task.isIdle());
        } else {
            activeAgents.forEach(this::updateMotion);
        }

        // Collision checks run after all motions are set.
        activeAgents.forEach(this::updateStops);
        clearActiveAgents();
    }

    /**
     * Collect agents that need to be processed
     */
    private void collectActiveAgents() {
        Iterator<LineGuidedTransporterData> it = movingAgents.iterator();
        while (it.hasNext()) {
            LineGuidedTransporterData agent = it.next();
            // Inactive agents leave the moving set; resumeAgent adds them back.
            if (!isActive(agent)) {
                it.remove();
                continue;
            }
            activeAgents.add(agent);
            getLevelSystem().getLevelGrid().refresh(agent.getAgent());
        }
    }

    /**
     * Clears the list of active agents for the next iteration
     */
    private void clearActiveAgents() {
        // The list is reused each step and left empty between steps.
        activeAgents.clear();
    }

    /**
     * Recalculate agent motion
     * @param agent Agent to check
     */
    void updateAgent(Agent agent) {
        // Agents that never arrived, or have departed, are ignored.
        if (!agents.contains(agent)) {
            return;
        }
        LineGuidedTransporterData data = (LineGuidedTransporterData) MovingEntityDelegate.getDelegate(agent).getMotion();
        updateRoute(data);
        updateMotion(data);
        updateStops(data);
    }

    /**
     * Updates the route of the agent including advancing the position to the current time.
     * @param agent Agent to process
     */
    private void updateRoute(LineGuidedTransporterData agent) {
        try {
            agent.resetRoute();
            MovingEntityDelegate.getDelegate(agent.getAgent()).updatePosition();
            routeProcessor.process(agent);
        } catch (Throwable t) {
            // Any failure goes to rethrowFleetException first; whatever returns from it is wrapped
            // in a FleetException naming the agent.
            AgentUtils.rethrowFleetException(t);
            throw new TransporterFleet.FleetException(t, agent.getAgent());
        }
    }

    /**
     * Recalculates agent motion using motion processor.
     * @param agent Agent to process
     */
    private void updateMotion(LineGuidedTransporterData agent) {
        try {
            visionProcessor.updateVision(agent);
            motionProcessor.move(agent);
        } catch (Throwable t) {
            AgentUtils.rethrowFleetException(t);
            throw new TransporterFleet.FleetException(t, agent.getAgent());
        }
    }

    /**
     * Checks collisions of the agent and captures its state.
     * @param agent Agent to process
     */
    private void updateStops(LineGuidedTransporterData agent) {
        try {
            blockProcessor.checkCollisions(agent);
            agent.captureState();
        } catch (Throwable t) {
            AgentUtils.rethrowFleetException(t);
            throw new TransporterFleet.FleetException(t, agent.getAgent());
        }
    }

    void onSpeedChange(LineGuidedTransporterData agent, double speed, SpeedUnits units) {
    }

    void onBaseSpeedChange(LineGuidedTransporterData agent) {
    }

    void onAccelerationChange(LineGuidedTransporterData agent) {
    }

    void onDecelerationChange(LineGuidedTransporterData agent) {
    }

    void resumeAgent(LineGuidedTransporterData agent) {
        if (TransporterExtension.ext(agent.getAgent()).getState() == TransporterState.PROCESSING) {
            agent.registerWaitingAgents();
        }

        // Make the transporter active again if needed
        if (isActive(agent)) {
            // The moving set ignores duplicates, so resuming twice is harmless.
            movingAgents.add(agent);
        }
    }

    boolean isActive(LineGuidedTransporterData agent) {
        TransporterState state = TransporterExtension.ext(agent.getAgent()).getState();
        // An agent is inactive only when its state is IDLE or PROCESSING and matches the state
        // held in its data; any other state keeps it active.
        if ((state == TransporterState.IDLE || state == TransporterState.PROCESSING) && state == agent.getTransporterState()) {
            return false;
        }
        return true;
    }

    double getTime(TimeUnits units) {
        return getSettings().time(units);
    }

    MHLSettings getSettings() {
        return levelSystem.getSettings();
    }

    LevelSystem getLevelSystem() {
        return levelSystem;
    }
}
