/*
 * Holds an arriving entity in an embedded manual Delay while the resource units it has seized are
 * sent elsewhere, and lets it leave only after every sent unit has finished the trip. On entry,
 * seizeResources matches the entity's units to the pools returned by resources() and pushes them
 * into an embedded Enter block, which feeds MoveTo and then Exit. The counters map keeps, per
 * entity, how many units are still travelling. Exit lowers that count through releaseAgent, and a
 * count of zero stops the entity's delay. destinationType picks both MoveTo's destination mode and
 * which callback answers its destination queries.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartActivityType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeCurve;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The ResourceSendTo block sends resource units seized by the entity to a specified destination
 * and keeps the entity until all sent units have reached it.
 * </p>
 */
public class ResourceSendTo<T extends Agent> extends DEBlockResCompatible {

    /**
     * <p>
     * This function defines from which ResourcePool objects the entity's seized units are sent.
     * </p>
     *
     * @param self The agent object (entity), and is needed as a parameter in order to compute specific values depending on agent.
     * @return <p>
     * An array of resource pools, each of these gives one unit of its resource. The array size determines the number of requested units.
     * </p>
     * <p>
     * A <b>null</b> item is served by the block itself, and no unit is sent for it.
     * </p>
     */
    public ResourcePool[] resources(T self) {
        // The default null requests no units, and so does an empty array: seizeResources then
        // stops the delay at once, so the entity goes straight to the out port. Listing a pool
        // twice asks for two distinct units from it, because each of the entity's units fills at
        // most one slot.
        return null;
    }

    /*
     * Defines where the resource units are sent.
     */
    public enum DestinationType {
        /*
         * static location defined by network node. This is default.
         */
        DEST_NODE(MoveTo.DEST_NODE, false),
        /*
         * static location defined by attractor
         */
        DEST_ATTRACTOR(MoveTo.DEST_ATTRACTOR, true),
        /*
         * dynamic location by entity
         */
        DEST_ENTITY(MoveTo.DEST_AGENT, true),
        /*
         * dynamic location by resource, i.e. the location of a unit seized by the entity from the pool given by destinationResource()
         */
        DEST_RESOURCE(MoveTo.DEST_AGENT, false),
        /*
         * static location by resource, i.e. the home location of each sent resource unit
         */
        DEST_RESOURCE_HOME(MoveTo.DEST_NODE_XYZ, false), ;

        /**
         * The MoveTo destination mode that the embedded move block receives, both at creation in
         * initMoveDefaults and on each change through applyDestinationType. DEST_ENTITY and
         * DEST_RESOURCE share DEST_AGENT, so the destination callbacks tell them apart by reading
         * destinationType itself.
         */
        private final MoveTo.DestinationType moveToType;
        private final boolean attractorOrEntity;

        DestinationType(MoveTo.DestinationType moveToType, boolean attractorOrEntity) {
            this.moveToType = moveToType;
            this.attractorOrEntity = attractorOrEntity;
        }
    }

    /*
     * Resource units are sent to a network node. This is the default value.
     */
    public static final DestinationType DEST_NODE = DestinationType.DEST_NODE;
    /*
     * Resource units are sent to the entity.
     */
    public static final DestinationType DEST_ENTITY = DestinationType.DEST_ENTITY;
    /*
     * Resource units are sent to another unit seized by the entity.
     */
    public static final DestinationType DEST_RESOURCE = DestinationType.DEST_RESOURCE;
    /*
     * Resource units are sent to their home locations.
     */
    public static final DestinationType DEST_RESOURCE_HOME = DestinationType.DEST_RESOURCE_HOME;
    /*
     * Resource units are sent to an attractor.
     */
    public static final DestinationType DEST_ATTRACTOR = DestinationType.DEST_ATTRACTOR;
    /**
     * Defines where the resource units are sent.
     * <p>
     * Default value = <b>ResourceSendTo.DEST_NODE</b>
     */
    public DestinationType destinationType;

    /**
     * The default used by setParametersToDefaultValues: DEST_NODE.
     */
    @MireMexInternalCodegenAPI
    public DestinationType _destinationType_DefaultValue_xjal() {
        return DEST_NODE;
    }

    /**
     * <p>
     * Sets <b>destinationType</b> parameter.
     * </p>
     * <p>
     * <p>Default value = ResourceSendTo.DEST_NODE</p>
     *
     * @see #destinationType
     */
    public void set_destinationType(DestinationType destinationType) {
        // Setting the same value returns early, so the move block is not reconfigured and onChange
        // does not fire.
        if (destinationType == this.destinationType) {
            return;
        }
        // The new value is stored before applyDestinationType runs, because that method reads the
        // field, not its argument.
        DestinationType oldType = this.destinationType;
        this.destinationType = destinationType;
        applyDestinationType(oldType);
        // onChange fires only after the move block already has its new mode.
        onChange();
    }

    /**
     * Applies the current destination type to the move block again, without changing
     * destinationType itself.
     */
    protected void refreshMoveDestination() {
        applyDestinationType(this.destinationType);
    }

    /*
     * Applies the current destination type to the embedded MoveTo block.
     */
    @MireMexInternalCodegenAPI
    protected void applyDestinationType(DestinationType oldType) {
        // Only MoveTo's mode and offset flag change here. The destination callbacks need no update
        // because they read destinationType on every call.
        move.set_destinationType(destinationType.moveToType);
        // Offsets are switched on only for the two types whose mode is DEST_AGENT, DEST_ENTITY and
        // DEST_RESOURCE. The x offset itself comes from offsetXFor, which returns 0.
        move.set_useOffsets(destinationType.moveToType == MoveTo.DEST_AGENT);
    }

    /**
     * <p>
     * Function defining the destination node to which the resource units are sent.
     * <p>
     * Applicable for destination type DEST_NODE.
     * </p>
     *
     * @param self      The agent, needed to evaluate parameters specific to agent.
     * @param resources The resource unit being sent
     */
    public INode destinationNode(T self, Agent resources) {
        // Receives the entity and the unit being moved. It is asked only when destinationType is
        // DEST_NODE, through destinationNodeFor. The default null gives no node.
        return null;
    }

    /**
     * <p>
     * Function defining the destination attractor to which the resource units are sent.
     * </p>
     * <p>
     * Applicable for destination type DEST_ATTRACTOR.
     * </p>
     *
     * @param self      The agent, needed to evaluate parameters specific to agent.
     * @param resources The resource unit being sent
     */
    public Attractor destinationAttractor(T self, Agent resources) {
        // Asked for every attractor query from the move block through destinationAttractorFor. The
        // entity is resolved from the unit by Utils.getResourceEntity.
        return null;
    }

    /**
     * <p>
     * Function defining the destination resource pool. That is,
     * the units will be sent to the location of a unit seized by the entity from the resource pool specified by the function.
     * </p>
     * <p>
     * Applicable for destination type DEST_RESOURCE.
     * </p>
     *
     * @param self      The agent, needed to evaluate parameters specific to agent.
     * @param resources The resource unit being sent
     */
    public ResourcePool destinationResource(T self, Agent resources) {
        // Called by findResourceUnit with the entity the moving unit is serving. The pool it
        // returns decides which of that entity's units becomes the target.
        return null;
    }

    /*
     * Called on entering, before the resource units are sent.
     */
    public void onEnter(T self) {
    }

    /*
     * Called on exiting after block is completed.
     */
    public void onExit(T self) {
    }

    /**
     * Resets the inherited parameters first, then sets destinationType to DEST_NODE. Unlike
     * set_destinationType, this does not reconfigure the move block.
     */
    @Override
    public void setParametersToDefaultValues() {
        // Initialize parameter values.
        super.setParametersToDefaultValues();
        destinationType = _destinationType_DefaultValue_xjal();
    }

    @Override
    public boolean setParameter(String name, Object value, boolean forceSet) {
        // Only destinationType is handled here and reported with true. Any other name goes to the
        // superclass.
        switch (name) {
            case "destinationType":
                // With forceSet, the setter reconfigures the move block and fires onChange.
                // Without it, only the field changes, and the move block keeps its old mode until
                // applyDestinationType or initMoveDefaults runs.
                if (forceSet) {
                    this.set_destinationType((DestinationType) value);
                } else {
                    // A value that is not a DestinationType makes the cast throw
                    // ClassCastException. null passes the cast.
                    destinationType = (DestinationType) value;
                }
                return true;
        }
        return super.setParameter(name, value, forceSet);
    }

    @Override
    public <T> T getParameter(String name) {
        switch (name) {
            case "destinationType":
                // The cast to the caller's type parameter is unchecked, so a type mismatch shows
                // up only where the result is used.
                return (T) destinationType;
        }
        return super.getParameter(name);
    }

    /**
     * Cached once for the whole class and shared by every instance. It is built lazily on the
     * first getParameterNames call.
     */
    @MireMexInternalCodegenAPI
    private static String[] parameterNames;

    @Override
    public String[] getParameterNames() {
        // Built only on the first call, as the superclass names in their order followed by
        // destinationType. Later calls return the same array object.
        if (parameterNames == null) {
            List<String> list = new ArrayList(Arrays.asList(super.getParameterNames()));
            list.add("destinationType");
            parameterNames = list.toArray(new String[list.size()]);
        }
        return parameterNames;
    }

    /*
     * Contains element descriptors for all model elements in this block
     */
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ResourceSendTo.class);

    /**
     * Returns the class-wide descriptor map built when the class loads, so all instances share one
     * map.
     */
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    /**
     * Returns the name of the given embedded block.
     */
    @Override
    public String getNameOf(Agent a) {
        // Identity comparisons against the four embedded blocks return their field names. Any
        // other agent is named by the superclass.
        if (a == wait) {
            return "wait";
        }
        if (a == enter) {
            return "enter";
        }
        if (a == exit) {
            return "exit";
        }
        if (a == move) {
            return "move";
        }
        return super.getNameOf(a);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(Agent a) {
        return super.getAnimationSettingsOf(a);
    }

    @Override
    public String getNameOf(AgentList<?> list) {
        return super.getNameOf(list);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
        return super.getAnimationSettingsOf(list);
    }

// ---- sub blocks instantiation methods ---- //

    protected Delay<T> createWaitDelay() {
        // An anonymous Delay owned by this block that forwards entry and exit to this block's
        // handlers and always answers false to database logging.
        return new Delay<T>(getEngine(), this, null) {
            @Override
            public void onEnter(T self, double amount) {
                // Entering the delay starts the send: onDelayEnter runs the user's onEnter and
                // then seizeResources.
                onDelayEnter(this, self, amount);
            }

            @Override
            public void onExit(T self) {
                // Runs when stopDelay releases the entity, which happens once its last unit passes
                // exit, or at once when no unit was sent.
                onDelayExit(this, self);
            }

            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }
        };
    }

    // Sets the parameters of the embedded Delay block.
    @MireMexInternalCodegenAPI
    private void initWaitDefaults(Delay<T> block, TableInput input) {
        // MANUAL keeps each entity in the delay until stopDelay is called for it. That is how the
        // entity is held while its units travel.
        block.type = Delay.MANUAL;
        block.capacity = block._capacity_DefaultValue_xjal();
        block.maximumCapacity = true;
        block.entityLocation = block._entityLocation_DefaultValue_xjal();
        block.pushProtocol = true;
        block.restoreEntityLocationOnExit = block._restoreEntityLocationOnExit_DefaultValue_xjal();
        block.forceStatisticsCollection = block._forceStatisticsCollection_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void setWaitSpeed(Delay<T> block, TableInput input) {
        // Sets the embedded block's own speed to 10 in MPS units. enter, exit and move get the
        // same value in their speed methods.
        block.setSpeed(10, MPS);
    }

    protected Enter<Agent> createEnter() {
        // An anonymous Enter that reports itself as the flowchart representative for any agent.
        // Units handed to take() start here and flow on to move.
        return new Enter<Agent>(getEngine(), this, null) {
            @MireMexInternalAPI
            public FlowchartBlock getFlowchartBlockRepresentative() {
                return this;
            }

            @MireMexInternalAPI
            public FlowchartBlock getFlowchartBlockRepresentative(Agent agent) {
                return this;
            }
        };
    }

    // Sets the parameters of the embedded Enter block.
    @MireMexInternalCodegenAPI
    private void initEnterDefaults(Enter<Agent> block, TableInput input) {
        block.locationType = block._locationType_DefaultValue_xjal();
        block.locationXYZInNetwork = block._locationXYZInNetwork_DefaultValue_xjal();
        block.addToCustomPopulation = block._addToCustomPopulation_DefaultValue_xjal();
        block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void setEnterSpeed(Enter<Agent> block, TableInput input) {
        block.setSpeed(10, MPS);
    }

    protected Exit<Agent> createExit() {
        // An Exit whose onExit hands each leaving unit to releaseAgent. This is the only path that
        // lowers the counters.
        return new Exit<Agent>(getEngine(), this, null) {
            @MireMexInternalAPI
            public FlowchartBlock getFlowchartBlockRepresentative() {
                return this;
            }

            @MireMexInternalAPI
            public FlowchartBlock getFlowchartBlockRepresentative(Agent agent) {
                return this;
            }

            @Override
            public void onExit(Agent entity) {
                // The argument is a resource unit, not the entity. releaseAgent resolves the
                // entity from it.
                onExitBlock(this, entity);
            }
        };
    }

    /**
     * Nothing is set here, so Exit keeps its defaults.
     */
    @MireMexInternalCodegenAPI
    private void initExitDefaults(Exit<Agent> block, TableInput input) {

    }

    @MireMexInternalCodegenAPI
    private void setExitSpeed(Exit<Agent> block, TableInput input) {
        block.setSpeed(10, MPS);
    }

    protected MoveTo<Agent> createMoveTo() {
        // An anonymous MoveTo whose destination queries are answered per unit by the private
        // helpers below. Each query therefore sees the current destinationType.
        return new MoveTo<Agent>(getEngine(), this, null) {
            @MireMexInternalAPI
            public FlowchartBlock getFlowchartBlockRepresentative() {
                return this;
            }

            @MireMexInternalAPI
            public FlowchartBlock getFlowchartBlockRepresentative(Agent agent) {
                return this;
            }

            @Override
            public INode destinationNode(Agent entity) {
                return destinationNodeFor(this, entity);
            }

            @Override
            public Attractor destinationAttractor(Agent entity) {
                return destinationAttractorFor(this, entity);
            }

            @Override
            public Agent destinationAgent(Agent entity) {
                return destinationAgentFor(this, entity);
            }

            @Override
            public double destinationX(Agent entity) {
                return destinationXFor(this, entity);
            }

            @Override
            public double destinationY(Agent entity) {
                return destinationYFor(this, entity);
            }

            @Override
            public double destinationZ(Agent entity) {
                return destinationZFor(this, entity);
            }

            @Override
            public double offsetX(Agent entity) {
                return offsetXFor(this, entity);
            }

            @Override
            public double destinationRotation(Agent entity) {
                return destinationRotationFor(this, entity);
            }

            @Override
            public double destinationVerticalRotation(Agent entity) {
                return destinationVerticalRotationFor(this, entity);
            }

        };
    }

    // Sets the parameters of the embedded MoveTo block.
    @MireMexInternalCodegenAPI
    private void initMoveDefaults(MoveTo<Agent> block, TableInput input) {
        // destinationType and useOffsets follow the same rule as applyDestinationType. Both read
        // this block's field, so destinationType must be final before doCreate calls this method.
        block.mode = block._mode_DefaultValue_xjal();
        block.destinationType = destinationType.moveToType;
        block.destinationInNetwork = block._destinationInNetwork_DefaultValue_xjal();
        block.useOffsets = destinationType.moveToType == MoveTo.DEST_AGENT;
        block.straightMovement = block._straightMovement_DefaultValue_xjal();
        // The rotation at the destination comes from destinationRotationFor, which returns each
        // unit's home rotation.
        block.destinationUseRotation = true;
        block.restoreSpeedOnArrival = block._restoreSpeedOnArrival_DefaultValue_xjal();
    }


    @MireMexInternalCodegenAPI
    private void setMoveSpeed(MoveTo<Agent> block, TableInput input) {
        block.setSpeed(10, MPS);
    }

    private void onDelayEnter(Delay<T> wait, T entity, double amount) {
        // The user's onEnter runs before seizeResources detaches and sends any unit.
        onEnter(entity);
        seizeResources(entity);
    }

    private void onDelayExit(Delay<T> wait, T entity) {
        onExit(entity);
    }

    private void onExitBlock(Exit<Agent> exit, Agent entity) {
        releaseAgent(entity);
    }

    /**
     * For DEST_NODE, the user function is asked with the unit's entity and the unit. Every other
     * type answers with the unit's own home location, read from its resource-unit extension.
     */
    private INode destinationNodeFor(MoveTo<Agent> move, Agent entity) {
        if (destinationType == DEST_NODE) {
            return destinationNode(Utils.getResourceEntity(entity), entity);
        } else {
            final AbstractResourceUnitExtension ext = entity.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
            return ext.getHomeLocation();
        }
    }

    /**
     * Always asks the user attractor function, whatever destinationType is, with the unit's entity
     * and the unit.
     */
    private Attractor destinationAttractorFor(MoveTo<Agent> move, Agent entity) {
        T agent = Utils.getResourceEntity(entity);
        return destinationAttractor(agent, entity);
    }

    /**
     * DEST_ENTITY sends the unit to the entity it belongs to. Any other type, such as
     * DEST_RESOURCE, resolves a target unit through findResourceUnit, which may return null.
     */
    private Agent destinationAgentFor(MoveTo<Agent> move, Agent entity) {
        if (destinationType == DEST_ENTITY) {
            return Utils.getResourceEntity(entity);
        } else {
            return findResourceUnit(entity);
        }
    }

    /**
     * The unit's home coordinates come from its extension. These serve DEST_RESOURCE_HOME, whose
     * MoveTo mode is DEST_NODE_XYZ. The Y and Z helpers below work the same way.
     */
    private double destinationXFor(MoveTo<Agent> move, Agent entity) {
        final AbstractResourceUnitExtension ext = entity.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
        return ext.getHomeX();
    }

    private double destinationYFor(MoveTo<Agent> move, Agent entity) {
        final AbstractResourceUnitExtension ext = entity.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
        return ext.getHomeY();
    }

    private double destinationZFor(MoveTo<Agent> move, Agent entity) {
        final AbstractResourceUnitExtension ext = entity.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
        return ext.getHomeZ();
    }

    /**
     * No x offset is applied, even when useOffsets is on for agent destinations.
     */
    private double offsetXFor(MoveTo<Agent> move, Agent entity) {
        return 0;
    }

    /**
     * The unit faces its home rotation on arrival. The vertical rotation below stays at 0.
     */
    private double destinationRotationFor(MoveTo<Agent> move, Agent entity) {
        final AbstractResourceUnitExtension ext = entity.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
        return ext.getHomeRotation();
    }

    private double destinationVerticalRotationFor(MoveTo<Agent> move, Agent entity) {
        return 0;
    }

    @Override
    public String toString() {
        // Builds a four-line description: the full name with the block type, then localized labels
        // for the destination type, the in port and the out port.
        String s = getFullName() + ": ResourceSendTo\n";
        s += Messages.get(Messages.DESTINATION_TYPE_LABEL) + destinationTypeName() + "\n";
        s += Messages.get(Messages.IN_LABEL) + in + "\n";
        s += Messages.get(Messages.OUT_LABEL) + out;
        return s;
    }

    String destinationTypeName() {
        // A null destinationType makes this switch throw NullPointerException. A value matched by
        // no case reaches the error thrown after the switch.
        switch (destinationType) {
            case DEST_NODE:
                return Messages.get(Messages.DEST_NODE_NAME);
            case DEST_ATTRACTOR:
                return Messages.get(Messages.DEST_ATTRACTOR_NAME);
            case DEST_ENTITY:
                return Messages.get(Messages.DEST_ENTITY_NAME);
            case DEST_RESOURCE:
                return Messages.get(Messages.DEST_RESOURCE_NAME);
            case DEST_RESOURCE_HOME:
                return Messages.get(Messages.DEST_RESOURCE_HOME_NAME);
            default:
                break;
        }
        throw error(Messages.get(Messages.UNEXPECTED_PARAMETER_VALUE, "destinationType", destinationType));
    }

    /**
     * Returns the number of entities currently in the block.
     */
    public int size() {
        // Counts the entities held in the wait delay, meaning those whose units are being sent or
        // are still travelling.
        return wait.size();
    }

    // --------------- Core methods -----------------

    /**
     * Finds the entity's seized units for the requested pools and sends them to the destination.
     *
     * @param entity
     */
    void seizeResources(T entity) {
        // Every entity must carry the entity extension and sit in a network. An entity outside any
        // network is reported as an error before any pool is read.
        ExtEntityImpl ps = entity.ext(Utils.ENTITY_CLASS);
        if (ps.getNetwork() == null) {
            error(Messages.get(Messages.NOT_IN_NETWORK));
        }
        // resources() is evaluated once per entry, and the length of the array it returns fixes
        // how many slots must be filled.
        final ResourcePool[] resources = resources(entity);

        // Nothing is requested, so the entity is released at once and no counter is created.
        if (resources == null || resources.length == 0) {
            // no units requested
            wait.stopDelay(entity);
            return;
        }

        // One slot per requested pool. A slot holds the chosen unit, this block as a marker for a
        // null pool, or null while it is unfilled.
        Agent arr[] = new Agent[resources.length];

        // Requests without a pool are served by the block itself
        int processed_ct = 0;
        // The first pass fills null-pool slots with this block and counts them as done. A pool of
        // static type is rejected with an error.
        for (int i = 0; i < resources.length; i++) {
            if (resources[i] == null) {
                arr[i] = this;
                processed_ct += 1;
            } else if (resources[i].type == ResourceType.RESOURCE_STATIC) {
                error(Messages.get(Messages.STATIC_RESOURCE_NOT_ALLOWED));
            }
        }

        // Pick the entity's seized units from the requested pools
        for (Agent os : ps.resourceUnits) {
            AbstractResourceUnitExtension ext = os.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);

// A labelled loop over the slots. break search leaves only this inner loop, so each unit is placed
// at most once.
search:
            for (int i = 0; i < resources.length; i++) {

                // Example: pools [A, null, A] and units u1 of A, u2 of B, u3 of A. The first pass
                // fills slot 1, giving a count of 1. u1 fills slot 0 (count 2). u2 matches
                // nothing. u3 passes over the filled slot 0 and takes slot 2 (count 3).
                if (arr[i] == null && ext.resourcePool() == resources[i]) {

                    arr[i] = os;
                    // A unit still attached to an agent is detached before it is sent.
                    if (ext.getAttachedAgent() != null)
                        ext.setAttached(null);
                    processed_ct += 1;
                    break search;
                }
            }

            // Scanning stops once every slot is filled. Any remaining units stay with the entity
            // and are not sent.
            if (processed_ct == resources.length)
                break;
        }

        // Not all requested units were found
        if (processed_ct < resources.length) {
            // Fewer matching units than requested is reported as a model error. For example, pools
            // [A, A] while the entity holds only one unit of A.
            errorInModel(Messages.get(Messages.UNITS_NOT_FOUND));
        }

        enterAgents(arr, entity);
    }

    @Override
    @MireMexInternalAPI
    public InPort getInPort(Port<?, ?> port) {
        // A request for this block's out port is redirected to the wait delay's out port, onto
        // which out is mapped in doCreate. The wait delay then answers every port query.
        if (port == out) {
            port = wait.out;
        }
        return wait.getInPort(port);
    }

    private Agent findResourceUnit(Agent entity) {
        // The unit's current task tells which entity it is serving. Only an entity-service subtask
        // gives a target; anything else gives null.
        AbstractResourceUnitExtension ext = entity.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
        ResourceUnitTask slice = ext.currentTask();
        if (slice instanceof ResourceUnitEntityServiceSubtask) {
            Agent agent = ((ResourceUnitEntityServiceSubtask) slice).getEntity();
            // The user picks the pool from the served entity. That entity's extension then looks
            // up its unit in the pool, with the moving unit passed along.
            ResourcePool pool = destinationResource((T) agent, entity);
            return agent.ext(Utils.ENTITY_CLASS).findOtherUnitInPool(pool, entity);
        }

        return null;
    }

    // Offset along x that keeps the unit clear of the entity and its other units at the destination.
    private double computeQueueOffset(Agent caller) {
        T entity = Utils.getResourceEntity(caller);
        double offset = 0;

        Agent resource = destinationType == DEST_ENTITY ? entity : findResourceUnit(caller);
        Position resource_pos = resource.getPosition();

        double offsetForAttachedUnits = getLibrarySettings().offsetForAttachedUnits;

        ExtEntityImpl ps = entity.ext(Utils.ENTITY_CLASS);
        Collection collection = ps.resourceUnits;

        final double EPS_SQ = sqr(offsetForAttachedUnits / 2);
        Position buffer = null;

        inner:
        for (; ; ) {
            offset -= offsetForAttachedUnits;
            resource_pos.x -= offsetForAttachedUnits;
            if (resource_pos.distanceSq2D(entity.getPosition(buffer)) < EPS_SQ) {
                continue;
            }

            if (collection == null) {
                break inner;
            }

            for (Object o : collection) {
                Agent other = (Agent) o;
                if (resource_pos.distanceSq2D(other.getPosition(buffer)) < EPS_SQ) {
                    continue inner;
                }
            }

            break inner;
        }

        return offset;
    }

    /**
     * Called once for each unit that leaves the exit block. Example: two units sent gives a count
     * of 2. The first arrival leaves 1; the second leaves 0, which removes the counter and stops
     * the entity's delay so the entity leaves through out.
     */
    void releaseAgent(Agent caller) {
        T entity = Utils.getResourceEntity(caller);

        IdCounter count = counters.get(entity);
        if (count == null) {
            // A unit arriving for an entity that has no counter is reported as an error.
            error(Messages.get(Messages.ENTITY_NOT_FOUND));
        }

        count.value--;

        if (count.value <= 0) {

            counters.remove(entity);
            wait.stopDelay(entity);

        }
    }

    // Sends the units and records how many of them are on the way
    private void enterAgents(Agent[] arr, T agent) {
        // Counts only real units. Slots holding this block, which stand for null pools, are
        // skipped and not sent.
        int enter_ct = 0;

        for (Agent os : arr) {
            if (os != this) {
                enter_ct++;
                // Each unit goes into the embedded enter block and from there through move to
                // exit.
                enter.take(os);
            }
        }

        // Every slot stood for a null pool, so nothing travels and the entity is released at once,
        // just as for an empty request.
        if (enter_ct == 0) {
            wait.stopDelay(agent);
            return;
        }

        addCounter(agent, enter_ct);
    }

    /**
     * Adds to an existing counter instead of replacing it, so counts for the same entity
     * accumulate. A new entity starts at zero plus value.
     */
    private void addCounter(T entity, int value) {
        IdCounter rc = counters.get(entity);
        if (rc == null) {
            rc = new IdCounter(0);
            counters.put(entity, rc);
        }
        rc.value += value;
    }

    /**
     * Returns false, and changes nothing, when the entity has no outstanding count. Otherwise its
     * counter is dropped and each of its units currently inside the move block is pulled out of
     * it.
     */
    boolean detachAgent(Agent agent) {
        if (counters.remove(agent) == null) { // No such agent
            return false;
        }

        ExtEntityImpl ps = agent.ext(Utils.ENTITY_CLASS);
        for (Agent os : ps.resourceUnits) {
            if (os.currentBlock() == move) {
                move.remove(os);
            }
        }

        return true;
    }

    @Override
    public T remove(Agent entity) {
        // Removing delegates to the two-argument form with no activity.
        return remove(entity, null);
    }

    @Override
    public T suspend(Agent entity) {
        // Suspend and resume act only on the entity inside the wait delay. Its travelling units
        // are left as they are.
        return wait.suspend(entity);
    }

    @Override
    public T resume(Agent entity) {
        return wait.resume(entity);
    }

    @Override
    @MireMexInternalAPI
    public FlowchartActivityType defaultAgentActivityType() {
        // Entities inside this block are reported as waiting.
        return FlowchartActivityType.WAIT;
    }

    @MireMexInternalAPI
    public T remove(Agent entity, FlowchartBlock activity) {
        // The entity is removed from wait only if detachAgent found a count for it. Otherwise null
        // is returned and the entity is not removed.
        return detachAgent(entity) ? wait.remove(entity, activity) : null;
    }

    /**
     * The outstanding unit count per entity, kept in insertion order. An entry exists only from
     * addCounter until the count drops to zero or detachAgent removes it.
     */
    private LinkedHashMap<Agent, IdCounter> counters = new LinkedHashMap<>();

// ----------------------------------------

    /**
     * Contains public internal Delay block.
     */
    @MireMexInternalAPI
    public Delay<T> wait;

    /**
     * Contains public internal Enter block.
     */
    @MireMexInternalAPI
    public Enter<Agent> enter;

    /**
     * Contains public internal Exit block.
     */
    @MireMexInternalAPI
    public Exit<Agent> exit;

    /**
     * Contains public internal MoveTo block.
     */
    @MireMexInternalAPI
    public MoveTo<Agent> move;

// ---- Presentation logic ---- //

    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        // No public presentation is defined for this block.
        return false;
    }

    @MireMexInternalCodegenAPI
    @Override
    public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
        return super.isEmbeddedAgentPresentationVisible(agent);
    }

    /**
     * Five outline points for the header polyline: a 38 by 28 shape whose corner at (38, 0) is cut
     * from (29, 0) to (38, 9).
     */
    @MireMexInternalCodegenAPI
    protected final static double[] iconPointsX() {
        return new double[]{0.0, 0.0, 38.0, 38.0, 29.0};
    }

    @MireMexInternalCodegenAPI
    protected final static double[] iconPointsY() {
        return new double[]{0.0, 28.0, 28.0, 9.0, 0.0};
    }

    @MireMexInternalCodegenAPI
    protected final static double[] iconPointsZ() {
        return new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
    }

    /**
     * Three points forming a 10 by 10 right triangle for the toggle arrow.
     */
    @MireMexInternalCodegenAPI
    protected final static double[] arrowPointsX() {
        return new double[]{0.0, 10.0, 10.0};
    }

    @MireMexInternalCodegenAPI
    protected final static double[] arrowPointsY() {
        return new double[]{0.0, 10.0, 0.0};
    }

    @MireMexInternalCodegenAPI
    protected final static double[] arrowPointsZ() {
        return new double[]{0.0, 0.0, 0.0};
    }

    /**
     * Three points forming a > shape, 4 wide and 8 tall, for the person polyline in the icon.
     */
    @MireMexInternalCodegenAPI
    protected final static double[] personPointsX() {
        return new double[]{0.0, 4.0, 0.0};
    }

    @MireMexInternalCodegenAPI
    protected final static double[] personPointsY() {
        return new double[]{0.0, 4.0, 8.0};
    }

    @MireMexInternalCodegenAPI
    protected final static double[] personPointsZ() {
        return new double[]{0.0, 0.0, 0.0};
    }

    /**
     * Twelve points for the icon's arc curve. The matching Z arrays hold only zeros, so every icon
     * shape lies flat.
     */
    @MireMexInternalCodegenAPI
    protected final static double[] arcPointsX() {
        return new double[]{0.0, 0.0, -2.375, -2.25, -2.125, -0.75, 3.375, 7.5, 6.5, 6.5, 5.5, 7.0 / 3.0};
    }

    @MireMexInternalCodegenAPI
    protected final static double[] arcPointsY() {
        return new double[]{0.0, 0.0, 0.625, 2.0, 3.375, 6.0, 4.125, 2.25, 9.25, 9.25, 7.916666666666668, 1.0 / 3.0};
    }

    @MireMexInternalCodegenAPI
    protected final static double[] arcPointsZ() {
        return new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
    }

    @MireMexInternalCodegenAPI
    @Override
    public String getNameOf(Port<?, ?> port) {
        // Port names follow the field names. Other ports are named by the superclass.
        if (port == in) {
            return "in";
        }
        if (port == out) {
            return "out";
        }
        return super.getNameOf(port);
    }

    /**
     * A plain 10-point SansSerif font, shared by all three counter texts.
     */
    @MireMexInternalCodegenAPI
    protected static final Font labelFont = new Font("SansSerif", Font.PLAIN, 10);

    /**
     * Both count fonts reuse labelFont.
     */
    @MireMexInternalCodegenAPI
    protected static final Font inCountFont = labelFont;
    @MireMexInternalCodegenAPI
    protected static final Font outCountFont = labelFont;

    /**
     * Both fill colors use the same color value.
     */
    protected final static Color resourceFillColor = new Color(-8740391, true);
    protected final static Color queueFillColor = new Color(-8740391, true);

    /**
     * The block's boundary ports. doCreate maps in to wait.in and out to wait.out, so entities
     * enter and leave through the delay.
     */
    public FlowchartMappedPort in = new FlowchartMappedPort(this);

    public FlowchartMappedPort out = new FlowchartMappedPort(this);

    protected ShapePolyLine headerLine;
    protected ShapeText inCountText;
    protected ShapeText outCountText;
    protected ShapeText sizeText;
    protected ShapeGroup countersGroup;
    protected ShapeRectangle bodyRect;
    protected ShapePolyLine toggleArrow;
    protected ShapeLine connectorLine;
    protected ShapeRectangle queueRect;
    protected ShapeLine topLine;
    protected ShapePolyLine personLine;
    protected ShapeOval headCircle;
    protected ShapeCurve arcCurve;
    protected ShapeRectangle personRect;
    protected ShapeGroup iconGroup;
    protected Level defaultLevel;
    private Level[] levels;
    protected ShapeTopLevelPresentationGroup presentationGroup;
    protected ShapeModelElementsGroup modelElementsGroup;

    /**
     * Shape index constants. The click handlers pass INDEX_0 as the second argument of
     * onShapeClick.
     */
    @MireMexInternalCodegenAPI
    protected static final int INDEX_0 = 0;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_1 = 1;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_2 = 2;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_3 = 3;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_4 = 4;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_5 = 5;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_6 = 6;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_7 = 7;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_8 = 8;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_9 = 9;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_10 = 10;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_11 = 11;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_12 = 12;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_13 = 13;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_14 = 14;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_15 = 15;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_16 = 16;

    @MireMexInternalCodegenAPI
    private void addLevelElements() {
        // Adds no elements to the default level.
        defaultLevel.addAll(new LevelElement[0]);
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean onShapeClick(int index, int p1, double p2, double p3) {
        boolean isHandled = false;
        // Index 5 comes from the counters group and hides it. Index 7 comes from the toggle arrow
        // and flips visibility. Index 1 comes from the header line and is consumed without action.
        // Only index 1 and the indices passed to the superclass can return true.
        switch (index) {
            case 5:
                setCountersVisible(false);
                break;
            case 1:
                isHandled = true;
                break;
            case 7:
                if (!isCountersVisible()) {
                    setCountersVisible(true);
                } else {
                    setCountersVisible(false);
                }
                break;

            default:
                isHandled = super.onShapeClick(index, p1, p2, p3);
                break;
        }
        return isHandled;
    }

    @MireMexInternalCodegenAPI
    private void updateInCountText(ShapeText shape) {
        // The input count sits left of the body and is refreshed on each animation update.
        shape.setX(-1.0);
        shape.setY(0.0);
        shape.setText(in.count());
    }

    @MireMexInternalCodegenAPI
    private void updateOutCountText(ShapeText shape) {
        // The output count sits to the right of the body.
        shape.setX(41.0);
        shape.setY(0.0);
        shape.setText(out.count());
    }

    @MireMexInternalCodegenAPI
    private void updateSizeText(ShapeText shape) {
        // Shows size(), the number of entities held in the wait delay, above the body.
        shape.setX(20.0);
        shape.setY(-27.0);
        shape.setText(size());
    }

    @MireMexInternalCodegenAPI
    private void updateCountersVisibility(ShapeGroup shape) {
        shape.setVisible(isCountersVisible());
    }

    @MireMexInternalCodegenAPI
    private void updateQueueFill(ShapeRectangle shape) {
        // The fill depends on whether in.count() is above zero.
        shape.setFillColor(ShapeColors.activityColor(in.count() > 0L));
    }

    @MireMexInternalCodegenAPI
    private void updateArrowFill(ShapePolyLine shape) {
        shape.setFillColor(ShapeColors.ARROW_COLOR);
    }

    @MireMexInternalCodegenAPI
    private void updateConnectorColor(ShapeLine shape) {
        shape.setColor(UtilitiesColor.white);
    }

    @MireMexInternalCodegenAPI
    private void updateBodyRect(ShapeRectangle shape) {
        // The width comes from ShapeColors.barWidth, given whether any entity is held and a full
        // width of 40.
        shape.setWidth(ShapeColors.barWidth(this, size() > 0, 40.0));
        shape.setFillColor(ShapeColors.BAR_COLOR);
    }

    public Level[] getLevels() {
        return levels;
    }

    @MireMexInternalCodegenAPI
    private void createShapes() {
        // A click on the header line reaches onShapeClick with index 1.
        headerLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 51.0, 36.0, 0.0, null, null, 5, iconPointsX(), iconPointsY(), iconPointsZ(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
            @MireMexInternalCodegenAPI
            public boolean onClick(double p1, double p2) {
                return ResourceSendTo.this.onShapeClick(1, INDEX_0, p1, p2);
            }
        };

        // Each count text recomputes its position and value before the superclass refreshes it.
        inCountText = new ShapeText(SHAPE_DRAW_2D, true, 8.0, 1.0, 0.0, 0.0, UtilitiesColor.blue,
                "0", labelFont, ALIGNMENT_RIGHT) {
            public void updateDynamicProperties() {
                updateInCountText(this);
                super.updateDynamicProperties();
            }

        };


        outCountText = new ShapeText(SHAPE_DRAW_2D, true, 32.0, 1.0, 0.0, 0.0, UtilitiesColor.blue,
                "0", inCountFont, ALIGNMENT_LEFT) {
            public void updateDynamicProperties() {
                updateOutCountText(this);
                super.updateDynamicProperties();
            }

        };


        sizeText = new ShapeText(SHAPE_DRAW_2D, true, 25.0, -15.0, 0.0, 0.0, UtilitiesColor.blue,
                "0", outCountFont, ALIGNMENT_CENTER) {
            public void updateDynamicProperties() {
                updateSizeText(this);
                super.updateDynamicProperties();
            }

        };

        // rectangle
        bodyRect = new ShapeRectangle(SHAPE_DRAW_2D, true, 50.0, 35.0, 0.0, 0.0, null, resourceFillColor, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
            // This rectangle's fill follows updateQueueFill.
            public void updateDynamicProperties() {
                updateQueueFill(this);
                super.updateDynamicProperties();
            }

        };
        // polyLine
        toggleArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 80.0, 35.0, 0.0, null, null, 3, arrowPointsX(), arrowPointsY(), arrowPointsZ(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
            public void updateDynamicProperties() {
                updateArrowFill(this);
                super.updateDynamicProperties();
            }

            @MireMexInternalCodegenAPI
            public boolean onClick(double p1, double p2) {
                // A click on the arrow reaches onShapeClick with index 7, which toggles the
                // counters.
                return ResourceSendTo.this.onShapeClick(7, INDEX_0, p1, p2);
            }
        };
        // line
        connectorLine = new ShapeLine(SHAPE_DRAW_2D, true, 80.0, 35.0, 0.0, null, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID) {
            public void updateDynamicProperties() {
                updateConnectorColor(this);
                super.updateDynamicProperties();
            }

        };
        // rectangle
        queueRect = new ShapeRectangle(SHAPE_DRAW_2D, true, 50.0, 35.0, 0.0, 0.0, null, queueFillColor, 10.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
            // This rectangle's width and fill follow updateBodyRect.
            public void updateDynamicProperties() {
                updateBodyRect(this);
                super.updateDynamicProperties();
            }

        };

        // icon shapes
        topLine = new ShapeLine(SHAPE_DRAW_2D, true, -1.0, 1.0, 0.0, UtilitiesColor.white, 8.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
        // The icon shapes are white and static, with no dynamic updates.
        personLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 7.0, -3.0, 0.0, UtilitiesColor.white, null, 3, personPointsX(), personPointsY(), personPointsZ(), false, 10.0, 2.0, LINE_STYLE_SOLID);
        headCircle = new ShapeOval(SHAPE_DRAW_2D, true, -8.125, -7.75, 0.0, 0.0, null, UtilitiesColor.white, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID);
        arcCurve = new ShapeCurve(true, -11.0, -8.0, UtilitiesColor.white, null, 12, true, arcPointsX(), arcPointsY(), false, 2.0, LINE_STYLE_SOLID);
        personRect = new ShapeRectangle(SHAPE_DRAW_2D, true, -9.625, -3.25, 0.0, 0.0, null, UtilitiesColor.white, 3.0, 9.0, 10.0, 1.0, LINE_STYLE_SOLID);
    }

    @MireMexInternalCodegenAPI
    private void createShapeGroups() {
        // The counters group needs the three texts that createShapes has already made. A click on
        // it hides the counters.
        countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0, 0.0, new Object[]{
                inCountText,
                outCountText,
                sizeText
        }) {
            public void updateDynamicProperties() {
                updateCountersVisibility(this);
                super.updateDynamicProperties();
            }

            @MireMexInternalCodegenAPI
            public boolean onClick(double p1, double p2) {
                return ResourceSendTo.this.onShapeClick(5, INDEX_0, p1, p2);
            }
        };
        // Groups the five icon shapes so they are placed as one unit.
        iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 71.0, 57.0, 0.0, 0.0, new Object[]{
                topLine,
                personLine,
                headCircle,
                arcCurve,
                personRect
        });

    }

    @MireMexInternalCodegenAPI
    private void afterPresentationCreate() {
    }

    private void createLevel() {
        // A single level holds all the shapes. createShapes runs here so that the groups built
        // later in doCreate can reference them.
        defaultLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
        levels = new Level[]{defaultLevel};
        createShapes();
    }

    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentationGroup;
    }

    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return modelElementsGroup;
    }

    public ResourceSendTo() {
    }

    /**
     * The engine constructor creates the embedded blocks and shapes right away. Parameters and
     * wiring follow in doCreate.
     */
    public ResourceSendTo(Engine engine, Agent owner, AgentList<? extends ResourceSendTo> population) {
        super(engine, owner, population);
        createBaseStructure();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        onOwnerSetup();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        createBaseStructure();
    }

    @MireMexInternalCodegenAPI
    private void createBaseStructure() {
        // All four embedded blocks exist before createLevel and before doCreate configures them.
        wait = createWaitDelay();
        enter = createEnter();
        exit = createExit();
        move = createMoveTo();

        createLevel();

        onOwnerSetup();
    }

    @MireMexInternalCodegenAPI
    private void onOwnerSetup() {
    }

    /**
     * Creates new ResourceSendTo.
     *
     * @param destinationType Defines where the resource units are sent.
     */
    public ResourceSendTo(DestinationType destinationType) {
        // Records the destination type and marks the parameters as set. No embedded blocks or
        // shapes are created here.
        super();
        markParametersAreSet();
        this.destinationType = destinationType;
    }

    @MireMexInternalCodegenAPI
    private void beforeCreate() {
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        // Order matters here. Groups need existing shapes, each sub-block is configured before
        // createAsEmbedded, and ports are connected only after all four sub-blocks are created.
        super.doCreate();

        beforeCreate();
        initPlainVariables();
        createShapeGroups();

        addLevelElements();

        defaultLevel.initialize();
        presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, new Object[]{
                defaultLevel
        });

        beforeCreate();
        modelElementsGroup =
                new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.processmodeling.ResourceSendTo.icon", "modelElementDescriptors"), new Object[]{
                        headerLine,
                        countersGroup,
                        bodyRect,
                        toggleArrow,
                        connectorLine,
                        queueRect,
                        iconGroup
                });
        modelElementsGroup.setIconOffsets(50.0, 30.0);

        // initMoveDefaults reads destinationType, so the field must already hold its final value
        // at this point.
        initWaitDefaults(wait, null);
        setWaitSpeed(wait, null);
        wait.createAsEmbedded();

        initEnterDefaults(enter, null);
        setEnterSpeed(enter, null);
        enter.createAsEmbedded();

        initExitDefaults(exit, null);
        setExitSpeed(exit, null);
        exit.createAsEmbedded();

        initMoveDefaults(move, null);
        setMoveSpeed(move, null);
        move.createAsEmbedded();

        // Wiring: in and out map to the delay, enter feeds move, and move feeds exit. A unit taken
        // by enter therefore travels and then triggers releaseAgent.
        in.map(wait.in);
        out.map(wait.out);
        move.in.connect(enter.out);
        exit.in.connect(move.out);

        setupInitialConditions_xjal(ResourceSendTo.class);

        afterPresentationCreate();
    }

    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension ext) {
        // Applies only to an extension that is both spatial and has a space type, and only when
        // this block's current spatial extension has no space type. In that case the speed is set
        // to 1/60 in MPS units.
        if (ext instanceof ExtAgentWithSpatialMetrics
                && ext instanceof ExtWithSpaceType
                && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
            ((ExtAgentWithSpatialMetrics) ext).setSpeed(1.0 / 60.0, MPS);
        }
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();

        // The embedded blocks are started after the superclass, in creation order.
        wait.startAsEmbedded();

        enter.startAsEmbedded();

        exit.startAsEmbedded();

        move.startAsEmbedded();
    }

    /* This public method can be used for setting up the plain variables and collections of the agent type.
     */
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        initPlainVariables();
    }

    @MireMexInternalCodegenAPI
    private void initPlainVariables() {
    }

    @Override
    public List<Object> getEmbeddedObjects() {
        // Appends the four embedded blocks to the superclass list, or to a new list when the
        // superclass returns null.
        List<Object> __emb_objs_list__ = super.getEmbeddedObjects();
        if (__emb_objs_list__ == null) {
            __emb_objs_list__ = new LinkedList<Object>();
        }
        __emb_objs_list__.add(wait);
        __emb_objs_list__.add(enter);
        __emb_objs_list__.add(exit);
        __emb_objs_list__.add(move);
        return __emb_objs_list__;
    }

    @Override
    public AgentList<? extends ResourceSendTo> getPopulation() {
        return (AgentList<? extends ResourceSendTo>) super.getPopulation();
    }

    @Override
    public List<? extends ResourceSendTo> agentsInRange(double radius) {
        return (List<? extends ResourceSendTo>) super.agentsInRange(radius);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // Both ports and all embedded blocks are destroyed before the superclass.
        in.onDestroy();

        out.onDestroy();
        wait.onDestroy();
        enter.onDestroy();
        exit.onDestroy();
        move.onDestroy();

        super.onDestroy();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        // The superclass finishes first, then each embedded block in creation order.
        super.doFinish();

        wait.doFinish();
        enter.doFinish();
        exit.doFinish();
        move.doFinish();

    }
}
