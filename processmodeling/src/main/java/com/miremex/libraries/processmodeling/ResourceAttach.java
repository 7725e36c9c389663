/*
 * Marks some of the resource units an agent already holds as attached to it while the agent passes
 * through this flowchart block. Agents arriving at the in port go to an embedded PlainTransfer.
 * That transfer's onEnter calls handleTransferAgent, which runs the onEnter hook, then
 * attachResources, then the onExit hook before the agent leaves through out. attachMode picks the
 * rule: ALL takes units at the agent's network node, ALL_FROM_SEIZES takes units seized through
 * one of seizeBlocks, and SPECIFIED_RESOURCES takes one unit per pool returned by resources. The
 * remaining code builds the icon shapes, counters and click handling, exposes parameters by name,
 * and forwards create, start, finish and destroy to the embedded transfer.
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
import com.miremex.engine.presentation.ShapeCurve;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * T is the agent type carried through the block; the block does no routing itself, so its whole
 * flow behaviour comes from plainTransfer and the hooks it calls back.
 */
public class ResourceAttach<T extends com.miremex.engine.Agent> extends DEBlockResCompatible implements ResourceCompatibleBlock {
  public enum AttachMode { ALL, ALL_FROM_SEIZES, SPECIFIED_RESOURCES };
  /**
   * Aliases of the enum constants, so models can write ResourceAttach.ALL instead of going through
   * AttachMode.
   */
  public static final AttachMode ALL = AttachMode.ALL;
  public static final AttachMode SPECIFIED_RESOURCES = AttachMode.SPECIFIED_RESOURCES;
  public static final AttachMode ALL_FROM_SEIZES = AttachMode.ALL_FROM_SEIZES;

  /**
   * Read again for every agent in attachResources, so a change affects only agents that enter
   * afterwards.
   */
  public AttachMode attachMode;
  /**
   * Consulted only in ALL_FROM_SEIZES mode; each unit's Seize, as found by
   * Utils.findSeizeInExtension, must appear in this array for the unit to be attached.
   */
  public Seize[] seizeBlocks;
  @MireMexInternalCodegenAPI
  private static String[] parameterNamesCache;
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ResourceAttach.class);
  @MireMexInternalCodegenAPI
  protected static final int DEFAULT_INDEX = 0;

  @MireMexInternalAPI
  public PlainTransfer<T> plainTransfer;

  /**
   * Agents enter the block through this port.
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this);

  /**
   * An agent, attached to resource, exits through this port.
   */
  public FlowchartMappedPort out = new FlowchartMappedPort(this);

  @MireMexInternalCodegenAPI
  protected static final Font labelFont = new Font("SansSerif", Font.PLAIN, 10);
  @MireMexInternalCodegenAPI
  protected static final Font labelFontRight = labelFont;
  protected static final Color shapeFillColor = new Color(-8740391, true);
  @MireMexInternalCodegenAPI
  protected static final int FLAG_FIRST = 1;
  @MireMexInternalCodegenAPI
  protected static final int FLAG_SECOND = 2;
  @MireMexInternalCodegenAPI
  protected static final int FLAG_THIRD = 3;
  @MireMexInternalCodegenAPI
  protected static final int FLAG_FOURTH = 4;
  @MireMexInternalCodegenAPI
  protected static final int FLAG_FIFTH = 5;
  @MireMexInternalCodegenAPI
  protected static final int FLAG_SIXTH = 6;
  @MireMexInternalCodegenAPI
  protected static final int FLAG_SEVENTH = 7;
  @MireMexInternalCodegenAPI
  protected static final int FLAG_EIGHTH = 8;
  @MireMexInternalCodegenAPI
  protected static final int FLAG_NINTH = 9;
  @MireMexInternalCodegenAPI
  protected static final int FLAG_TENTH = 10;
  /**
   * Presentation shapes built by createShapes and grouped by createShapeGroups; they stay null
   * until createLevels has run.
   */
  protected ShapePolyLine entryArrow;
  protected ShapeText inCountText;
  protected ShapeText outCountText;
  protected ShapeGroup countersGroup;
  protected ShapeRectangle resourceBox;
  protected ShapePolyLine toggleArrow;
  protected ShapeLine connectorLine;
  protected ShapeCurve curveShape;
  protected ShapeGroup curveGroup;
  protected Level mainLevel;
  /**
   * Holds only mainLevel; getLevels returns this array itself.
   */
  private Level[] levels;
  protected ShapeTopLevelPresentationGroup presentationGroup;
  protected ShapeModelElementsGroup modelElementsGroup;

  /**
   * Controls what resources should be attached to the agent that enters the block.
   * Possible values:
   *
   * <ul>
   * <li>{@link #ALL} - all resources which were earlier seized by an agent, will be attached to the agent;</li>
   * <li>{@link #SPECIFIED_RESOURCES} - only resources specified in java code method resources() - by default none - will be attached;</li>
   * <li>{@link #ALL_FROM_SEIZES} - only resources seized by blocks specified in #seizeBlocks parameter will be attached.</li>
   * </ul>
   */
  @MireMexInternalCodegenAPI
  public AttachMode _attachMode_DefaultValue_xjal() {
    return ALL;
  }

  /**
   * Returns early when the same reference is passed. Otherwise it stores the value, then calls
   * onAttachModeChanged with the previous value, then onChange, so the hook sees the new field
   * value.
   */
  public void set_attachMode(AttachMode value) {
    if (value == this.attachMode) {
      return;
    }
    AttachMode old = this.attachMode;
    this.attachMode = value;
    onAttachModeChanged(old);
    onChange();
  }

  /**
   * Passes the current value as the "old" one, which reruns the change hook without changing
   * anything.
   */
  protected void reapplyAttachMode() {
    onAttachModeChanged(attachMode);
  }

  @MireMexInternalCodegenAPI
  protected void onAttachModeChanged(AttachMode oldValue) {
  }

  /**
   * Controls which Seize blocks should be used to determine what resources should be attached to an agent that enters the block.
   * <br><br>Blocks, set in this parameter, takes effect when #attachMode parameter is set to {@link #ALL_FROM_SEIZES}.
   */
  @MireMexInternalCodegenAPI
  public Seize[] _seizeBlocks_DefaultValue_xjal() {
    return new Seize[0];
  }

  public void set_seizeBlocks(Seize[] value) {
    if (value == this.seizeBlocks) {
      return;
    }
    Seize[] old = this.seizeBlocks;
    this.seizeBlocks = value;
    onSeizeBlocksChanged(old);
    onChange();
  }

  protected void reapplySeizeBlocks() {
    onSeizeBlocksChanged(seizeBlocks);
  }

  /**
   * Reports an error whenever the new array is null or empty, whatever attachMode is at the time;
   * assigning the field directly bypasses this check.
   */
  @MireMexInternalCodegenAPI
  protected void onSeizeBlocksChanged(Seize[] oldValue) {
    if (seizeBlocks == null || seizeBlocks.length == 0) {
      error(Messages.get(Messages.EMPTY_PARAMETER, "seizeBlocks"));
    }
  }

  /**
   * Specifies the resource pools whose units should be attached in {@link #SPECIFIED_RESOURCES} mode.
   * Override this function to determine which resources should be attached.
   */
  public ResourcePool[] resources(T agent) {
    ResourceAttach block = this;
    // Returning an empty array makes attachResources break out of SPECIFIED_RESOURCES mode without
    // attaching anything or reporting an error.
    return new ResourcePool[0];
  }

  /**
   * A hook that is called when an agent enters this block, but before any necessary resources are attached.
   */
  public void onEnter(T agent) {
    ResourceAttach thisAgent = this;
  }

  /**
   * A hook that is called when an agent exits this block, after any necessary resources have been attached.
   */
  public void onExit(T agent) {
    ResourceAttach thisAgent = this;
  }

  /**
   * Sets all the parameters at once to default values.
   */
  public void setParametersToDefaultValues() {
    // Fields are assigned directly rather than through the setters, so neither the change hooks
    // nor onChange fire; an empty default seizeBlocks therefore reports no error here.
    super.setParametersToDefaultValues();
    this.attachMode = _attachMode_DefaultValue_xjal();
    this.seizeBlocks = _seizeBlocks_DefaultValue_xjal();
  }

  /**
   * Returns true for the two names handled here and defers any other name to the superclass. With
   * set true the value goes through the setter, so hooks and onChange run; with set false only the
   * field is written. A value of the wrong type fails the cast with ClassCastException.
   */
  public boolean setParameter(String parameterPropertyName, Object parameterValue, boolean set) {
    switch(parameterPropertyName) {
      case "attachMode":
        if (set) {
          set_attachMode((AttachMode) parameterValue);
        }
        else {
          this.attachMode = (AttachMode) parameterValue;
        }
        return true;
      case "seizeBlocks":
        if (set) {
          set_seizeBlocks((Seize[]) parameterValue);
        }
        else {
          this.seizeBlocks = (Seize[]) parameterValue;
        }
        return true;
    }
    return super.setParameter(parameterPropertyName, parameterValue, set);
  }

  /**
   * The method-level T shadows the class's T, so the result is an unchecked cast to whatever type
   * the caller expects.
   */
  public <T> T getParameter(String key) {
    switch(key) {
      case "attachMode": return (T)(this.attachMode);
      case "seizeBlocks": return (T)(this.seizeBlocks);
      default: return (T)super.getParameter(key);
    }
  }

  /**
   * The superclass names come first, followed by attachMode and seizeBlocks. Reading the static
   * into a local means the method checks and returns the same reference; two first calls at once
   * may both build the list, and the later write wins.
   */
  public String[] getParameterNames() {
    String[] localParamNamesCache = parameterNamesCache;
    if(localParamNamesCache == null) {
      List<String> list = new ArrayList<>( Arrays.asList(super.getParameterNames()) ); 
        list.add("attachMode");
        list.add("seizeBlocks");
      localParamNamesCache = list.toArray(new String[list.size()]);
      parameterNamesCache = localParamNamesCache;
    }
    return localParamNamesCache;
  }

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  @Override
  public String getNameOf(Agent agent) {
    // Compares by identity, so only the embedded transfer instance is named "plainTransfer".
    if (agent == plainTransfer) return "plainTransfer";
    return super.getNameOf(agent);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
    return super.getAnimationSettingsOf(agent);
  }

  @Override
  public String getNameOf(AgentList<?> list) {
    return super.getNameOf(list);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
    return super.getAnimationSettingsOf(list);
  }

  /**
   * The anonymous subclass turns off database logging for the transfer. Its onEnter forwards each
   * arriving agent to handleTransferAgent, so attachment happens as the agent enters the transfer.
   */
  protected PlainTransfer<T> createPlainTransfer() {
    return new PlainTransfer<T>(getEngine(), this, null) {
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType type) {
        return false;
      }

      @Override public void onEnter(T agent) {
        handleTransferAgent(this, agent);
      }
    };
  }

  private void initPlainTransfer(PlainTransfer<T> transfer, TableInput tableInput) {
  }

  @MireMexInternalCodegenAPI
  private void configurePlainTransfer(PlainTransfer<T> transfer, TableInput tableInput) {
    // Fixed speed of 10 in MPS units for agents moving through the embedded transfer.
    transfer.setSpeed(1e1, MPS);
  }

  /**
   * This order lets the user's onEnter see the agent before any attachment and onExit see it
   * afterwards.
   */
  private void handleTransferAgent(PlainTransfer<T> transfer, T agent) {
    onEnter(agent);
    attachResources(agent);
    onExit(agent);
  }

  /** Returns a string description of this block. */
  @Override
  public String toString() {
    String result = getFullName() + ": ResourceAttach\n";
    result += Messages.get(Messages.IN_PORT_PREFIX) + in + "\n";
    return result +  Messages.get(Messages.OUT_PORT_PREFIX) + out;
  }

  void attachResources(T traveler) {
    // The agent's entity extension holds the units it currently owns; if that list is null or
    // empty the method returns before any network or mode check.
    final ExtEntityImpl state = traveler.ext(Utils.ENTITY_CLASS);
    if (state.resourceUnits == null || state.resourceUnits.isEmpty()) {
      return; //no resources attached
    }

    // Units and agents are matched by network node below, so an agent outside any network cannot
    // be handled.
    if (state.getNetwork() == null) {
      error(Messages.get(Messages.NO_NETWORK));
    }
    final INode node = state.getNetworkNode();
    // Only ALL_FROM_SEIZES matches units by their Seize rather than by location, so it is the only
    // mode that tolerates an agent that is not on a network node.
    if (node == null && attachMode != AttachMode.ALL_FROM_SEIZES) {
      errorInModel(Messages.get(Messages.NOT_IN_NETWORK_NODE, traveler));
    }

    switch (attachMode) {
      // Static units are skipped, and a unit is attached only when it sits on the same node as the
      // agent. For example, an agent at node A holding units at A and at B gets only the unit at A
      // attached.
      case ALL : {
        for (Agent connectedAgent : state.resourceUnits) {
          AbstractResourceUnitExtension unitExtension = connectedAgent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
          if (unitExtension.getResourceType() == ResourceType.RESOURCE_STATIC) {
            continue;
          }

          if (unitExtension.getNetworkNode() == node) {
            unitExtension.setAttached(traveler);
          }
        }
        break;
      }
      case ALL_FROM_SEIZES: {
        // Checked again here because seizeBlocks may have been assigned directly and so bypassed
        // onSeizeBlocksChanged.
        if (seizeBlocks == null || seizeBlocks.length == 0) {
          error(Messages.get(Messages.EMPTY_PARAMETER, "seizeBlocks"));
        }

        for (Agent connectedAgent :  state.resourceUnits) {
          AbstractResourceUnitExtension unitExtension = connectedAgent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
          if (unitExtension.getResourceType() == ResourceType.RESOURCE_STATIC) {
            continue;
          }

          // Location is not compared in this mode; a non-static unit is attached when the Seize
          // that acquired it for this agent is listed in seizeBlocks.
          if (UtilitiesArray.arrayContains(seizeBlocks, Utils.findSeizeInExtension(unitExtension, traveler))) {
            unitExtension.setAttached(traveler);
          }
        }
        break;
      }
      case SPECIFIED_RESOURCES:{
        // Calls the overridable resources method afresh for each agent, so the set of pools can
        // depend on the agent.
        ResourcePool[] resourcePools = resources(traveler);

        if (resourcePools == null || resourcePools.length <= 0) {
          break;
        }

        //flag if this pool in array has been attached
        boolean[] res = new boolean[resourcePools.length];
        // res[j] marks that entry j is satisfied. Null entries are marked at the start and counted
        // in check, so they never need a unit; check equals the array length once every entry is
        // satisfied.
        int check = 0;
        for (int i = 0; i < resourcePools.length; i++) {
          if (resourcePools[i] == null) {
            res[i] = true;
            check++;
          }
        }

        // Each held unit satisfies at most one entry because of the break, and each entry claims
        // at most one unit. If resources returns {P, P, null}, check starts at 1. The first
        // matching unit of P sets res[0] and check becomes 2, and a second one sets res[1] and
        // check becomes 3, which ends the scan.
        for (Agent connectedAgent : state.resourceUnits) {
          AbstractResourceUnitExtension unitExtension = connectedAgent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
          for (int j = 0; j < resourcePools.length; j++) {
            if (res[j]) {
              continue;
            }

            // A static pool is rejected only when an entry that is still unsatisfied is compared
            // against a held unit.
            if (resourcePools[j].type == ResourceType.RESOURCE_STATIC) {
              error(Messages.get(Messages.STATIC_RESOURCE_NOT_ATTACHABLE));
            }

            // A unit fits entry j only if it belongs to that exact pool and stands on the agent's
            // node.
            if (unitExtension.resourcePool() != resourcePools[j] || unitExtension.getNetworkNode() != node) {
              continue;
            }

            res[j] = true;
            unitExtension.setAttached(traveler);
            check++;
            break;
          }

          // Stops scanning the remaining units once every entry is satisfied.
          if (check == resourcePools.length) {
            break;
          }
        }

        // With {P, P, null} and only one unit of P at the node, check ends at 2 and this error is
        // reported. Units already attached before this point are not detached here.
        if (check < resourcePools.length) {
          errorInModel(Messages.get(Messages.RESOURCES_NOT_FOUND));
        }
        break;
      }
      default:
        // Reached only for a value outside the three modes handled above.
        throw error(Messages.get(Messages.UNSUPPORTED_PARAMETER_VALUE, "attachMode", attachMode));
    }
  }

  @MireMexInternalAPI
  public InPort getInPort(Port pPort) {
    // Both block ports are mapped onto the transfer, so port lookup is delegated to it.
    return plainTransfer.getInPort(pPort);
  }

  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return false;
  }

  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
    return super.isEmbeddedAgentPresentationVisible(agent);
  }

  /**
   * Each coordinate helper returns a new array on every call, and every offsets array matches the
   * point count of its shape: 5 points for the body, 3 for the arrow and 24 for the curve.
   */
  @MireMexInternalCodegenAPI
  protected static final double [] bodyXCoords() { return new double[] {0, 0, 38, 38, 30}; }
  @MireMexInternalCodegenAPI
  protected static final double [] bodyYCoords() { return new double[] {0, 28, 28, 8, 0}; }
  @MireMexInternalCodegenAPI
  protected static final double [] zeroOffsets5() { return new double[] {0, 0, 0, 0, 0}; }
  @MireMexInternalCodegenAPI
  protected static final double [] arrowXCoords() { return new double[] {0, 10, 10}; }
  @MireMexInternalCodegenAPI
  protected static final double [] arrowYCoords() { return new double[] {0, 10, 0}; }
  @MireMexInternalCodegenAPI
  protected static final double [] zeroOffsets3() { return new double[] {0, 0, 0}; }
  @MireMexInternalCodegenAPI
  protected static final double [] curveXCoords() { return new double[] {0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, -3, -3, -3, -3, -3, -3, 6, 6, 6, 6, 6, 4.666666666666668, 1.3333333333333333}; }
  @MireMexInternalCodegenAPI
  protected static final double [] curveYCoords() { return new double[] {0, 0, -3, -5, -7, -7, -5, -3, 2, 6, 10, 10, 6, 2, -3, -9, -15, -15, -9, -3, 2, 2, 4.333333333333334, 2.3333333333333335}; }
  @MireMexInternalCodegenAPI
  protected static final double [] zeroCurveOffsets() { return new double[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; }

  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    // Adds no elements, so mainLevel holds only what initialize and the presentation group give
    // it.
    mainLevel.addAll(new LevelElement[] {  });
  }

  /**
   * The ids come from the shapes' onClick overrides: entryArrow sends FLAG_FIRST, countersGroup
   * sends FLAG_FOURTH and toggleArrow sends FLAG_SIXTH. FLAG_FIRST consumes the click by returning
   * true. FLAG_FOURTH hides the counters and FLAG_SIXTH toggles them, and both then return false.
   * Any other id is passed to the superclass.
   */
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int shapeId, int index, double clickX, double clickY) {
    switch(shapeId) {
      case FLAG_FIRST :
        return true;

      case FLAG_FOURTH :
        setCountersVisible(false);
        break;
      case FLAG_SIXTH :
        if(!isCountersVisible()) {
          setCountersVisible(true);
        } else {
          setCountersVisible(false);
        } 
        break;
      default:
        return super.onShapeClick(shapeId, index, clickX, clickY);
        
    }
    return false;
  }

  /**
   * Called from a text shape's updateDynamicProperties, so position and text are set again on
   * every refresh.
   */
  @MireMexInternalCodegenAPI
  private void updateOutCountText(ShapeText shape) {
    shape.setX(41.0);
    shape.setY(0.0);
    shape.setText((out.count()));
  }

  @MireMexInternalCodegenAPI
  private void updateInCountText(ShapeText shape) {
    shape.setX(-1.0);
    shape.setY(0.0);
    shape.setText((in.count()));
  }

  @MireMexInternalCodegenAPI
  private void updateCountersVisibility(ShapeGroup shape) {
    shape.setVisible(isCountersVisible());
  }

  /**
   * The fill switches to the active colour while in.count() is above zero.
   */
  @MireMexInternalCodegenAPI
  private void updateBodyFill(ShapeRectangle shape) {
    shape.setFillColor(ShapeColors.activityColor(in.count() > 0));
  }

  @MireMexInternalCodegenAPI
  private void updateLineFill(ShapePolyLine shape) {
    shape.setFillColor(ShapeColors.FILL_COLOR);
  }

  @MireMexInternalCodegenAPI
  private void updateLineColor(ShapeLine shape) {
    shape.setColor(UtilitiesColor.white);
  }

  public Level[] getLevels() {
    return levels;
  }

  /**
   * Runs from createLevels during construction, before createShapeGroups in doCreate, because the
   * groups take these shapes as children.
   */
  @MireMexInternalCodegenAPI
  private void createShapes() {
    entryArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 51.0, 36.0, 0.0, null, null, 5, bodyXCoords(), bodyYCoords(), zeroOffsets5(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI
      public boolean onClick(double LUX, double LUY) {
        return onShapeClick(FLAG_FIRST, 0, LUX, LUY);
      }
    
    };  
    inCountText = new ShapeText(SHAPE_DRAW_2D, true, 22.0, 1.0, 0.0, 0.0, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        updateOutCountText(this);
        super.updateDynamicProperties();
      }
    
    };  
    outCountText = new ShapeText(SHAPE_DRAW_2D, true, 8.0, 1.0, 0.0, 0.0, UtilitiesColor.blue, "0", labelFontRight, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        updateInCountText(this);
        super.updateDynamicProperties();
      }
    
    };  
    resourceBox = new ShapeRectangle(SHAPE_DRAW_2D, true, 50.0, 35.0, 0.0, 0.0, null, shapeFillColor, 4e1, 3e1, 1e1, 1.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateBodyFill(this);
        super.updateDynamicProperties();
      }
    
    };  
    toggleArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 80.0, 35.0, 0.0, null, null, 3, arrowXCoords(), arrowYCoords(), zeroOffsets3(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateLineFill(this);
        super.updateDynamicProperties();
      }
    
      @MireMexInternalCodegenAPI
      public boolean onClick(double LUX, double LUY) {
        return onShapeClick(FLAG_SIXTH, 0, LUX, LUY);
      }
    
    };  
    connectorLine = new ShapeLine(SHAPE_DRAW_2D, true, 80.0, 35.0, 0.0, null, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateLineColor(this);
        super.updateDynamicProperties();
      }
    
    };  
    // The 24 passed as the point count must match the length of curveXCoords and curveYCoords.
    curveShape = new ShapeCurve(true, -3.0, 1.0, UtilitiesColor.white, null, 24, true, curveXCoords(), curveYCoords(), false, 2.0, LINE_STYLE_SOLID);  
  }

  @MireMexInternalCodegenAPI
  private void createShapeGroups() {
    // Visibility is recomputed from isCountersVisible on each refresh, so the click handlers only
    // need to change that flag.
    countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0, 0.0, new Object[] { inCountText, outCountText}) {
      @Override
      public void updateDynamicProperties() {
        updateCountersVisibility(this);
        super.updateDynamicProperties();
      }
    
      @MireMexInternalCodegenAPI
      public boolean onClick(double LUX, double LUY) {
        return onShapeClick(FLAG_FOURTH, 0, LUX, LUY);
      }
    
    };  
    curveGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 72.0, 51.0, 0.0, 0.0, new Object[] { curveShape});  
  }

  @MireMexInternalCodegenAPI
  private void afterShapeCreation() {
  }

  /**
   * mainLevel must exist before createShapes runs, since the shapes are later placed into it
   * through presentationGroup.
   */
  private void createLevels() {
    mainLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
    levels = new Level[] { mainLevel };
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

  @MireMexInternalCodegenAPI
  public String getNameOf(Port port) {
    if (port == in) return "in";
    if (port == out) return "out";
    return super.getNameOf(port);
  }

  /**
   * Class constructor
   */
  public ResourceAttach(Engine engine, Agent owner, AgentList<? extends ResourceAttach> population) {
    // The superclass is initialized first, then initStructure builds the transfer, level and
    // shapes; the shape groups wait until doCreate.
    super(engine, owner, population);
    initStructure();
  }

  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();    
    initOwnerStructure();
  }

  /**
   * Runs initStructure again, which replaces plainTransfer and all shapes with new instances.
   */
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    initStructure();
  }

  @MireMexInternalCodegenAPI
  private void initStructure() {
    // The transfer is created before any shapes, so the port and click callbacks that reach it
    // find it in place.
    plainTransfer = createPlainTransfer();
    createLevels();
    initOwnerStructure();
  }

  @MireMexInternalCodegenAPI
  private void initOwnerStructure() {
  }

  /**
   * Default constructor
   */
  public ResourceAttach() {
  }

  /**
   * Marks the parameters as supplied and writes the fields directly, so no change hooks run and an
   * empty seizeBlocks is accepted here without error.
   */
  public ResourceAttach(AttachMode attachMode, Seize[] seizeBlocks) {
    markParametersAreSet();
    this.attachMode = attachMode;
    this.seizeBlocks = seizeBlocks;
  }

  @MireMexInternalCodegenAPI
  private void initCreateHook() {
  }

  @MireMexInternalCodegenAPI
  public void doCreate() {
    // The order matters: shape groups are built before modelElementsGroup lists them. The transfer
    // is configured with its speed before createAsEmbedded, and the block ports are mapped only
    // after it is embedded.
    super.doCreate();
    initCreateHook();
    setupPlainDefaults();

    createShapeGroups();

    addLevelElements();

    mainLevel.initialize();
    presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, new Object[]{ mainLevel });
    initCreateHook();

    modelElementsGroup = new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.processmodeling.ResourceAttach.icon","modelElementDescriptors"), new Object[]{entryArrow, countersGroup, resourceBox, toggleArrow, connectorLine, curveGroup});
    // Shifts the icon group by 50 and 30 so it lines up with the shape coordinates used above.
    modelElementsGroup.setIconOffsets(50, 30);

    initPlainTransfer(plainTransfer, (TableInput) null);  
    configurePlainTransfer(plainTransfer, null);
    plainTransfer.createAsEmbedded();
    in.map(plainTransfer.in);
    out.map(plainTransfer.out);

    setupInitialConditions_xjal(ResourceAttach.class);
    afterShapeCreation();
  }

  @MireMexInternalCodegenAPI
  public void setupExt_xjal(AgentExtension ext) {
    // Sets a speed of 1/60 MPS only when the extension has both types and the block's own
    // spatial-metrics extension is not a space-type extension.
    if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType) {
      if (!(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
        ((ExtAgentWithSpatialMetrics) ext).setSpeed(1e0 / 6e1, MPS);
      }
    }
  }

  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    // The embedded transfer starts only after the block itself has started.
    plainTransfer.startAsEmbedded();
  }

  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    setupPlainDefaults();
  }

  @MireMexInternalCodegenAPI
  private void setupPlainDefaults() {
  }

  /**
   * Returns null whenever the owner is not a RackPick.
   */
  public RackPick get_RackPick() { return getOwner() instanceof RackPick ? (RackPick) getOwner() : null; }

  /**
   * Returns the embedded objects of this block, including the plain transfer.
   */
  @Override
  public List<Object> getEmbeddedObjects() {
    // The superclass list is used when present, otherwise a new one is made; the transfer is
    // always appended so it is treated as embedded.
    List<Object> result = super.getEmbeddedObjects();
    if (result == null) {
      result = new LinkedList<Object>();
    }
    result.add(plainTransfer);
    return result;
  }

  public AgentList<? extends ResourceAttach> getPopulation() {
    return super.getPopulation();
  }

  public List<? extends ResourceAttach> agentsInRange(double maxSearchRadius) {
    return super.agentsInRange(maxSearchRadius);
  }

  @MireMexInternalCodegenAPI
  public void onDestroy() {
    // Ports and the transfer are destroyed before the superclass tears the block down.
    in.onDestroy();
    out.onDestroy();
    plainTransfer.onDestroy();
    super.onDestroy();
  }

  public void doFinish() {
    // The block finishes first, then its embedded transfer.
    super.doFinish();
    plainTransfer.doFinish();
  }

  @MireMexInternalLibraryAPI
  public boolean isPortStateAnimated() {
    return false;
  }
}
