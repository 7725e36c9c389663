/*
 * Splits batch agents back into their member agents, holding only one batch at a time. A batch
 * arrives through the embedded input block, which stays closed while the output buffer still holds
 * agents. On entry the batch's member list is emptied into the output buffer, each member is
 * placed either where the batch was or by the chosen location type, and the batch agent is
 * destroyed. When the buffer empties through exit or removal, the current batch is cleared and the
 * input is asked to take pending batches. Construction builds the input, buffer and level shapes;
 * doCreate then groups the shapes, configures both blocks and maps the ports; doStart starts them.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentGIS;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartActivityType;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.GISPoint;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Either takes out a batch of agents from the dedicated input, if the buffer is not occupied, or takes the agents contained in the buffer to the dedicated output. 
 */
@SuppressWarnings("UnusedDeclaration")
public class Unbatch<TBatch extends Agent,T extends Agent> extends DEBlock {

  /**
   * Holds the unpacked members. Its emptiness decides whether the input is open, and each time it
   * drains the next batch is admitted.
   */
  @MireMexInternalAPI
  public OutputBuffer<T> contents;

  /**
   * Receives batch agents. Its port is mapped onto this block's in port in doCreate.
   */
  @MireMexInternalAPI
  public InputBlock<TBatch> input;

  /**
   * These constants alias the InitialLocationType values so that placeAgent can compare
   * locationType against them with ==.
   */
  public static final InitialLocationType LOCATION_XYZ = InitialLocationType.LOCATION_XYZ;

  public static final InitialLocationType LOCATION_LATLON =
      InitialLocationType.LOCATION_LATLON;

  public static final InitialLocationType LOCATION_NODE = InitialLocationType.LOCATION_NODE;

  public static final InitialLocationType LOCATION_ATTRACTOR =
      InitialLocationType.LOCATION_ATTRACTOR;

  public static final InitialLocationType LOCATION_NOT_SPECIFIED =
      InitialLocationType.LOCATION_NOT_SPECIFIED;

  public static final InitialLocationType LOCATION_GEO_PLACE =
      InitialLocationType.LOCATION_GEO_PLACE;

  protected ShapePolyLine body;

  protected ShapeText outCountText;

  protected ShapeText inCountText;

  protected ShapeGroup countersGroup;

  protected ShapeRectangle countersBackground;

  protected ShapePolyLine arrow;

  protected ShapeLine arrowLine;

  protected ShapePolyLine leftArm;

  protected ShapePolyLine rightArm;

  protected ShapePolyLine stem;

  protected ShapeOval leftDot;

  protected ShapeOval rightDot;

  protected ShapeGroup figureGroup;

  protected Level level;

  protected ShapeTopLevelPresentationGroup presentationGroup;

  protected ShapeModelElementsGroup modelElementsGroup;

  /**
   * Mapped in doCreate onto input.in and contents.out, so agents really flow through the embedded
   * blocks.
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this);

  public FlowchartMappedPort out = new FlowchartMappedPort(this);

  /**
   * When true, placeAgent copies the batch's location and ignores locationType and every location
   * callback.
   */
  public boolean sameAsBatchLocation;

  @MireMexInternalCodegenAPI
  public boolean _sameAsBatchLocation_DefaultValue_xjal() {
   return true;
  }

  /**
   * Returns early on an equal value, so the change hook and onChange run only on a real change;
   * the hook receives the previous value.
   */
  public void set_sameAsBatchLocation(boolean v) {
    if (v == sameAsBatchLocation) {
      return;
    }
    boolean oldValue = sameAsBatchLocation;
    sameAsBatchLocation = v;
    onSameAsBatchLocationChanged(oldValue);
    onChange();
  }

  /**
   * Calls the change hook with the current value, which lets the hook's effect be applied again
   * without changing the field.
   */
  protected void applySameAsBatchLocation() {
    onSameAsBatchLocationChanged(sameAsBatchLocation);
  }

  /**
   * Empty by default; a subclass can override it to react to the new value.
   */
  @MireMexInternalCodegenAPI
  protected void onSameAsBatchLocationChanged(boolean oldValue) {
    // override
   }

  /**
   * Used only when sameAsBatchLocation is false. Its default is LOCATION_NODE.
   */
  public InitialLocationType locationType;

  @MireMexInternalCodegenAPI
  public InitialLocationType _locationType_DefaultValue_xjal() {
   return LOCATION_NODE;
  }

  public void set_locationType(InitialLocationType v) {
    if (v == locationType) {
      return;
    }
    InitialLocationType oldValue = locationType;
    locationType = v;
    onLocationTypeChanged(oldValue);
    onChange();
  }

  protected void applyLocationType() {
    onLocationTypeChanged(locationType);
  }

  @MireMexInternalCodegenAPI
  protected void onLocationTypeChanged(
      InitialLocationType oldValue) {
    // override
   }

  /**
   * Per-agent coordinate callbacks, evaluated for the agent being placed when locationType is
   * LOCATION_XYZ. Each returns 0 here, so an agent lands at the origin unless a subclass overrides
   * them.
   */
  public double locationX(T agent) {
   return 0
      ;
  }

  public double locationY(T agent) {
   return 0
      ;
  }

  public double locationZ(T agent) {
   return 0
      ;
  }

  /**
   * Read only for LOCATION_LATLON, where both default values give the point (0, 0).
   */
  public double locationLatitude(T agent) {
   return 0;
  }

  public double locationLongitude(T agent) {
   return 0;
  }

  /**
   * Returns null here, which placeAgent reports through error for LOCATION_GEO_PLACE.
   */
  public String locationGeoPlaceName(T agent) {
   return null;
  }

  /**
   * For LOCATION_XYZ, selects whether the agent is attached to locationNetwork (true) or to
   * locationLevel (false).
   */
  public boolean locationXYZInNetwork;

  @MireMexInternalCodegenAPI
  public boolean _locationXYZInNetwork_DefaultValue_xjal() {
   return false;
  }

  public void set_locationXYZInNetwork(boolean v) {
    if (v == locationXYZInNetwork) {
      return;
    }
    boolean oldValue = locationXYZInNetwork;
    locationXYZInNetwork = v;
    onLocationXYZInNetworkChanged(oldValue);
    onChange();
  }

  protected void applyLocationXYZInNetwork() {
    onLocationXYZInNetworkChanged(locationXYZInNetwork);
  }

  @MireMexInternalCodegenAPI
  protected void onLocationXYZInNetworkChanged(boolean oldValue) {
    // override
   }

  /**
   * These return null by default. placeAgent skips setNetwork and setLevel on null, while for node
   * and attractor placement a null is reported through error.
   */
  public INetwork locationNetwork(T agent) {
   return null;
  }

  public Level locationLevel(T agent) {
   return null;
  }

  public INode locationNode(T agent) {
   return null;
  }

  public Attractor locationAttractor(T agent) {
   return null;
  }

  /**
   * Governs the output buffer's protocol; it is copied in configureOutput and again on every
   * change.
   */
  public boolean pushProtocol;

  @MireMexInternalCodegenAPI
  public boolean _pushProtocol_DefaultValue_xjal() {
   return false;
  }

  public void set_pushProtocol(boolean v) {
    if (v == pushProtocol) {
      return;
    }
    boolean oldValue = pushProtocol;
    pushProtocol = v;
    onPushProtocolChanged(oldValue);
    onChange();
  }

  protected void applyPushProtocol() {
    onPushProtocolChanged(pushProtocol);
  }

  @MireMexInternalCodegenAPI
  protected void onPushProtocolChanged(boolean oldValue) {
    // Forwards the new value to the buffer so it follows this block's parameter. This relies on
    // contents already existing, which initializeStructure ensures.
    contents.set_pushProtocol(pushProtocol);
  }

  /**
   * Called from onBatchEnter before the members are moved out, so the batch still holds its full
   * member list when this runs.
   */
  public void onEnter(TBatch batch) {
    // Override
   }

  /**
   * Receives currentBatch, the batch the leaving agent was unpacked from. That batch object has
   * already been passed to Sink.destroyEntity by this point.
   */
  public void onExit(TBatch batch,T agent) {
    // Override
   }

  /** The batch whose agents are currently being unbatched */
  private TBatch currentBatch;

  /**
   * Runs super first, then assigns the fields directly from their default methods, so no change
   * hook or onChange fires here.
   */
  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    sameAsBatchLocation = _sameAsBatchLocation_DefaultValue_xjal();
    locationType = _locationType_DefaultValue_xjal();
    locationXYZInNetwork = _locationXYZInNetwork_DefaultValue_xjal();
    pushProtocol = _pushProtocol_DefaultValue_xjal();
  }

  @Override
  public boolean setParameter(String parameterName, Object value, boolean forceSet) {
    switch (parameterName) {
    case "sameAsBatchLocation":
      if (forceSet) {
        set_sameAsBatchLocation((boolean)value);
      } else {
        sameAsBatchLocation = (boolean)value;
      }
      return true;
    case "locationType":
      if (forceSet) {
        set_locationType((InitialLocationType)value);
      } else {
        locationType = (InitialLocationType)value;
      }
      return true;
    case "locationXYZInNetwork":
      if (forceSet) {
        set_locationXYZInNetwork((boolean)value);
      } else {
        locationXYZInNetwork = (boolean)value;
      }
      return true;
    case "pushProtocol":
      if (forceSet) {
        set_pushProtocol((boolean)value);
      } else {
        pushProtocol = (boolean)value;
      }
      return true;
    }
    return super.setParameter(parameterName, value, forceSet);
  }

  @SuppressWarnings("unchecked") @Override
  public <T> T getParameter(String parameterName) {
    switch (parameterName) {
    case "sameAsBatchLocation":
      return (T)(Boolean)sameAsBatchLocation;
    case "locationType":
      return (T)locationType;
    case "locationXYZInNetwork":
      return (T)(Boolean)locationXYZInNetwork;
    case "pushProtocol":
      return (T)(Boolean)pushProtocol;
    }
    return (T)super.getParameter(parameterName);
  }

  /** Cache for array of all parameter names */
  @MireMexInternalCodegenAPI
  private static String[] parameterNames;

  @Override
  @SuppressWarnings("unchecked")
  public String[] getParameterNames() {
    // Computed on the first call and then shared by every instance through the static field. The
    // result is super's names followed by these four: if super returns two names, the array holds
    // six.
    String[] result = parameterNames;
    if (result == null) {
      final List<String> tmpList = new ArrayList<>(Arrays.asList(super.getParameterNames()));
      tmpList.add("sameAsBatchLocation");
      tmpList.add("locationType");
      tmpList.add("locationXYZInNetwork");
      tmpList.add("pushProtocol");
      result = tmpList.toArray(new String[tmpList.size()]);
      parameterNames = result;
    }
    return result;
  }

  /**
   * Built once per class when the class is initialised, then returned by getElementDesciptors for
   * every instance.
   */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors =
       createElementDescriptors(Unbatch.class);

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  @Override
  public String getNameOf(com.miremex.engine.Agent agent) {
    // Uses identity comparison against the two embedded blocks; any other agent is named by super.
    if (agent == input) {
      return "input";
    }
    if (agent == contents) {
      return "contents";
    }
    return super.getNameOf(agent);
  }

  @Override
  public com.miremex.engine.presentation.AgentAnimationSettings getAnimationSettingsOf(com.miremex.engine.Agent agent) {
    return super.getAnimationSettingsOf(agent);
  }

  @Override
  public String getNameOf(AgentList<?> agentList) {
    return super.getNameOf(agentList);
  }

  @Override
  public com.miremex.engine.presentation.AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentList) {
    return super.getAnimationSettingsOf(agentList);
  }

  /**
   * The anonymous block delegates its open check, acceptance test and entry handling to this
   * block's private methods, and it never logs to a database.
   */
  protected InputBlock<TBatch> createInputBlock() {
    return new InputBlock<TBatch>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType type) {
        return false;
      }

      // The input reports itself closed while any unpacked agent is still in the buffer.
      @Override public boolean isOpen(){
        return Unbatch.this.isInputOpen(this);
      }


      // Every batch offered is accepted when the input is open; the gating happens only in isOpen.
      @Override public boolean receiveImmediately(TBatch agent, boolean fromEsperanto){
        return Unbatch.this.canReceive(this, agent, fromEsperanto);
      }

        @Override
      public void onEnter(TBatch agent, boolean esperantoPortal) {
        Unbatch.this.onBatchEnter(this, agent, esperantoPortal);
      }

      
    };


  }

  /**
   * Takes no settings from the table; the input keeps its own defaults.
   */
  private void configureInput(InputBlock<TBatch> block, TableInput table){}

  @MireMexInternalCodegenAPI
  private void setInputSpeed(InputBlock<TBatch> block, TableInput table){
    // A fixed speed of 10 in metres per second; the table argument is not read.
    block.setSpeed(10.0, MPS);
  }

  /**
   * The buffer's hooks route additions to placeAgent and routes exits and removals to the logic
   * that releases the batch.
   */
  protected OutputBuffer<T> createOutputBuffer() {
    return new OutputBuffer<T>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType type) {
        return false;
      }
    
      @Override public void onAddedToContents(T agent) {
        Unbatch.this.onAgentAdded(this, agent);
      }
    
      
        @Override
      public void onExit(T agent) {
        Unbatch.this.onAgentExit(this, agent);
      }

      
    
      
        @Override
      public void onRemove(T agent) {
        Unbatch.this.onAgentRemoved(this, agent);
      }

      
    };


  }

  /**
   * Copies pushProtocol from this block and resets the other two buffer settings to the buffer's
   * own defaults.
   */
  private void configureOutput(OutputBuffer<T> buffer, TableInput table){
    buffer.pushProtocol = pushProtocol;
    buffer.allowDisconnectedOutPort = buffer._allowDisconnectedOutPort_DefaultValue_xjal();
    buffer.onBeforeRemoveListener = buffer._onBeforeRemoveListener_DefaultValue_xjal();

  }

  @MireMexInternalCodegenAPI
  private void setOutputSpeed(OutputBuffer<T> buffer, TableInput table){
    buffer.setSpeed(10.0, MPS);
  }



  /**
   * Enforces one batch at a time. For example, a batch of 3 keeps the input closed until all 3
   * members have left or been removed.
   */
  private boolean isInputOpen(InputBlock<TBatch> block){
    return contents.isEmpty();
  }

  private boolean canReceive(InputBlock<TBatch> block, TBatch batch, boolean esperantoPortal){
    return true;
  }

  
  private void onBatchEnter(InputBlock<TBatch> block, TBatch batch, boolean esperantoPortal){
    // placeAgent reads currentBatch when sameAsBatchLocation is set, so it is assigned before any
    // member is handed to the buffer.
    currentBatch = batch;
    onEnter(batch);
    // Raw-typed, unchecked cast of the entity extension's member list. A null list means the batch
    // carried nothing, and then only the batch itself is destroyed.
    List<T> contents = (List) batch.ext(Utils.ENTITY_CLASS).contents;
    if(contents != null){
      // Removes each member through the iterator before handing it to the buffer. This leaves the
      // batch list empty and avoids the ConcurrentModificationException that a direct list.remove
      // during iteration would cause.
      for (Iterator<T> iter = contents.iterator(); iter.hasNext(); ) {
        T agent = iter.next();
        iter.remove();
        this.contents.take(agent);
      }
    }
    // The batch agent is destroyed after unpacking, whether or not it had members.
    Sink.destroyEntity(batch, this);
  }

  
  /**
   * Every agent entering the buffer is positioned at that moment, before it can leave.
   */
  private void onAgentAdded(OutputBuffer<T> buffer, T agent){
    placeAgent(agent);
  }

  
  /**
   * The user hook runs first so that it still sees currentBatch, which releaseBatchIfEmpty may
   * clear.
   */
  private void onAgentExit(OutputBuffer<T> buffer, T agent){
    onExit(currentBatch, agent);
    releaseBatchIfEmpty();
  }

  
  /**
   * A removal that is not an exit can also free the input, so a batch whose members are all
   * removed does not block the block.
   */
  private void onAgentRemoved(OutputBuffer<T> buffer, T agent){
    releaseBatchIfEmpty();
  }


  @Override
  public String toString() {
    String result = getFullName() + ": " + "Unbatch" + "\n";
    result += Messages.get(Messages.PORT_IN_LABEL) + in + "\n";
    result += Messages.get(Messages.PORT_OUT_LABEL) + out;
    return result;
  }



  
  /**
   * Acts only when the buffer is empty, so currentBatch is cleared after the last member is gone.
   * The input is then asked to receive pending batches, which can bring in the next batch
   * immediately.
   */
  private void releaseBatchIfEmpty(){
    if (contents.isEmpty()) {
      currentBatch = null;
      input.receivePendingEntities(false);
    }
  }

  
  /**
   * Counts the unpacked agents still waiting in the buffer; it is 0 while no batch is being
   * unbatched.
   */
  public int size() {
   return contents.size();
  }

  @Override @MireMexInternalAPI
  public FlowchartActivityType defaultAgentActivityType() {
    // Agents in this block are classed as waiting.
    return FlowchartActivityType.WAIT;
  }



  
  /**
   * Sets the initial location of a member as it enters the buffer.
   */
  private void placeAgent(T agent){
      // Copies the batch's position, then attaches the agent to at most one of node, network or
      // level, in that order of priority: a batch on a node gives the agent that node and nothing
      // else.
      if(sameAsBatchLocation) {
      agent.setLocation(currentBatch);
      if(currentBatch.getNetworkNode() != null) {
        agent.setNetworkNode(currentBatch.getNetworkNode());
      } else if(currentBatch.getNetwork() != null) {
        agent.setNetwork(currentBatch.getNetwork());
      } else if(currentBatch.getLevel() != null) {
        agent.setLevel(currentBatch.getLevel());
      }
    } else {
      // Reported and abandoned before any extension is touched.
      if (locationType == LOCATION_NOT_SPECIFIED) {
        error("Unsupported initial location type");
          return;
      }
        // access the extension the chosen location type relies on
        switch (locationType) {
          // Attractor placement uses the same continuous extension as XYZ. Node and geographic
          // placement access no extension in this switch.
          case LOCATION_ATTRACTOR:
          case LOCATION_XYZ:
            agent.ext(EXT_AGENT_CONTINUOUS);
            break;
          case LOCATION_LATLON:
            agent.ext(EXT_AGENT_GIS);
            break;
        }
        switch (locationType) {
        case LOCATION_NODE:
            INode n = locationNode(agent);
            if (n == null)
                error(Messages.get(Messages.NULL_PARAMETER_VALUE, "locationNode"));

          // The agent's entity id is passed to the node's getPosition, and the resulting position
          // is used to attach the agent to the node.
          int entityId = agent.ext(Utils.ENTITY_CLASS).getId();
            Position p = n.getPosition(entityId, 100, null);
            agent.setNetworkNode(n, p);
            break;
        case LOCATION_ATTRACTOR:
            Attractor a = locationAttractor(agent);
            if (a == null)
                error(Messages.get(Messages.NULL_PARAMETER_VALUE, "locationAttractor"));

          // The agent is attached to the network node that owns the attractor, at the attractor's
          // position.
          Position np = a.getPosition(null);
            agent.setNetworkNode(a.getOwner(), np);
            break;
        case LOCATION_XYZ:
            // Coordinates come from the three callbacks, and then either the network or the level
            // is attached, depending on locationXYZInNetwork.
            agent.setXYZ(locationX(agent), locationY(agent), locationZ(agent));
            if (locationXYZInNetwork) {
                INetwork net = locationNetwork(agent);
                if (net != null)
                    agent.setNetwork(net);
            } else {
                Level locLevel = locationLevel(agent);
                if (locLevel != null)
                    agent.setLevel(locLevel);
            }
            break;
        case LOCATION_LATLON:
            agent.setLatLon(locationLatitude(agent), locationLongitude(agent));
            break;
        case LOCATION_GEO_PLACE:
            String place = locationGeoPlaceName(agent);
            if (place == null)
                error(Messages.get(Messages.NULL_PARAMETER_VALUE, "geographicPlace"));
            // The GIS extension needs the agent to have a space. Setting lat/lon (0, 0) is tried
            // first; if there is still no space, the agent's owner becomes its space.
            if(agent.getSpace() == null){
              agent.setLatLon(0, 0);
              if(agent.getSpace() == null){
                agent.setSpace(agent.getOwner());
              }
            }
            ExtAgentGIS ext = agent.ext(EXT_AGENT_GIS);
            // The first match of the place name on the agent's GIS map supplies the final latitude
            // and longitude.
            GISPoint searchRes = ext.getGISMap().searchFirst(place);
            if(searchRes == null){
              // error evidently returns a throwable here, so a name with no match aborts placement
              // with an exception.
              throw error(Messages.get(Messages.GEO_PLACE_NOT_FOUND,place));
            }
            agent.setLatLon(searchRes.getLatitude(), searchRes.getLongitude());
            break;
        default:
          // Reached for any enum value that none of the cases above handles.
          error("Unsupported initial location type");
        }
    }
  }

  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
   return false;
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(com.miremex.engine.Agent agent) {
   return super.isEmbeddedAgentPresentationVisible(agent);
  }

  @MireMexInternalCodegenAPI
  static protected final java.awt.Font labelFont = new java.awt.Font("SansSerif", 0, 10);

  @MireMexInternalCodegenAPI
  static protected final java.awt.Font valueFont = labelFont;

  /**
   * These identifiers tag the shapes so that onShapeClick can tell which one received a click.
   */
  @MireMexInternalCodegenAPI
  protected static final int BASE_ID = 0;

  @MireMexInternalCodegenAPI
  protected static final int ID_BODY = 1;

  @MireMexInternalCodegenAPI
  protected static final int ID_OUT_COUNT_TEXT = 2;

  @MireMexInternalCodegenAPI
  protected static final int ID_IN_COUNT_TEXT = 3;

  @MireMexInternalCodegenAPI
  protected static final int ID_COUNTERS_GROUP = 4;

  @MireMexInternalCodegenAPI
  protected static final int ID_COUNTERS_BACKGROUND = 5;

  @MireMexInternalCodegenAPI
  protected static final int ID_ARROW = 6;

  @MireMexInternalCodegenAPI
  protected static final int ID_ARROW_LINE = 7;

  @MireMexInternalCodegenAPI
  protected static final int ID_LEFT_ARM = 8;

  @MireMexInternalCodegenAPI
  protected static final int ID_RIGHT_ARM = 9;

  @MireMexInternalCodegenAPI
  protected static final int ID_STEM = 10;

  @MireMexInternalCodegenAPI
  protected static final int ID_LEFT_DOT = 11;

  @MireMexInternalCodegenAPI
  protected static final int ID_RIGHT_DOT = 12;

  @MireMexInternalCodegenAPI
  protected static final int ID_FIGURE_GROUP = 13;

  @MireMexInternalCodegenAPI
  protected static final int ID_LEVEL = 14;

  /**
   * Outline points of the block's body: a 38 by 28 rectangle whose top-right corner is cut from
   * (30,0) to (38,8). Each call returns a new array.
   */
  @MireMexInternalCodegenAPI
  static protected final double[] bodyX(){
    return new double[] {0, 0, 38, 38, 30};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] bodyY(){
    return new double[] {0, 28, 28, 8, 0};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] bodyZ(){
    return new double[] {0, 0, 0, 0, 0};
  }

  protected static final java.awt.Color rectangleColor = new java.awt.Color(-8740391, true);

  /**
   * A right triangle with points (0,0), (10,10) and (10,0), drawn as the arrow.
   */
  @MireMexInternalCodegenAPI
  static protected final double[] arrowX(){
    return new double[] {0, 10, 10};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] arrowY(){
    return new double[] {0, 10, 0};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] arrowZ(){
    return new double[] {0, 0, 0};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] leftArmX(){
    return new double[] {0, -5, -5};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] leftArmY(){
    return new double[] {0, 1.5308084989341913E-15, 7};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] leftArmZ(){
    return new double[] {0, 0, 0};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] rightArmX(){
    return new double[] {0, 4.000000000000002, 3.91886975727153E-15};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] rightArmY(){
    return new double[] {0, 3.9999999999999973, 8};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] rightArmZ(){
    return new double[] {0, 0, 0};
  }

  /**
   * An open U shape, 12 wide and 8 high, with its opening at y 0.
   */
  @MireMexInternalCodegenAPI
  static protected final double[] stemX(){
    return new double[] {0, 0, 12, 12};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] stemY(){
    return new double[] {0, 8, 8, 0};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] stemZ(){
    return new double[] {0, 0, 0, 0};
  }

  @MireMexInternalCodegenAPI
  private void addLevelElements(){
    level.addAll(
      
    );
  }


  /**
   * A click on the body is consumed with true. A click on the counters hides them, and a click on
   * the arrow toggles them; both of those return false. Other ids go to super.
   */
  @Override
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int shapeId, int shapeItemIndex, double x, double y) {
    switch(shapeId) {
      case ID_BODY:
        return true;
      case ID_COUNTERS_GROUP:
        setCountersVisible(false);
        break;
      case ID_ARROW:
        if(!isCountersVisible()){
          setCountersVisible(true);
        } else {
          setCountersVisible(false);
        }
        break;
      default:
        return super.onShapeClick(shapeId, shapeItemIndex, x, y);
    }
    return false;
  }

  /**
   * Repositions the text and shows the out port's count each time the shape refreshes its dynamic
   * properties.
   */
  @MireMexInternalCodegenAPI
  private void updateOutCount(ShapeText shape){
    shape.setX(41);
    shape.setY(0);
    shape.setText(out.count());
  }

  @MireMexInternalCodegenAPI
  private void updateInCount(ShapeText shape){
    shape.setX(-1);
    shape.setY(0);
    shape.setText(in.count());
  }

  @MireMexInternalCodegenAPI
  private void updateCountersGroup(ShapeGroup shape){
    shape.setVisible(isCountersVisible());
  }

  /**
   * The background colour depends on whether the in port's count is above zero.
   */
  @MireMexInternalCodegenAPI
  private void updateCountersBackground(ShapeRectangle shape){
    shape.setFillColor(ShapeColors.activityColor(in.count() > 0));
  }

  @MireMexInternalCodegenAPI
  private void updateArrowFill(ShapePolyLine shape){
    shape.setFillColor(ShapeColors.ARROW_COLOR);
  }

  @MireMexInternalCodegenAPI
  private void updateArrowLine(ShapeLine shape){
    shape.setColor(UtilitiesColor.white);
  }

  /**
   * Holds the single level created in createLevel.
   */
  private Level[] levels;

  public Level[] getLevels() {
    return levels;
  }

  /**
   * Called from createLevel during initializeStructure. It must run before createGroups and
   * doCreate, which place these shapes into groups.
   */
  @MireMexInternalCodegenAPI
  private void createShapes(){
    body = new ShapePolyLine(SHAPE_DRAW_2D, true,  51D,  36D, 0D, null, null, 5, bodyX(), bodyY(), bodyZ(), true, 10D, 1D, LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI public boolean onClick(double x, double y){
        return Unbatch.this.onShapeClick(ID_BODY, 0, x, y);
      }
    };

    // Each dynamic shape calls its updater before super.updateDynamicProperties, so the refreshed
    // values are the ones applied.
    outCountText = new ShapeText(SHAPE_DRAW_2D, true,  22D,  1D, 0D, 0D, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_LEFT){
      @Override public void updateDynamicProperties() {
        Unbatch.this.updateOutCount(this);
        super.updateDynamicProperties();
      }
    };

    inCountText = new ShapeText(SHAPE_DRAW_2D, true,  8D,  1D, 0D, 0D, UtilitiesColor.blue, "0", valueFont, ALIGNMENT_RIGHT){
      @Override public void updateDynamicProperties() {
        Unbatch.this.updateInCount(this);
        super.updateDynamicProperties();
      }
    };

    countersBackground = new ShapeRectangle(SHAPE_DRAW_2D, true,  50D,  35D, 0D, 0D, null, rectangleColor, 40D, 30D, 10D, 1D, LINE_STYLE_SOLID){
      @Override public void updateDynamicProperties() {
        Unbatch.this.updateCountersBackground(this);
        super.updateDynamicProperties();
      }
    };

    arrow = new ShapePolyLine(SHAPE_DRAW_2D, true,  80D,  35D, 0D, null, null, 3, arrowX(), arrowY(), arrowZ(), true, 10D, 1D, LINE_STYLE_SOLID){
      @Override public void updateDynamicProperties() {
        Unbatch.this.updateArrowFill(this);
        super.updateDynamicProperties();
      }
      @MireMexInternalCodegenAPI public boolean onClick(double x, double y){
        return Unbatch.this.onShapeClick(ID_ARROW, 0, x, y);
      }
    };

    arrowLine = new ShapeLine(SHAPE_DRAW_2D, true,  80D,  35D, 0D, null, 10D, 10D, 0D, 1D, 10D, LINE_STYLE_SOLID){
      @Override public void updateDynamicProperties() {
        Unbatch.this.updateArrowLine(this);
        super.updateDynamicProperties();
      }
    };

    leftArm = new ShapePolyLine(SHAPE_DRAW_2D, true, -3,  -7,  0D, UtilitiesColor.white, null, 3, leftArmX(), leftArmY(), leftArmZ(), false, 10D, 2D, LINE_STYLE_SOLID);

    rightArm = new ShapePolyLine(SHAPE_DRAW_2D, true, -3,  -11,  0D, UtilitiesColor.white, null, 3, rightArmX(), rightArmY(), rightArmZ(), false, 10D, 2D, LINE_STYLE_SOLID);

    stem = new ShapePolyLine(SHAPE_DRAW_2D, true, -13,  0D, 0D, UtilitiesColor.white, null, 4, stemX(), stemY(), stemZ(), false, 10D, 2D, LINE_STYLE_SOLID);

    leftDot = new ShapeOval(SHAPE_DRAW_2D, true,  5D, -10,  0D, 0D, null, UtilitiesColor.white, 2.5D, 2.5D, 10D, 1D, LINE_STYLE_SOLID);

    rightDot = new ShapeOval(SHAPE_DRAW_2D, true,  12D, -10,  0D, 0D, null, UtilitiesColor.white, 2.5D, 2.5D, 10D, 1D, LINE_STYLE_SOLID);

  }

  /**
   * Uses the text and figure shapes made by createShapes, so it runs later, in doCreate.
   */
  @MireMexInternalCodegenAPI
  private void createGroups(){
    countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true,  50D,  50D,  0D, 0D, new Object[]{outCountText, inCountText}){
      @Override public void updateDynamicProperties() {
        Unbatch.this.updateCountersGroup(this);
        super.updateDynamicProperties();
      }
      @MireMexInternalCodegenAPI public boolean onClick(double x, double y){
        return Unbatch.this.onShapeClick(ID_COUNTERS_GROUP, 0, x, y);
      }
    };

    // Combines the two arms, the stem and the two dots into one figure drawn on the block.
    figureGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true,  71D,  53D,  0D, 0D, new Object[]{leftArm, rightArm, stem, leftDot, rightDot});

  }

  @MireMexInternalCodegenAPI
  private void initDefaults(){
  }

  /**
   * Creates the level before the shapes so that levels is set when createShapes runs.
   */
  private void createLevel() {
    level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
    levels = new Level[]{ level };
    createShapes();
  }


  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape(){
    return presentationGroup;
  }

  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape(){
    return modelElementsGroup;
  }

  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(Port<?, ?> port) {
    if (port == in) {
      return "in";
    }
    if (port == out) {
      return "out";
    }
    return super.getNameOf(port);
  }


  /**
   * Builds the embedded blocks and shapes immediately, so they exist before doCreate.
   */
  public Unbatch(Engine engine, Agent owner, AgentList<? extends Unbatch> populationOfOwner) {
    super(engine, owner, populationOfOwner);
    initializeStructure();
  }

  @MireMexInternalCodegenAPI @Override
  public void onOwnerChanged_xjal(){
    super.onOwnerChanged_xjal();
    updateOwnerDependent();
  }

  /**
   * Builds the same structure for an instance whose base structure is set up after construction.
   */
  @MireMexInternalCodegenAPI @Override
  public void instantiateBaseStructure_xjal(){
    super.instantiateBaseStructure_xjal();
    initializeStructure();
  }

  /**
   * Order matters: contents must exist before the pushProtocol hook forwards its value to it, and
   * the level before its shapes.
   */
  @MireMexInternalCodegenAPI
  private void initializeStructure() {
    input = createInputBlock();
    contents = createOutputBuffer();
    createLevel();

    updateOwnerDependent(); 
  }

  @MireMexInternalCodegenAPI
  private void updateOwnerDependent() {
  }

  

  /**
   * Builds no structure itself; the blocks are created later by instantiateBaseStructure_xjal.
   */
  public Unbatch(){
    super();
  }


  /**
   * Marks the parameters as set, then assigns the fields directly, so no change hook fires and
   * contents is not touched.
   */
  public Unbatch(boolean sameAsBatchLocation, InitialLocationType locationType, boolean locationXYZInNetwork, boolean pushProtocol){
      super();

      markParametersAreSet();

      this.sameAsBatchLocation = sameAsBatchLocation;
      this.locationType = locationType;
      this.locationXYZInNetwork = locationXYZInNetwork;
      this.pushProtocol = pushProtocol;
  }





  @MireMexInternalCodegenAPI
  private void prepareCreate(){
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    prepareCreate();

    initPlainVariables();

    createGroups();
    addLevelElements();
    level.initialize();
    presentationGroup = new ShapeTopLevelPresentationGroup(this, true,  0D,  0D,  0D, 0D, new Object[]{level});
    prepareCreate();
    // The icon group collects the body, counters, background, arrow and figure, with an icon
    // offset of (50, 30).
    modelElementsGroup = new ShapeModelElementsGroup(this, (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.processmodeling.Unbatch.icon", "modelElementDescriptors"), new Object[]{body, countersGroup, countersBackground, arrow, arrowLine, figureGroup});
    modelElementsGroup.setIconOffsets(50D, 30D);

    // Each block is configured and given its speed before createAsEmbedded, so it is created with
    // those settings.
    configureInput(input, (TableInput)null);
    setInputSpeed(input, (TableInput)null);
    input.createAsEmbedded();

    configureOutput(contents, (TableInput)null);
    setOutputSpeed(contents, (TableInput)null);
    contents.createAsEmbedded();

    in.map(input.in);
    out.map(contents.out);

    setupInitialConditions_xjal(Unbatch.class);

    initDefaults();
  }

  @MireMexInternalCodegenAPI
  public void setupExt_xjal(AgentExtension ext){
    if(ext instanceof ExtAgentWithSpatialMetrics){
      // setup default speed
      if (ext instanceof ExtWithSpaceType) {
        ExtAgentWithSpatialMetrics spatialMetricsExtension = tryExt(ExtAgentWithSpatialMetrics.class);
        boolean blockHasNoSpaceType = !(spatialMetricsExtension instanceof ExtWithSpaceType);
        // only when this block itself has no space type
        if (blockHasNoSpaceType) {
          ((ExtAgentWithSpatialMetrics)ext).setSpeed(1 / 60.0, MPS);
        } 
      }
    }
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doStart(){
    super.doStart();
    input.startAsEmbedded();
    contents.startAsEmbedded();
  }

  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal(){
    initPlainVariables();
  }

  @MireMexInternalCodegenAPI
  private void initPlainVariables(){
  }

  /**
   * Starts from super's list, or from a new list when super returns null, and appends the input
   * and the buffer.
   */
  @Override
  public List<Object> getEmbeddedObjects() {
    List<Object> result = super.getEmbeddedObjects();
    if (result == null) {
      result = new LinkedList<>();
    }
    result.add(input);
    result.add(contents);
    return result;
  }

  @Override
  public List<? extends Unbatch> agentsInRange(double r){
    return super.agentsInRange(r);
  }

  @Override
  public AgentList<? extends Unbatch> getPopulation() {
    return super.getPopulation();
  }

  @MireMexInternalCodegenAPI
  @Override
  public void onDestroy() {
    in.onDestroy();
    out.onDestroy();  input.onDestroy();
    contents.onDestroy();
    super.onDestroy();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doFinish(){
    super.doFinish();

      input.doFinish();
    contents.doFinish();
  }

}
