/*
 * Removes agents from a conveyor path as they pass through this flowchart block. Agents reaching
 * the `in` port go into an embedded PlainTransfer, and its onEnter callback detaches each agent
 * from its path controller and network, may clear its space, and then calls the onExit hook.
 * doCreate maps the block's `in` and `out` ports onto the transfer's own ports, so the block's
 * counters read the transfer's flow. Setup happens in this order: initStructure builds the
 * transfer, level and shapes; doCreate builds the groups, presentation and icon and wires the
 * ports; doStart starts the transfer.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;

import java.awt.Font;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ConveyorExit<T extends Agent> extends MHLBlock_xjal implements ResourceCompatibleBlock {

  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorExit.class);
  @MireMexInternalCodegenAPI
  protected static final int baseIndex = 0;

  /**
   * Created by initStructure through createEnter, and every agent passes through it; it stays null
   * until initStructure runs.
   */
  public PlainTransfer<T> enter;


  /**
   * Mapped onto enter.in in doCreate; its count drives the in label and the frame colour.
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this);

  public FlowchartMappedPort out = new FlowchartMappedPort(this);

  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
  }

  @Override
  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

       @Override
     public String getNameOf(Agent agent) {
       // The reference comparison gives the name "enter" only to the embedded transfer; every
       // other agent falls through to the parent lookup.
       if (agent == enter) return "enter";
       return super.getNameOf(agent);
     }

     @Override
     public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
      return super.getAnimationSettingsOf(agent);
     }

     @Override
     public String getNameOf(AgentList<?> agentList) {
      return super.getNameOf(agentList);
     }

     @Override
     public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentList) {
      return super.getAnimationSettingsOf(agentList);
     }

  protected PlainTransfer<T> createEnter() {
    // The anonymous subclass turns database logging off and sends each entering agent back to this
    // block's onEnterTransfer.
    return new PlainTransfer<T> (getEngine(), this, null) {

            @Override
            @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType loggingType) {
              return false;
            }

            @Override
            public void onEnter(T agent) {
              // ConveyorExit.this reaches the enclosing block from inside the anonymous transfer.
              ConveyorExit.this.onEnterTransfer(this, agent);    
          }
      };
  }

  /**
   * Has an empty body; doCreate calls it with null input before the speed is applied.
   */
  private void configureEnter(PlainTransfer<T> transfer, TableInput input) {
  }

  /**
   * Applies speed settings to the elements.
   * Do not invoke directly.
   *
   * @param transfer    Transfer to apply to
   * @param input       table input
   */
  @MireMexInternalCodegenAPI
  private void applyEnterSpeed(PlainTransfer<T> transfer, TableInput input) {
	    // The speed is always 10 in MPS and the table input is ignored; doCreate passes null for
	    // it.
	    transfer.setSpeed(10, MPS);
  }

  /**
   * Invoked when an agent enters the embedded transfer.
   *
   * @param transfer embedded PlainTransfer element
   * @param agent   Agent that entered the transfer
   */
  private void onEnterTransfer(PlainTransfer<T> transfer, T agent) {
    // The agent is detached first, so onExit sees it already off the conveyor and with no network.
    detachAgent(agent);
    onExit(agent);
  }

  private void detachAgent(T agent) {
    // The path controller comes from the agent's material item extension; null means the agent is
    // not on a conveyor path.
    ConveyorPathController_xjal controller = MaterialItemExtension.ext(agent).getPathController();
    if (controller == null) {
      // A missing controller is reported through error and logged together with the agent.
      error(MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_IN_THE_CONVEYOR.getLocalizedText());
      MHLLogger.error(this, "process - agent not found {agent=%s}", agent);
    }
    controller.removeItemOfAgent(agent);
    // The network is cleared only after the controller has dropped the item.
    agent.setNetwork(null);
    // removeFromSpace returns false here, so the agent keeps its space unless a subclass overrides
    // the hook to return true.
    if (removeFromSpace(agent)) {
      agent.setSpace(null);
    }
  }

    @MireMexInternalAPI
  public InPort getInPort(Port<?,?> port) {
    // Delegates to the embedded transfer, so port lookups resolve to its inport; enter must
    // already exist.
    return enter.getInPort(port);
  }

  @Override
  public String toString() {
    // The text is the full name followed by the in and out counts, each on its own line.
    return getFullName() + ": ConveyEnter\n" +
           "  In:  " + in.count() + "\n" +
           "  Out: " + out.count() + "\n";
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

	  /**
	   * Created in createLevels; levels holds the parent's levels with this one appended.
	   */
	  protected Level level;
	  private Level[] levels;
			  
	  /**
	   * Hook called during detachment; if it returns true the agent's space is set to null.
	   */
	  public boolean removeFromSpace(T agent0) {
		  return false;
	  }

	  /**
	   * Hook called once for each agent after it has been detached; the default does nothing.
	   */
	  public void onExit(T value) {}

  @MireMexInternalCodegenAPI
  private void populateLevel() {
    // The array is empty, so no elements are added to the level here.
    level.addAll(new LevelElement[0]);
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int shapeIndex, int iconObjectIndex, double x, double y) {
    switch (shapeIndex) {
      // Clicks on counterFrame arrive as shapeIndex5 and flip counter visibility: hidden becomes
      // shown and shown becomes hidden.
      case shapeIndex5:
      { // counter toggle
        if (!isCountersVisible()) {
          setCountersVisible(true);
        } else {
          setCountersVisible(false);
        }
        return false;
      }
      // Clicks on counterGroup arrive as shapeIndex4 and only ever hide the counters.
      case shapeIndex4:
      { // hide counters
        setCountersVisible(false);
        return false;
      }

      default:
      {
        return super.onShapeClick(shapeIndex, iconObjectIndex, x, y);
      }
    }
  }

  @MireMexInternalCodegenAPI
  private void updateOutLabel(ShapeText self) {
    // The position is reset on every update; the out label sits at x 41 and the in label at x -1,
    // both inside counterGroup.
    self.setX(41);
    self.setY(0);

    self.setText(out.count());
  }

  @MireMexInternalCodegenAPI
  private void updateInLabel(ShapeText self) {
    self.setX(-1);
    self.setY(0);

    self.setText(in.count());
  }

  @MireMexInternalCodegenAPI
  private void updateCounterGroup(ShapeGroup self) {
    // Visibility follows the counters flag on each update, so a toggle from onShapeClick appears
    // at the next refresh.
    self.setVisible(isCountersVisible());
  }

  @MireMexInternalCodegenAPI
  private void updateCounterFrame(ShapeRectangle self) {
    // The state colour is chosen from whether in.count() is above zero, so the frame changes once
    // the first agent arrives.
    self.setFillColor(StatusColors.chooseStateColor(in.count() > 0));
  }
  
  @Override
  public Level[] getLevels() {
    return levels;
  }

  // Counter and icon shapes
  protected ShapeText outLabel;
  protected ShapeText inLabel;
  protected ShapeGroup counterGroup;
  protected ShapeRectangle counterFrame;
  protected ShapeOval leftWheel;
  protected ShapeOval rightWheel;
  protected ShapeLine axle;
  protected ShapeOval hub;
  protected ShapePolyLine leftArrow;
  protected ShapePolyLine rightArrow;

  /**
   * Every part of the icon is white and is placed relative to this group, which createGroups puts
   * at (201, -149).
   */
  protected ShapeGroup iconGroup;           // icon: wheels, axle and arrows


  @MireMexInternalCodegenAPI
  private void createShapes() {
    // Each dynamic shape overrides updateDynamicProperties so that its update method runs before
    // the parent's refresh.
    outLabel = new ShapeText(SHAPE_DRAW_2D, true, 30, 0, 0, 0f,
        UtilitiesColor.blue, "0", leftLabelFont, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        updateOutLabel(this);
        super.updateDynamicProperties();
      }
    };
    
    inLabel = new ShapeText(SHAPE_DRAW_2D, true, 10, 0, 0, 0f,
        UtilitiesColor.blue, "0", rightLabelFont, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        updateInLabel(this);
        super.updateDynamicProperties();
      }
    };

    // A click on the frame is forwarded as shapeIndex5, which toggles the counters.
    counterFrame = new ShapeRectangle(SHAPE_DRAW_2D, true, 180, -165, 0, 0f, null, UtilitiesColor.purple, 40, 30, 10, 1, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateCounterFrame(this);
        super.updateDynamicProperties();
      }
        
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return ConveyorExit.this.onShapeClick(shapeIndex5, 0, x, y);
      }
    };
    
    leftWheel = new ShapeOval(SHAPE_DRAW_2D, true, -11, 5, 0, 0f, UtilitiesColor.white, null, 3, 3, 10, 2, LINE_STYLE_SOLID);

    rightWheel = new ShapeOval(SHAPE_DRAW_2D, true, 9, 5, 0, 0f, UtilitiesColor.white, null, 3, 3, 10, 2, LINE_STYLE_SOLID);

    axle = new ShapeLine(SHAPE_DRAW_2D, true, -11, 2, 0, UtilitiesColor.white, 20, 0, 0.0, 2, 10, LINE_STYLE_SOLID);

    hub = new ShapeOval(SHAPE_DRAW_2D, true, -6, -3, 0, 0f, null, UtilitiesColor.white, 2.5, 2.5, 10, 1, LINE_STYLE_SOLID);

    // Each arrow is a three-point polyline built from the static arrays: the left one runs (0,0),
    // (4,4), (0,8) and the right one (0,0), (0,-4), (8,-4).
    leftArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 2, -15, 0, UtilitiesColor.white, null, 3, leftArrowX(), leftArrowY(), leftArrowZ(), false, 10, 2, LINE_STYLE_SOLID);

    rightArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, -6, -7, 0, UtilitiesColor.white, null, 3, rightArrowX(), rightArrowY(), rightArrowZ(), false, 10, 2, LINE_STYLE_SOLID);
  }
  
  @MireMexInternalCodegenAPI
  private void createGroups() {
    // Needs outLabel and inLabel to exist already; createShapes runs during construction and this
    // runs later in doCreate. A click hides the counters through shapeIndex4.
    counterGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 180, -150, 0, 0f,
        new Object[] {
            outLabel,
            inLabel
        }) {
      @Override
      public void updateDynamicProperties() {
        updateCounterGroup(this);
        super.updateDynamicProperties();
      }
      
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return ConveyorExit.this.onShapeClick(shapeIndex4, 0, x, y);
      }
    };

    // Takes no click handler, so clicks on the icon parts are not forwarded to onShapeClick.
    iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 201F, -149F, 0, 0f,
        new Object[] {
            leftWheel,
            rightWheel,
            axle,
            hub,
            leftArrow,
            rightArrow
        });
  }
  
  
  @MireMexInternalCodegenAPI
  private void updateShapes() {
  }
  
  private void createLevels() {
    level = new Level(this, "level1", SHAPE_DRAW_2D3D, 0, true, true);
    // Appends this block's level to the parent's levels; getLevels returns the combined array.
    levels = (Level[])UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] { level });
    
    // Shapes are made here, so they exist before createGroups references them in doCreate.
    createShapes();
  }
  
  @MireMexInternalCodegenAPI
  @Override
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentation;
  }

  @MireMexInternalCodegenAPI
  @Override
  public ShapeModelElementsGroup getModelElementsShape() {
    return icon;
  }

  
  /**
   * @return name for given Port.
   */
  @MireMexInternalCodegenAPI
  @Override
  public String getNameOf(Port<?, ?> port) {
    // Ports are matched by reference; anything else is passed to the parent.
    if (port == in) return "in";
    if (port == out) return "out";
    return super.getNameOf(port);
  }

  /**
   * Constructor.
   *
   * @param engine - the engine to create agent in
   * @param owner - agent's parent agent
   * @param list - list this agent belongs to (null if not belongs to)
   */
  public ConveyorExit(Engine engine, Agent owner, AgentList<? extends ConveyorExit> list) {
    super(engine, owner, list);
    // Builds the transfer, level and shapes straight away.
    initStructure();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    updateOwner();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    // Also runs initStructure here, so the transfer, level and shapes are rebuilt on this path
    // too.
    initStructure();
  }

  @MireMexInternalCodegenAPI
  private void initStructure() {
    {
      enter = createEnter();
    }
    createLevels();

    updateOwner();
  }

  @MireMexInternalCodegenAPI
  private void updateOwner() {
  }

  /**
   * Empty public constructor.
   */
  public ConveyorExit() {
  }

  @MireMexInternalCodegenAPI
  private void prepareCreate() {
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    // The order matters: groups need the shapes, the level is populated before it is initialized,
    // and presentation and icon are initialized before the transfer is set up.
    super.doCreate();
    prepareCreate();
    initVariables();
    createGroups();
    populateLevel();
    level.initialize();
    presentation.initialize_xjal(false, false, new Object[] {
      level
    });
    {
      prepareCreate();
      // The icon's model element descriptors are read by this class-qualified key and shown
      // alongside the counter group, the frame and the icon group.
      icon.initialize_xjal((ModelElementDescriptor[])getElementProperty("com.miremex.libraries.material_handling.ConveyorExit.icon", "modelElementDescriptors"), true, true, 
        new Object[] {
    	  counterGroup,
    	  counterFrame,
    	  iconGroup
        });
      // Offsets the icon by (180, -160), near the frame at (180, -165) and the counter group at
      // (180, -150).
      icon.setIconOffsets(180,-160);
    }

        
    configureEnter(enter, null);
    applyEnterSpeed(enter, null); 
    // The transfer is created as embedded before its ports are mapped onto this block's in and
    // out.
    enter.createAsEmbedded();
    in.map(enter.in);
    out.map(enter.out);

    // Initial conditions are applied only after the ports are wired.
    setupInitialConditions_xjal(ConveyorExit.class);
    finishCreate();

  }
  
  @MireMexInternalCodegenAPI
  private void finishCreate() {
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    // The transfer starts after the parent's start.
    enter.startAsEmbedded();
  }
 
  
  
  protected final static Font leftLabelFont = new Font("SansSerif",Font.PLAIN,10);
  /**
   * Both labels share one 10-point plain SansSerif Font object.
   */
  protected final static Font rightLabelFont = leftLabelFont;

  /**
   * Of these indices, only shapeIndex4 and shapeIndex5 are used in this class's click handling.
   */
  @MireMexInternalCodegenAPI
  protected static final int shapeIndex2 = 2;
  @MireMexInternalCodegenAPI
  protected static final int shapeIndex3 = 3;
  @MireMexInternalCodegenAPI
  protected static final int shapeIndex4 = 4;
  @MireMexInternalCodegenAPI
  protected static final int shapeIndex5 = 5;
  @MireMexInternalCodegenAPI
  protected static final int shapeIndex6 = 6;
  @MireMexInternalCodegenAPI
  protected static final int shapeIndex7 = 7;
  @MireMexInternalCodegenAPI
  protected static final int shapeIndex8 = 8;
  @MireMexInternalCodegenAPI
  protected static final int shapeIndex9 = 9;
  @MireMexInternalCodegenAPI
  protected static final int shapeIndex10 = 10;			
  @MireMexInternalCodegenAPI
  protected static final int shapeIndex11 = 11;			
  @MireMexInternalCodegenAPI
  protected static final int shapeIndex12 = 12;			
  @MireMexInternalCodegenAPI
  protected static final int shapeIndex13 = 13;			

 
  
  @MireMexInternalCodegenAPI
  private void initVariables() {
  } 
  
  @Override
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    super.setupPlainVariables_xjal();
    initVariables();
  }

  

  public Convey get_Convey() {
    Agent owner = getOwner();
    // Returns null when the owner is any other type, or when there is no owner.
    return (owner instanceof Convey) ? (Convey)owner : null;
  }

  public LiftController_xjal get_LiftController_xjal() {
    Agent owner = getOwner();
    return (owner instanceof LiftController_xjal) ? (LiftController_xjal)owner : null;
  }

  public MHLSettings get_MHLSettings() {
    // Settings are found only through a lift controller owner; with any other owner this returns
    // null.
    LiftController_xjal lsc = get_LiftController_xjal();
    if (lsc != null) {
      MHLSettings mhlSettings = lsc.get_MHLSettings();
      if (mhlSettings != null) return mhlSettings;
    }
    
    return null;
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] leftArrowX() {
    // Each call returns a new array, so no caller can change another shape's points.
    return new double [] {0, 4, 0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] leftArrowY() {
    return new double [] {0, 4, 8};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] leftArrowZ() {
    return new double [] {0, 0, 0};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] rightArrowX() {
    return new double [] {0, 0, 8};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] rightArrowY() {
    return new double [] {0, -4, -4};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] rightArrowZ() {
    return new double [] {0, 0, 0};
  }


  
/**
 * Do not invoke directly.
 *
 * @return the list of objects that this object owns (list of embedded objects)
 */
@Override
public List<Object> getEmbeddedObjects() {
  // The parent's list is reused when present, otherwise a new one is made, and the transfer is
  // appended so it is treated as embedded.
  List<Object> embeddedObjects = super.getEmbeddedObjects();
  if (embeddedObjects == null) {
    embeddedObjects = new LinkedList<>();
  }
  embeddedObjects.add(enter);
  return embeddedObjects;
}

/**
 * Returns the AgentList that this agent belongs to.
 * 
 * @return Population
 */
  
@Override
public AgentList<? extends ConveyorExit> getPopulation() {
  // The cast narrows the parent's population to ConveyorExit lists without a check.
  return (AgentList<? extends ConveyorExit>) super.getPopulation();
}

/**
 * Collects a list of agents that satisfy the condition special for each agent
 * class.
 *
 * @param maxDistance maximum allowed distance
 * @return list of agents that match given max distance
 */
  
@Override
public List<? extends ConveyorExit> agentsInRange(double maxDistance) {
  // The parent's result is cast to a list of ConveyorExit without a check.
  return (List<? extends ConveyorExit>) super.agentsInRange(maxDistance);
}

    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType loggingType) {
        // This block is never logged to the database, whatever the logging type.
        return false;
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
            // Ports are destroyed first, then the transfer, then the parent.
            in.onDestroy();
      out.onDestroy();
            enter.onDestroy();
            super.onDestroy();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        super.doFinish();
        // The parent finishes before the embedded transfer.
        enter.doFinish();
    }
}
