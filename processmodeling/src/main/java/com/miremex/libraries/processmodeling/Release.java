/*
 * Releases resource units held by an agent passing through the block, and sends each released unit
 * through an inner wrap-up flow. An entering agent goes from in to plainTransfer, whose onEnter
 * runs transferAndRelease. releaseUnitsOf picks units from the agent's resourceUnits list by
 * releaseMode, removes them from the list and hands each one to releaseUnit, which either calls
 * enterFlowchartBlock(null) on the unit or queues a wrap-up task. When that task starts,
 * onWrapUpStart pushes the unit into unitWrapUpEnter, then goHome, an optional moveToHome and
 * unitOut, and it leaves through the wrapUp port or ends in resourceEnd.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.presentation.ViewArea;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Block that releases resource units seized by the entering agent.
 * Released units may be sent home or to the wrap-up flow before they become free.
 */
public class Release< T extends Agent > extends DEBlockResCompatible implements ResourceCompatibleBlock {

	/**
	 * Entry block of the inner flow. The outer in and out ports map onto its ports in doCreate,
	 * and its onEnter override performs the release for each passing agent.
	 */
	@MireMexInternalAPI
	public PlainTransfer<T> plainTransfer;

	/**
	 * Start of the units' wrap-up flow. onWrapUpStart hands each unit to it through take, and its
	 * out port feeds goHome.
	 */
	@MireMexInternalAPI
	public Enter<Agent> unitWrapUpEnter;

	/**
	 * Moves a unit to the home pose read from its resource-unit extension. It is reached from
	 * goHome's true branch and leads into unitOut.
	 */
	@MireMexInternalAPI
	public MoveTo<Agent> moveToHome;

	/**
	 * Decides for each unit, through shouldGoHome, whether it travels via moveToHome (true) or
	 * goes straight to unitOut (false).
	 */
	@MireMexInternalAPI
	public SelectOutput<Agent> goHome;

	/**
	 * Final stop for units whose unitOut condition is false, which happens when unitOut's true
	 * port is not connected.
	 */
	@MireMexInternalAPI
	public ResourceTaskEnd<Agent> resourceEnd;

	/**
	 * Sends units to the wrapUp port (true, through outT) or to resourceEnd (false), depending
	 * only on whether outT is connected.
	 */
	@MireMexInternalAPI
	public SelectOutput<Agent> unitOut;

	/**
	 * Default view area of 1000 by 600 at the origin, reported by getViewAreas.
	 */
	public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0, 0, 1000, 600);

	public enum ReleaseMode {
		/**
		 * Release all seized units that are eligible for the default release.
		 */
		ALL,
		/**
		 * Release the units seized by the specified Seize blocks.
		 */
		ALL_FROM_SEIZES,
		/**
		 * Release the units that belong to the specified resource pools.
		 */
		ALL_FROM_POOLS,
		/**
		 * Release one unit from each specified resource pool.
		 */
		SPECIFIED_RESOURCES,
		/**
		 * Release a given quantity of units of the specified resource pool.
		 */
		SPECIFIED_QUANTITY
	}

	/**
	 * Static, so it is built once for the Release class and shared by every instance.
	 */
	@MireMexInternalCodegenAPI
	private static Map< String, IElementDescriptor> elementDescriptors = createElementDescriptors(Release.class);

	/**
	 * Get element descriptors map.
	 * @return mapping of element descriptors.
	 */
	@MireMexInternalCodegenAPI
	public Map< String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	/**
	 * Filled lazily by getParameterNames and then shared by every instance because it is static.
	 */
	@MireMexInternalCodegenAPI
	private static String[] parameterNames;

	
	/**
	 * Defines a rule for releasing units
	 */
	public ReleaseMode releaseMode;
	
	/**
	 * Default value applied by setParametersToDefaultValues: release every unit eligible for the
	 * default release.
	 */
	@MireMexInternalCodegenAPI
	public ReleaseMode _releaseMode_DefaultValue_xjal() {
	    return ALL;
    }

    /**
	 * Setter for releaseMode
	 */
	public void set_releaseMode(ReleaseMode value) {
		// Assigning the same value does nothing, so neither the change hook nor onChange runs.
		if (value == this.releaseMode) {
			return;
		}
		ReleaseMode oldValue = this.releaseMode;
		this.releaseMode = value;

		// The hook receives the previous value while the field already holds the new one.
		onReleaseModeChanged(oldValue);
		
		onChange();
	}
	
	protected void reapplyReleaseMode() {
		// Re-runs the change hook with the current value passed as the old one, so inside the hook
		// the old and new values are equal.
		onReleaseModeChanged(releaseMode);
	}

	/**
	 * Called when the value of the Release mode parameter was changed.
	 * 
	 * @param oldReleaseMode Old value of Release mode parameter.
	 */
	@MireMexInternalCodegenAPI
	protected void onReleaseModeChanged(ReleaseMode oldReleaseMode) {
	}

	/**
	 * Resource pool whose units are released in the <em>{@link #SPECIFIED_QUANTITY}</em> mode.
	 * @param self Reference to the current object.
	 * @return Reference to the resource pool.
	 */
	public ResourcePool resourcePool(T self) {
		// The default null makes SPECIFIED_QUANTITY mode report the missing resourcePool parameter
		// in releaseUnitsOf.
		return null;
	}

	/**
	 * Quantity of units to be released in the <em>{@link #SPECIFIED_QUANTITY}</em> mode.
	 * A negative value means no limit.
	 * @param self Reference to the current object.
	 * @return Quantity of units to be released
	 */
	public int quantity(T self) {
		// Default of one unit. releaseUnitsOf treats a negative result as no limit and zero as
		// releasing nothing.
		return 1;
	}

	/**
	 * Resource pools whose units are released in the <em>{@link #ALL_FROM_POOLS}</em>
	 * and <em>{@link #SPECIFIED_RESOURCES}</em> modes.
	 * @param self Reference to the current object.
	 * @return Array of resource pools
	 */
	public ResourcePool[] resources(T self) {
		// The default empty array makes ALL_FROM_POOLS and SPECIFIED_RESOURCES release nothing,
		// since both modes stop on a null or empty result.
		return new ResourcePool[0];
	}

    /**
	 * Seize blocks whose units are released in the <em>{@link #ALL_FROM_SEIZES}</em> mode.
	 */
	public Seize[] seizeBlocks;
	
	@MireMexInternalCodegenAPI
	public Seize[] _seizeBlocks_DefaultValue_xjal() {
	    // The default empty array is reported as missing both by checkSeizeBlocks and by
	    // ALL_FROM_SEIZES at release time.
	    return new Seize[0];
    }

    /**
	 * Setter for seizeBlocks
	 */
	public void set_seizeBlocks(Seize[] value) {
		if (value == this.seizeBlocks) {
			return;
		}
		Seize[] oldValue = this.seizeBlocks;
		this.seizeBlocks = value;

		// Validation runs after the assignment, so it checks the newly set array.
		checkSeizeBlocks(oldValue);
		
		onChange();
	}
	
	protected void reapplySeizeBlocks() {
		checkSeizeBlocks(seizeBlocks);
	}

	@MireMexInternalCodegenAPI
	protected void checkSeizeBlocks(Seize[] oldSeizeBlocks) {
		// Reports a missing parameter when the current seizeBlocks is null or empty, whatever the
		// release mode is.
		if (seizeBlocks == null || seizeBlocks.length == 0) {
			error(Messages.get(Messages.MISSING_PARAMETER, "seizeBlocks"));
		}
	}

	/**
	 * Whether a released moving unit should go to its home location.
	 *
	 * @param self Reference to the current object.
	 * @param unit Released unit.
	 */
	public boolean movingGoHome(T self, Agent unit) {
		// By default every moving unit that has a home location goes home. This callback is
		// consulted both in releaseUnit and in goHome's condition.
		return true;
	}

	/**
	 * Defines how the wrap-up task of a released unit is scheduled.
	 *
	 * @param self Reference to the current object.
	 * @param unit Released unit.
	 */
	public WrapUpPolicy wrapUpTaskPolicyType(T self, Agent unit) {
		// The default WRAP_UP_ALWAYS gives the wrap-up task positive infinite priority in
		// releaseUnit.
		return WRAP_UP_ALWAYS;
	}

    /**
	 * Priority of the wrap-up task, used with the {@link #WRAP_UP_PRIORITY_BASED} policy.
	 *
	 * @param self Reference to the current object.
	 * @param unit Released unit.
	 */
	public double wrapUpTaskPriority(T self, Agent unit) {
		// Read only when wrapUpTaskPolicyType returns WRAP_UP_PRIORITY_BASED, as are the next two
		// callbacks.
		return 0;
	}

	/**
	 * Whether the wrap-up task may preempt other tasks, used with the {@link #WRAP_UP_PRIORITY_BASED} policy.
	 *
	 * @param self Reference to the current object.
	 * @param unit Released unit.
	 */
	public boolean wrapUpTaskMayPreemptOtherTasks(T self, Agent unit) {
		return true;
	}

	/**
	 * Preemption policy of the wrap-up task, used with the {@link #WRAP_UP_PRIORITY_BASED} policy.
	 *
	 * @param self Reference to the current object.
	 * @param unit Released unit.
	 */
	public ResourcePreemptionPolicy wrapUpTaskPreemptionPolicy(T self, Agent unit) {
		return PP_NO_PREEMPTION;
	}

	/**
	 * Usage state of the unit during its wrap-up task.
	 *
	 * @param self Reference to the current object.
	 * @param unit Released unit.
	 */
	public ResourceUsageState wrapUpUsageState(T self, Agent unit) {
		// Passed into every wrap-up task that releaseUnit creates. By default the unit counts as
		// busy while wrapping up.
		return USAGE_BUSY;
	}

    /**
	 * This event is generated when the agent enters the Release block.
	 * 
	 * @param self Reference to the current object.
	 */
	public void onEnter(T self) {
	}

	/**
	 * This event is generated when releasing one resource unit.
	 * 
	 * @param self Reference to the current object.
	 * @param unit Released resource unit
	 */
	public void onReleaseUnit(T self, Agent unit) {
	}

	/**
	 * This event is generated when the agent exits from the Release block.
	 * 
	 * @param self Reference to the current object.
	 */
	public void onExit(T self) {
	}

	/**
	 * Called when the wrap-up task of a released unit is terminated.
	 *
	 * @param unit    Unit whose wrap-up task was terminated.
	 * @param self    Reference to the current object.
	 */
	public void onWrapUpTerminated(Agent unit, T self) {
	}

	/**
	 * Set all parameters to default values.
	 */
	@Override
	public void setParametersToDefaultValues() {
		// Superclass defaults are applied first, then this block's two parameters from their
		// default-value methods. Plain assignment is used, so no change hook or validation runs.
		super.setParametersToDefaultValues();
		releaseMode = _releaseMode_DefaultValue_xjal();
		seizeBlocks = _seizeBlocks_DefaultValue_xjal();
	}

	@Override
	public boolean setParameter(String parameterName, Object value, boolean volatileChange) {
		// With volatileChange true, the setters run their hooks, validation and onChange. With
		// false, the field is assigned directly. Any other name falls through to the superclass,
		// which decides the return value.
		switch (parameterName) {
			case "seizeBlocks":
				if (volatileChange){
					this.set_seizeBlocks((Seize[]) value);
				} else {
					this.seizeBlocks = (Seize[]) value;
				}
				return true;
			case "releaseMode":
				if (volatileChange){
					this.set_releaseMode((ReleaseMode) value);
				} else {
					this.releaseMode = (ReleaseMode) value;
				}
				return true;
		}
		return super.setParameter(parameterName, value, volatileChange);
	}

	@Override
	public <T> T getParameter(String parameterName) {
		switch (parameterName) {
			case "seizeBlocks":
				return (T) this.seizeBlocks;
			case "releaseMode":
				return (T) this.releaseMode;
			default:
				return (T)super.getParameter(parameterName);
		}
	}

	@Override
	public String[] getParameterNames() {
		// Built on the first call and cached for the class: superclass names come first, then
		// releaseMode and seizeBlocks. For example, base names [x, y] become [x, y, releaseMode,
		// seizeBlocks].
		if (parameterNames == null) {
			List< String> pNames = new ArrayList<>(Arrays.asList(super.getParameterNames()));
			Collections.addAll(pNames, "releaseMode", "seizeBlocks");
			parameterNames = pNames.toArray(new String[pNames.size()]);
		}
		return parameterNames;
	}

	@Override
	public String getNameOf(Agent embedded) {
		// Identity comparisons map each inner block back to its field name. Anything else is
		// delegated to the superclass.
		if (embedded == plainTransfer) {return "plainTransfer";}
		if (embedded == unitWrapUpEnter) {return "unitWrapUpEnter";}
		if (embedded == moveToHome) {return "moveToHome";}
		if (embedded == goHome) {return "goHome";}
		if (embedded == resourceEnd) {return "resourceEnd";}
		if (embedded == unitOut) {return "unitOut";}

		return super.getNameOf(embedded);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent embedded) {
		return super.getAnimationSettingsOf(embedded);
	}

	@Override
	public String getNameOf(AgentList<?> embeddedList) {
		return super.getNameOf(embeddedList);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> embeddedList) {
		return super.getAnimationSettingsOf(embeddedList);
	}

	protected PlainTransfer<T> createPlainTransfer() {
		// Database logging is switched off for this inner transfer, and each entering agent
		// triggers the full release before it moves on.
		return new PlainTransfer<T>(getEngine(), this, null) {
			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}
			@Override
			public void onEnter(T agent) {
				transferAndRelease(this, agent);
			}
		};
	}

	private void configurePlainTransfer(PlainTransfer<T> embedded, TableInput dataset) {
	}

	@MireMexInternalCodegenAPI
	private void applyPlainTransferSpeed(PlainTransfer<T> embedded, TableInput dataset) {
		// Each of the six inner blocks gets the same speed of 10 in MPS units before it is created
		// in doCreate.
		embedded.setSpeed(10.0, MPS);
	}

	protected Enter<Agent> createUnitWrapUpEnter() {
		return new Enter<Agent>(getEngine(), this, null) {
			@MireMexInternalAPI
			public FlowchartBlock getFlowchartBlockRepresentative() {
				return this;
			}
			@Override
			@MireMexInternalAPI
			public FlowchartBlock getFlowchartBlockRepresentative(Agent agent) {
				return this;
			}
		};
	}

	/**
	 * Resets these Enter parameters to that block's own default values.
	 */
	private void configureUnitWrapUpEnter(Enter<Agent> embedded, TableInput dataset) {
		embedded.locationType = embedded._locationType_DefaultValue_xjal();
		embedded.locationXYZInNetwork = embedded._locationXYZInNetwork_DefaultValue_xjal();
		embedded.addToCustomPopulation = embedded._addToCustomPopulation_DefaultValue_xjal();
		embedded.pushProtocol = embedded._pushProtocol_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void applyUnitWrapUpEnterSpeed(Enter<Agent> embedded, TableInput dataset) {
		embedded.setSpeed(10.0, MPS);
	}

	protected MoveTo<Agent> createMoveToHome() {
		return new MoveTo<Agent>(getEngine(), this, null) {
			@MireMexInternalAPI
			public FlowchartBlock getFlowchartBlockRepresentative() {
				return this;
			}
			@Override
			@MireMexInternalAPI
			public FlowchartBlock getFlowchartBlockRepresentative(Agent agent) {
				return this;
			}
			@Override
			public INode destinationNode(Agent self) {
				// The destination callbacks read the home pose from the moving unit's own
				// resource-unit extension, so each unit returns to its own home.
				return Release.this.homeNodeOf(this, self);
			}
			@Override
			public double destinationX(Agent self) {
				return Release.this.homeXOf(this, self);
			}
			@Override
			public double destinationY(Agent self) {
				return Release.this.homeYOf(this, self);
			}
			@Override
			public double destinationZ(Agent self) {
				return Release.this.homeZOf(this, self);
			}
			@Override
			public double destinationRotation(Agent self) {
				return Release.this.homeRotationOf(this, self);
			}
			@Override
			public double destinationVerticalRotation(Agent self) {
				return Release.this.homeVerticalRotationOf(this, self);
			}
		};
	}

	private void configureMoveToHome(MoveTo<Agent> embedded, TableInput dataset) {
		embedded.mode = embedded._mode_DefaultValue_xjal();
		// The destination is given by node and coordinates, and the destination rotation is used.
		// The other settings take MoveTo's own defaults.
		embedded.destinationType = MoveTo.DEST_NODE_XYZ;
		embedded.destinationInNetwork = embedded._destinationInNetwork_DefaultValue_xjal();
		embedded.useOffsets = embedded._useOffsets_DefaultValue_xjal();
		embedded.straightMovement = embedded._straightMovement_DefaultValue_xjal();
		embedded.destinationUseRotation = true;
		embedded.restoreSpeedOnArrival = embedded._restoreSpeedOnArrival_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void applyMoveToHomeSpeed(MoveTo<Agent> embedded, TableInput dataset) {
		embedded.setSpeed(10.0, MPS);
	}

	protected SelectOutput<Agent> createGoHome() {
		return new SelectOutput<Agent>(getEngine(), this, null) {
			@MireMexInternalAPI
			public FlowchartBlock getFlowchartBlockRepresentative() {
				return this;
			}
			@Override
			@MireMexInternalAPI
			public FlowchartBlock getFlowchartBlockRepresentative(Agent agent) {
				return this;
			}
			@Override
			public boolean condition(Agent self) {
				// Delegates to shouldGoHome so that the decision can use this block's port
				// connectivity and user callbacks.
				return Release.this.shouldGoHome(this, self);
			}
		};
	}

	private void configureGoHome(SelectOutput<Agent> embedded, TableInput dataset) {
		// The condition is a boolean test, not a probability. The same holds for unitOut.
		embedded.conditionIsProbabilistic = false;
	}

	@MireMexInternalCodegenAPI
	private void applyGoHomeSpeed(SelectOutput<Agent> embedded, TableInput dataset) {
		embedded.setSpeed(10.0, MPS);
	}

	protected ResourceTaskEnd<Agent> createResourceEnd() {
		return new ResourceTaskEnd<Agent>(getEngine(), this, null) {
			@MireMexInternalAPI
			public FlowchartBlock getFlowchartBlockRepresentative() {
				return this;
			}
			@Override
			@MireMexInternalAPI
			public FlowchartBlock getFlowchartBlockRepresentative(Agent agent) {
				return this;
			}
		};
	}

	private void configureResourceEnd(ResourceTaskEnd<Agent> embedded, TableInput dataset) {
	}

	@MireMexInternalCodegenAPI
	private void applyResourceEndSpeed(ResourceTaskEnd<Agent> embedded, TableInput dataset) {
		embedded.setSpeed(10.0, MPS);
	}

	protected SelectOutput<Agent> createUnitOut() {
		return new SelectOutput<Agent>(getEngine(), this, null) {
			@MireMexInternalAPI
			public FlowchartBlock getFlowchartBlockRepresentative() {
				return this;
			}
			@Override
			@MireMexInternalAPI
			public FlowchartBlock getFlowchartBlockRepresentative(Agent agent) {
				return this;
			}
			@Override
			public boolean condition(Agent self) {
				return Release.this.isUnitOutConditionMet(this, self);
			}
		};
	}

	private void configureUnitOut(SelectOutput<Agent> embedded, TableInput dataset) {
		embedded.conditionIsProbabilistic = false;
	}

	@MireMexInternalCodegenAPI
	private void applyUnitOutSpeed(SelectOutput<Agent> embedded, TableInput dataset) {
		embedded.setSpeed(10.0, MPS);
	}

	private void transferAndRelease(PlainTransfer< T> embedded, T self) {
		// The user onEnter, the release and the user onExit all run while the agent is still
		// inside plainTransfer's onEnter.
		onEnter(self);
		releaseUnitsOf(self);
		onExit(self);
	}

	private INode homeNodeOf(MoveTo<Agent> embedded, Agent self) {
		// All home accessors read the unit's resource-unit extension.
		return self.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeLocation();
	}

	private double homeXOf(MoveTo<Agent> embedded, Agent self) {
		return self.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeX();
	}

	private double homeYOf(MoveTo<Agent> embedded, Agent self) {
		return self.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeY();
	}

	private double homeZOf(MoveTo<Agent> embedded, Agent self) {
		return self.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeZ();
	}

	private double homeRotationOf(MoveTo<Agent> embedded, Agent self) {
		return self.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeRotation();
	}

	private double homeVerticalRotationOf(MoveTo<Agent> embedded, Agent self) {
		// The vertical rotation of the home pose is always zero.
		return 0;
	}

	private boolean shouldGoHome(SelectOutput<Agent> embedded, Agent self) {
		// When unitOut's true port is connected, a unit goes home only if it is a moving unit,
		// movingGoHome returns true and it has a home location. When that port is not connected,
		// releaseUnit creates wrap-up tasks only for units that met those same tests at release,
		// so the condition is simply true. Here movingGoHome receives the entity found by
		// Utils.getResourceEntity.
		return isUnitOutPortConnected() ? Utils.getResourceType2(self) == ResourcePool.RESOURCE_MOVING && movingGoHome(Utils.getResourceEntity(self), self) && self.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeLocation() != null : true;
	}

	private boolean isUnitOutConditionMet(SelectOutput<Agent> embedded, Agent self) {
		// Units leave through the wrapUp port when it is connected, and otherwise go to
		// resourceEnd.
		return isUnitOutPortConnected();
	}

	/**
	 * Releases the units seized by the given entity according to the release mode.
	 * @param entity user of resources.
	 */
	@MireMexInternalAPI
	public void releaseUnitsOf(T entity) {
		ExtEntityImpl entityState = entity.ext(Utils.ENTITY_CLASS);
		// Matching units are collected and removed from the entity's list inside each case, and
		// only released after the switch, so the callbacks in releaseUnit never run while that
		// list is being iterated.
		ArrayList< Agent> unitsToRelease = new ArrayList<>();
		LinkedList< Agent> units = entityState.resourceUnits;
		// With no unit list there is nothing to release, and no callbacks run.
		if (units == null) return;

		switch (releaseMode) {
			case ALL: {
				Iterator< Agent> iterator = units.iterator();
				while (iterator.hasNext()) {
					Agent unit = iterator.next();
					// Only units whose extension marks them eligible for the default release are
					// taken. The rest stay seized.
					if (unit.ext(ExtResourceUnit.class).isEligibleForDefaultReleaseAll()) {
						unitsToRelease.add(unit);
						iterator.remove();
					}
				}
				break;
			}
			case ALL_FROM_SEIZES: {
				// The same check as checkSeizeBlocks, repeated at release time.
				if (seizeBlocks == null || seizeBlocks.length == 0) {
					error(Messages.get(Messages.MISSING_PARAMETER, "seizeBlocks"));
				}
				for (Iterator< Agent> iterator = units.iterator(); iterator.hasNext();) {
					Agent unit = iterator.next();
					// A unit matches when the Seize block that Utils.findSeize reports for it and
					// this entity is in seizeBlocks.
					if (UtilitiesArray.arrayContains(seizeBlocks, Utils.findSeize(unit, entity))) {
						unitsToRelease.add(unit);
						iterator.remove();
					}
				}
				break;
			}
			case ALL_FROM_POOLS: {
				ResourcePool[] pools = resources(entity);
				if (pools == null || pools.length == 0) {
					break;
				}
				for (Iterator< Agent> it = units.iterator(); it.hasNext();) {
					Agent unit = it.next();
					// Takes every unit whose pool appears anywhere in the array, so listing a pool
					// twice changes nothing in this mode.
					if (UtilitiesArray.arrayContains(pools, unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).resourcePool())) {
						unitsToRelease.add(unit);
						it.remove();
					}
				}
				break;
			}
			case SPECIFIED_RESOURCES: {
				ResourcePool[] pools = resources(entity);
				if (pools == null || pools.length <= 0) {
					break;
				}
				// One empty slot per non-null pool. Slot j belongs to the j-th non-null pool, so a
				// pool listed twice gets two slots and releases two units.
				unitsToRelease.ensureCapacity(pools.length);
				for (int i = 0; i < pools.length; ++i) {
					if (pools[i] != null) {
						unitsToRelease.add(null);
					}
				}

				// each unit fills the first free slot of a matching pool
				int k = 0;
				// Example: pools [A, null, B, A] give three slots. Units in list order a1(A),
				// b1(B), a2(A), a3(A) fill slot 0 with a1, slot 1 with b1 and slot 2 with a2. k
				// reaches 3 and the loop stops, so a3 stays seized.
				for (Iterator< Agent> it = units.iterator(); it.hasNext();) {
					Agent unit = it.next();
					ResourceUnitExtension resUnitExt = unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
					// i walks the pools array, while j counts only non-null pools and so indexes
					// the slots. A unit that matches no free slot stays in the list.
					for (int i = 0, j = 0; i < pools.length; ++i) {
						if (pools[i] == null) {
							continue;
						}
						if (unitsToRelease.get(j) == null && resUnitExt.resourcePool() == pools[i]) {
							unitsToRelease.set(j, unit);
							it.remove();
							++k;
							break;
						}
						++j;
					}
					// Stops scanning the units once every slot is filled.
					if (k == unitsToRelease.size()) {
						break;
					}
				}
				// Fewer matches than slots reports a model error. For example, pools [A, A] with
				// only one A unit seized gives k = 1 against 2 slots.
				if (k < unitsToRelease.size()) {
					errorInModel(Messages.get(Messages.UNITS_NOT_FOUND));
				}
				break;
			}
			case SPECIFIED_QUANTITY: {
				int amount = quantity(entity);
				// A negative quantity lifts the limit. Zero releases nothing and skips the pool
				// lookup.
				if (amount < 0) {
					amount = Integer.MAX_VALUE;
				} else if (amount == 0) {
					break;
				}
				ResourcePool pool = resourcePool(entity);
				if (pool == null) {
					error(Messages.get(Messages.MISSING_PARAMETER, "resourcePool"));
				}
				// Takes matching units in list order until amount reaches zero. For example,
				// quantity 2 with units p1, q1, p2, p3 from pools P, Q, P, P releases p1 and p2.
				for (Iterator< Agent> it = units.iterator(); it.hasNext() && amount != 0;) {
					Agent unit = it.next();
					if (unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).resourcePool() == pool) {
						amount--;
						unitsToRelease.add(unit);
						it.remove();
					}
				}
				break;
			}
			default:
				error(Messages.get(Messages.UNEXPECTED_VALUE, releaseMode));
		}
		// Units are released in collection order. For SPECIFIED_RESOURCES this follows the pools
		// array, not the unit list.
		for (Agent unit : unitsToRelease) {
			releaseUnit(entity, unit);
		}
	}

	@Override
	public String toString() {
		// Produces three lines: the full name with the block type, then the in port and the out
		// port.
		String res = getFullName() + ": Release\n";
		res += Messages.get(Messages.IN_PORT_LABEL) + in + "\n";
		res += Messages.get(Messages.OUT_PORT_LABEL) + out;
		return res;
	}

	/**
	 * Ends the unit's current task for this entity. It then either calls enterFlowchartBlock(null)
	 * on the unit or queues a wrap-up task, and finally fires the entity callback and the user
	 * callback.
	 */
	void releaseUnit(T entity, Agent unit) {
		ResourceUnitExtension unitExt = unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
		// Captured before any wrap-up task is added, so it is the task that is being ended.
		ResourceUnitTask finishedTask = unitExt.currentTask();
		unitExt.setAttached(null);

		// Without a connected unitOut true port, a unit skips the wrap-up flow if it is not a
		// moving unit, movingGoHome rejects it, or it has no home location. Every other case gets
		// a wrap-up task.
		if (!isUnitOutPortConnected() && (unitExt.getResourceType() != ResourcePool.RESOURCE_MOVING || !movingGoHome(entity, unit) || unitExt.getHomeLocation() == null)) {
			unit.ext(Utils.ENTITY_CLASS).enterFlowchartBlock(null);
		} else {
			// Create and add wrap-up task
			double priority;
			boolean mayPreempt;
			ResourcePreemptionPolicy preemptionPolicy;

			// WRAP_UP_ALWAYS uses priority +infinity, may preempt and has no preemption.
			// WRAP_UP_IF_NO_TASKS uses priority -infinity, may not preempt and has the terminate
			// policy. WRAP_UP_PRIORITY_BASED reads all three values from the user callbacks.
			switch (wrapUpTaskPolicyType(entity, unit)) {
				case WRAP_UP_ALWAYS:
					priority = Double.POSITIVE_INFINITY;
					mayPreempt = true;
					preemptionPolicy = PP_NO_PREEMPTION;
					break;
				case WRAP_UP_IF_NO_TASKS:
					priority = Double.NEGATIVE_INFINITY;
					mayPreempt = false;
					preemptionPolicy = PP_TERMINATE;
					break;
				case WRAP_UP_PRIORITY_BASED:
					priority = wrapUpTaskPriority(entity, unit);
					mayPreempt = wrapUpTaskMayPreemptOtherTasks(entity, unit);
					preemptionPolicy = wrapUpTaskPreemptionPolicy(entity, unit);
					break;
				default:
					throw error("Internal error: " + wrapUpTaskPolicyType(entity, unit));
			}

			// The interrupted subtask is passed only when the ending task is an entity service
			// subtask. Any other task type gives null.
			ResourceUnitEntityServiceSubtask interruptedSubtask = finishedTask instanceof ResourceUnitEntityServiceSubtask ? (ResourceUnitEntityServiceSubtask)finishedTask : null;
			ResourceUnitWrapUpTask wrapUpTask = new ResourceUnitWrapUpTask(this, unit, priority, mayPreempt, preemptionPolicy, interruptedSubtask, wrapUpUsageState(entity, unit));
			// Added before finishedTask.finish(), so the wrap-up task is already in the unit's
			// task list when the current task ends.
			unitExt.addTask(wrapUpTask);
		}
		finishedTask.finish();

		// If ending this subtask leaves the entity's service task idle, the entity drops that
		// service task.
		if (finishedTask instanceof ResourceUnitEntityServiceSubtask) {
			ResourceEntityServiceTask entityTask = ((ResourceUnitEntityServiceSubtask)finishedTask).serviceTask;
			if (entityTask.isIdle()) {
				entity.ext(Utils.ENTITY_CLASS).removeServiceTask(entityTask);
			}
		}

		// The entity is notified first, then the block's onReleaseUnit callback runs.
		entity.onReleaseResource(unit);
		onReleaseUnit(entity, unit);
	}

	// Cached connectivity of the true port of unitOut
	private Boolean unitOutPortConnected;

	private boolean isUnitOutPortConnected() {
		// Null means not yet computed. doCreate and setupPlainVariables_xjal clear it, and the
		// first call reads outT once and reuses the answer afterwards.
		if (unitOutPortConnected == null) {
			// Allows outT to stay unconnected before its connection state is read.
			unitOut.outputT.set_allowDisconnectedOutPort(true);
			unitOutPortConnected = unitOut.outputT.isConnected();
		}
		return unitOutPortConnected;
	}

	void onWrapUpTerminate(ResourceUnitWrapUpTask task) {
		// Passes the wrap-up task's unit, and its entity cast to T, to the user callback.
		onWrapUpTerminated(task.unit(), (T) task.getEntity());
	}

	void onWrapUpStart(ResourceUnitWrapUpTask task) {
		Agent unit = task.unit();
		// Starting a wrap-up task injects the unit into the inner wrap-up flow, which ends at the
		// wrapUp port or at resourceEnd.
		unitWrapUpEnter.take(unit);
	}

	@Override
	@MireMexInternalAPI
	public InPort getInPort(Port< ?, ?> port) {
		// Incoming ports resolve through plainTransfer, matching the in mapping set up in
		// doCreate.
		return plainTransfer.getInPort(port);
	}

	@Override
	@MireMexInternalCodegenAPI
	public int getViewAreas(Map< String, ViewArea> areas) {
		// With a null map the method only counts: it returns 1 for _origin_VA plus the superclass
		// count.
		if (areas != null) {
			areas.put("_origin_VA", _origin_VA);
		}
		return 1 + super.getViewAreas(areas);
	}

	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {return false;}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	/**
	 * Point coordinates of the icon polylines.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] bodyXCoords() {return new double[] {0, 0, 38, 38, 30};}
	@MireMexInternalCodegenAPI
	protected static final double[] bodyYCoords() {return new double[] {0, 28, 28, 8, 0};}
	@MireMexInternalCodegenAPI
	protected static final double[] bodyZCoords() {return new double[] {0, 0, 0, 0, 0};}

	@MireMexInternalCodegenAPI
	protected static final double[] arrowXCoords() {return new double[] {0, 10, 10};}
	@MireMexInternalCodegenAPI
	protected static final double[] arrowYCoords() {return new double[] {0, 10, 0};}
	@MireMexInternalCodegenAPI
	protected static final double[] arrowZCoords() {return new double[] {0, 0, 0};}

	@MireMexInternalCodegenAPI
	protected static final double[] flagXCoords() {return new double[] {0, -6.999999999999999, -14};}
	@MireMexInternalCodegenAPI
	protected static final double[] flagYCoords() {return new double[] {0, 9, 1.7145055188062944E-15};}
	@MireMexInternalCodegenAPI
	protected static final double[] flagZCoords() {return new double[] {0, 0, 0};}

	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		mainLevel.addAll(new LevelElement[0]);
	}

	/**
	 * The in and out ports are mapped onto plainTransfer in doCreate, and their counts drive the
	 * icon's counter texts and frame color.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort<Object, Object>(this) {
		@MireMexInternalLibraryAPI
		public boolean isPortStateAnimated() {
			return false;
		}
	};

	public FlowchartMappedPort out = new FlowchartMappedPort<Object, Object>(this) {
		@MireMexInternalLibraryAPI
		public boolean isPortStateAnimated() {
			return false;
		}
	};

	/**
	 * Mapped to unitOut's true output, so released units leave the block here after wrap-up when
	 * this port is connected.
	 */
	public FlowchartMappedPort wrapUp = new FlowchartMappedPort(this);

	/** Counter font */
	@MireMexInternalCodegenAPI
	protected static final Font outCountFont = new Font("SansSerif", 0, 10);
	@MireMexInternalCodegenAPI
	protected static final Font inCountFont = outCountFont;
	@MireMexInternalCodegenAPI
	protected static final Font wrapUpCountFont = outCountFont;

	/** Frame background color */
	protected static final Color backgroundColor = new Color(-8740391, true);

	/**
	 * Shape ids used for click dispatch. onShapeClick handles ids one, five and seven.
	 */
	@MireMexInternalCodegenAPI
	protected static final int shapeIdOne = 1;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdTwo = 2;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdThree = 3;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdFour = 4;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdFive = 5;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdSix = 6;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdSeven = 7;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdEight = 8;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdNine = 9;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdTen = 10;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdEleven = 11;

	/**
	 * Built in createShapes, grouped in createShapeGroups, and put into the icon group in
	 * doCreate.
	 */
	protected ShapePolyLine bodyShape;
	protected ShapeText outCountText;
	protected ShapeText inCountText;
	protected ShapeText wrapUpCountText;
	protected ShapeGroup counterGroup;
	protected ShapeRectangle frameRectangle;
	protected ShapePolyLine toggleShape;
	protected ShapeLine connectorLine;
	protected ShapePolyLine flagShape;
	protected ShapeGroup flagGroup;

	/**
	 * Short aliases for the enum constants, used by the default-value methods and by releaseUnit.
	 */
	public static final ReleaseMode ALL = ReleaseMode.ALL;
	public static final ReleaseMode ALL_FROM_SEIZES = ReleaseMode.ALL_FROM_SEIZES;
	public static final ReleaseMode ALL_FROM_POOLS = ReleaseMode.ALL_FROM_POOLS;
	public static final ReleaseMode SPECIFIED_RESOURCES = ReleaseMode.SPECIFIED_RESOURCES;
	public static final ReleaseMode SPECIFIED_QUANTITY = ReleaseMode.SPECIFIED_QUANTITY;

	public static final ResourcePreemptionPolicy PP_TERMINATE = ResourcePreemptionPolicy.PP_TERMINATE;
	public static final ResourcePreemptionPolicy PP_NO_PREEMPTION = ResourcePreemptionPolicy.PP_NO_PREEMPTION;
	
	public static final ResourceUsageState USAGE_IDLE = ResourceUsageState.USAGE_IDLE;
	public static final ResourceUsageState USAGE_BUSY = ResourceUsageState.USAGE_BUSY;
	public static final ResourceUsageState USAGE_NOT_COUNTED = ResourceUsageState.USAGE_NOT_COUNTED;
	
	public static final WrapUpPolicy WRAP_UP_ALWAYS	= WrapUpPolicy.WRAP_UP_ALWAYS;
	public static final WrapUpPolicy WRAP_UP_IF_NO_TASKS = WrapUpPolicy.WRAP_UP_IF_NO_TASKS;
	public static final WrapUpPolicy WRAP_UP_PRIORITY_BASED	= WrapUpPolicy.WRAP_UP_PRIORITY_BASED;

	@MireMexInternalCodegenAPI
	protected static final int defaultIndex = 0;

	private Level[] levels;

	protected Level mainLevel;

	protected ShapeTopLevelPresentationGroup presentationGroup;

	protected ShapeModelElementsGroup modelElementsGroup;

	@Override
	public List< Object> getEmbeddedObjects() {
		// Extends the superclass list, or a new list if that is null, with the six inner blocks in
		// creation order.
		List< Object> res = super.getEmbeddedObjects();
		if (res == null) {
			res = new LinkedList< Object>();
		}
		res.add(plainTransfer);
		res.add(unitWrapUpEnter);
		res.add(moveToHome);
		res.add(goHome);
		res.add(resourceEnd);
		res.add(unitOut);
		return res;
	}

    @Override
    public AgentList<? extends Release> getPopulation() {
        return (AgentList<? extends Release>) super.getPopulation();
    }

    @Override
    public List< ? extends Release> agentsInRange(double range) {
        return (List< ? extends Release>) super.agentsInRange(range);
    }

	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		// Ports are destroyed first, then the inner blocks, then the superclass.
		in.onDestroy();
		out.onDestroy();
		wrapUp.onDestroy();
		plainTransfer.onDestroy();
		unitWrapUpEnter.onDestroy();
		moveToHome.onDestroy();
		goHome.onDestroy();
		resourceEnd.onDestroy();
		unitOut.onDestroy();
		super.onDestroy();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		// The superclass finishes first, then each inner block in creation order.
		super.doFinish();
		plainTransfer.doFinish();
		unitWrapUpEnter.doFinish();
		moveToHome.doFinish();
		goHome.doFinish();
		resourceEnd.doFinish();
		unitOut.doFinish();
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int shapeId, int pointId, double xOnShape, double yOnShape) {
		// A body click (id one) is consumed. A click on the counter group (id five) hides the
		// counters. A toggle click (id seven) flips counter visibility. Any other id goes to the
		// superclass.
		switch (shapeId) {
			case (shapeIdOne):
				{
					return true;
				}
			case (shapeIdFive):
				{
					setCountersVisible(false);
					return false;
				}
			case (shapeIdSeven):
				{
					if (!isCountersVisible()) {
						setCountersVisible(true);
						return false;
					} else {
						setCountersVisible(false);
						return false;
					}
				}
			default:
				return super.onShapeClick(shapeId, pointId, xOnShape, yOnShape);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateOutCountText(ShapeText self) {
		// The position is reapplied on every update, and the text shows the port's current count.
		self.setX(41.0);
		self.setY(0.0);
		self.setText(out.count());
	}

	@MireMexInternalCodegenAPI
	private void updateInCountText(ShapeText self) {
		self.setX(-1.0);
		self.setY(0.0);
		self.setText(in.count());
	}

	@MireMexInternalCodegenAPI
	private void updateWrapUpCountText(ShapeText self) {
		self.setX(28.0);
		self.setY(14.0);
		self.setText(wrapUp.count());
	}

	@MireMexInternalCodegenAPI
	private void updateCounterGroup(ShapeGroup self) {
		self.setVisible(isCountersVisible());
	}

	@MireMexInternalCodegenAPI
	private void updateFrameColor(ShapeRectangle self) {
		// The frame fill switches to the activity color whenever in.count() is above zero.
		self.setFillColor(ShapeColors.activityColor(in.count() > 0));
	}

	@MireMexInternalCodegenAPI
	private void updateToggleShapeFill(ShapePolyLine self) {
		self.setFillColor(ShapeColors.FILL_COLOR);
	}

	@MireMexInternalCodegenAPI
	private void updateConnectorColor(ShapeLine self) {
		self.setColor(UtilitiesColor.white);
	}

	public Level[] getLevels() {
		return levels;
	}

	@MireMexInternalCodegenAPI
	private void createShapes() {
		// Shape objects are built here with their update and click hooks. Grouping and addition to
		// the icon happen later, in doCreate.
		bodyShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 61.0, 36.0, 0.0, null, null, 5, bodyXCoords(), bodyYCoords(), bodyZCoords(), true, 10.0, 1.0, LINE_STYLE_SOLID){
			@MireMexInternalCodegenAPI
			public boolean onClick(double xOnShape, double yOnShape) {
				return onShapeClick(shapeIdOne, 0, xOnShape, yOnShape);
			}
		};
		outCountText = new ShapeText(SHAPE_DRAW_2D, true, 22.0, 1.0, 0.0, 0.0, UtilitiesColor.blue, "0", outCountFont, ALIGNMENT_LEFT){
			@Override
			public void updateDynamicProperties() {
				updateOutCountText(this);
				super.updateDynamicProperties(); // Do not remove this line
			}
		};
		inCountText = new ShapeText(SHAPE_DRAW_2D, true, 8.0, 1.0, 0.0, 0.0, UtilitiesColor.blue, "0", inCountFont, ALIGNMENT_RIGHT){
			@Override
			public void updateDynamicProperties() {
				updateInCountText(this);
				super.updateDynamicProperties(); // Do not remove this line
			}
		};
		wrapUpCountText = new ShapeText(SHAPE_DRAW_2D, true, 26.0, 2.0, 0.0, 0.0, UtilitiesColor.blue, "0", wrapUpCountFont, ALIGNMENT_RIGHT){
			@Override
			public void updateDynamicProperties() {
				updateWrapUpCountText(this);
				super.updateDynamicProperties(); // Do not remove this line
			}
		};
		frameRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 60.0, 35.0, 0.0, 0.0, null, backgroundColor, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties() {
				updateFrameColor(this);
				super.updateDynamicProperties(); // Do not remove this line
			}
		};
		toggleShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 90.0, 35.0, 0.0, null, null, 3, arrowXCoords(), arrowYCoords(), arrowZCoords(), true, 10.0, 1.0, LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties() {
				updateToggleShapeFill(this);
				super.updateDynamicProperties(); // Do not remove this line
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double xOnShape, double yOnShape) {
				return onShapeClick(shapeIdSeven, 0, xOnShape, yOnShape);
			}
		};
		connectorLine = new ShapeLine(SHAPE_DRAW_2D, true, 90.0, 35.0, 0.0, null, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties() {
				updateConnectorColor(this);
				super.updateDynamicProperties(); // Do not remove this line
			}
		};
		flagShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 6.0, -6.0, 0.0, null, UtilitiesColor.white, 3, flagXCoords(), flagYCoords(), flagZCoords(), false, 10.0, 2.0, LINE_STYLE_SOLID);
	}

	@MireMexInternalCodegenAPI
	private void createShapeGroups() {
		// The three counter texts share one group, so one update hook shows or hides them
		// together.
		counterGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 60.0, 50.0, 0.0, 0.0, new Object[] {outCountText, inCountText, wrapUpCountText}){
			@Override
			public void updateDynamicProperties() {
				updateCounterGroup(this);
				super.updateDynamicProperties(); // Do not remove this line
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double xOnShape, double yOnShape) {
				return onShapeClick(shapeIdFive, 0, xOnShape, yOnShape);
			}
		};
		flagGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 81.0, 54.0, 0.0, 0.0, new Object[] {flagShape});
	}

	@MireMexInternalCodegenAPI
	private void onShapesCreated() {
	}

	private void createLevels() {
		// A single level covering both 2D and 3D. It is created together with the raw shapes
		// whenever the inner blocks are created.
		mainLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
		levels = new Level[] {mainLevel};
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

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port< ?, ?> port) {
		if (port == in) {return "in";}
		if (port == out) {return "out";}
		if (port == wrapUp) {return "wrapUp";}
		return super.getNameOf(port);
	}

	public Release(Engine engine, Agent owner, AgentList< ? extends Release> ownerPopulation) {
		// Builds the six inner blocks and the shapes immediately. Configuration and wiring wait
		// for doCreate.
		super(engine, owner, ownerPopulation);
		createEmbeddedBlocks();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		initOwnerDependentState();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		createEmbeddedBlocks();
	}

	@MireMexInternalCodegenAPI
	private void createEmbeddedBlocks() {
		// Creates the inner blocks, then the level and shapes. It is called from the engine
		// constructor and from instantiateBaseStructure_xjal.
		plainTransfer = createPlainTransfer();
		unitWrapUpEnter = createUnitWrapUpEnter();
		moveToHome = createMoveToHome();
		goHome = createGoHome();
		resourceEnd = createResourceEnd();
		unitOut = createUnitOut();
		createLevels();
		initOwnerDependentState();
	}

	@MireMexInternalCodegenAPI
	private void initOwnerDependentState() {
	}

	/**
	 * Creates no inner blocks. instantiateBaseStructure_xjal builds them.
	 */
	public Release() {
	}

	public Release(ReleaseMode releaseMode, Seize[] seizeBlocks) {
		// Flags the parameters as supplied, then stores them directly, without the setters'
		// validation.
		markParametersAreSet();
		this.releaseMode = releaseMode;
		this.seizeBlocks = seizeBlocks;
	}

	@MireMexInternalCodegenAPI
	private void prepareCreate() {
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();
		prepareCreate();
		// Clears the connectivity cache, builds the shape groups and the icon, and then
		// configures, speeds and creates each inner block before any port is mapped or connected.
		resetUnitOutCache();
		createShapeGroups();
		addLevelElements();
		mainLevel.initialize();
		presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, new Object[] {mainLevel});
		prepareCreate();
		// The icon group takes its descriptors from the element property and holds all top-level
		// shapes. The offsets shift it by 60 and 30.
		modelElementsGroup = new ShapeModelElementsGroup(this, (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.processmodeling.Release.icon", "modelElementDescriptors"), new Object[] {bodyShape, counterGroup, frameRectangle, toggleShape, connectorLine, flagGroup});
		modelElementsGroup.setIconOffsets(60.0, 30.0);

		configurePlainTransfer(plainTransfer, null);
		applyPlainTransferSpeed(plainTransfer, null);
		plainTransfer.createAsEmbedded();

		configureUnitWrapUpEnter(unitWrapUpEnter, null);
		applyUnitWrapUpEnterSpeed(unitWrapUpEnter, null);
		unitWrapUpEnter.createAsEmbedded();

		configureMoveToHome(moveToHome, null);
		applyMoveToHomeSpeed(moveToHome, null);
		moveToHome.createAsEmbedded();

		configureGoHome(goHome, null);
		applyGoHomeSpeed(goHome, null);
		goHome.createAsEmbedded();

		configureResourceEnd(resourceEnd, null);
		applyResourceEndSpeed(resourceEnd, null);
		resourceEnd.createAsEmbedded();

		configureUnitOut(unitOut, null);
		applyUnitOutSpeed(unitOut, null);
		unitOut.createAsEmbedded();

		// Agents take the main path: in, then plainTransfer, then out.
		in.map(plainTransfer.in);
		out.map(plainTransfer.out);

		// Wrap-up flow: unitWrapUpEnter feeds goHome. The true branch goes through moveToHome to
		// unitOut, and the false branch goes to unitOut directly.
		goHome.outT.connect(moveToHome.in);
		goHome.in.connect(unitWrapUpEnter.out);
		moveToHome.out.connect(unitOut.in);
		goHome.outF.connect(unitOut.in);

		// unitOut's true branch leaves through wrapUp, and its false branch ends in resourceEnd.
		wrapUp.map(unitOut.outT);
		unitOut.outF.connect(resourceEnd.in);

		setupInitialConditions_xjal(Release.class);
		onShapesCreated();
	}

	@MireMexInternalCodegenAPI
	public void setupExt_xjal(AgentExtension ext) {
		// Sets a speed on an extension that is both spatial-metrics and space-typed, but only when
		// the agent's current spatial-metrics extension is not space-typed.
		if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType) {
			if (!(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
				((ExtAgentWithSpatialMetrics)ext).setSpeed(0.016666666666666666, MPS);
			}
		}
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();

		// Inner blocks start after the superclass, in creation order.
		plainTransfer.startAsEmbedded();
		unitWrapUpEnter.startAsEmbedded();
		moveToHome.startAsEmbedded();
		goHome.startAsEmbedded();
		resourceEnd.startAsEmbedded();
		unitOut.startAsEmbedded();
	}

	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		// Resetting the cache forces the next isUnitOutPortConnected call to read outT again.
		resetUnitOutCache();
	}

	@MireMexInternalCodegenAPI
	private void resetUnitOutCache() {
		unitOutPortConnected = null;
	}

    /**
	* Returns the owner of this block if it is a Service, otherwise <code>null</code>.
	*
	* @return Owner of the block or <code>null</code> if the owner is not a Service object.
	*/
    public Service get_Service() {
        Agent owner = getOwner();
        // Returns the owner only when it is a Service. The following owner accessors apply the
        // same type test for their own types.
        if( owner instanceof Service ) {
            return (Service) owner;
        }
        return null;
    }

    /**
	* Returns the PMLSettings object which is the owner of this agent, or <code>null</code> if the owner is not a PMLSettings object.
	*
	* @return Owner of the agent or <code>null</code> if the owner is not a PMLSettings object.
	*/
    public PMLSettings get_PMLSettings() {
        Agent owner = getOwner();
        if( owner instanceof PMLSettings ) {
            return (PMLSettings) owner;
        }
        return null;
    }

    /**
	* Returns the RackPick object which is the owner of this agent or <code>null</code> if the owner is not a RackPick object.
	*
	* @return Owner of the agent or <code>null</code> if the owner is not a RackPick object.
	*/
    public RackPick get_RackPick() {
        Agent owner = getOwner();
        if( owner instanceof RackPick ) {
            return (RackPick) owner;
        }
        return null;
    }

    /**
	* Returns the RackStore object which is the owner of this agent or <code>null</code> if the owner is not a RackStore object.
	*
	* @return Owner of the agent or <code>null</code> if the owner is not a RackStore object.
	*/
    public RackStore get_RackStore() {
        Agent owner = getOwner();
        if( owner instanceof RackStore ) {
            return (RackStore) owner;
        }
        return null;
    }

    /**
	* Returns the Downtime object which is the owner of this agent or <code>null</code> if the owner is not a Downtime object.
	*
	* @return Owner of the agent or <code>null</code> if the owner is not a Downtime object.
	*/
    public Downtime get_Downtime() {
        Agent owner = getOwner();
        if( owner instanceof Downtime ) {
            return (Downtime) owner;
        }
        return null;
    }

    /**
	* Returns the Assembler of the owning Service block, or <code>null</code>.
	*/
    public Assembler get_Assembler() {
        // Looks up the Assembler through the owning Service. The result is null when the owner is
        // not a Service or when the Service reports none.
        Service service = get_Service();
        if( service != null ) {
            Assembler res = service.get_Assembler();
            if( res != null ) {
                return res;
            }
        }
        return null;
    }
}
