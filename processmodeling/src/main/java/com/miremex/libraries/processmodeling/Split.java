/*
 * Models a flowchart block that passes each incoming entity on to its out port and emits a number
 * of newly created copies beside it. Two embedded blocks do the work: a PlainTransfer carries the
 * original from in to out, and a Source set to manual arrivals produces the copies on outCopy.
 * When the transfer reports an entry, the block keeps the original and a running copy index in
 * shared fields and injects one copy at a time. The source's callbacks for entity creation,
 * location, speed, dimensions and population are answered from those fields while each copy is
 * built. A map from each copy to its original and index keeps that pairing until the copy exits,
 * when onExitCopy receives it.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartActivityType;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Port;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 *The Split block creates copies of each incoming entity. The original entity leaves the block via the out port,
 *the copies leave it via the outCopy port.
 */
public class Split<T extends Agent, TCopy extends Agent>
    extends DEBlock {
  /**
   * Forwarded to copySource by configureCopySource during doCreate, and again whenever
   * set_locationType changes it.
   */
  public InitialLocationType locationType;
  public boolean locationXYZInNetwork;
  public boolean addToCustomPopulation;
  /**
   * Filled lazily by getParameterNames; being static, it is shared by every Split instance.
   */
  @MireMexInternalCodegenAPI private static String[] parameterNames;
  /**
   * Original whose copies are being injected; non-null only inside the loop in transferOnEnter,
   * and read by the dimension, population and newEntity callbacks.
   */
  private T currentAgent;
  /**
   * Index of the copy being injected, counting from zero; it is 0 before the first entity arrives
   * and is reset to -1 after each injection loop.
   */
  private int currentCopyIndex;
  /**
   * Aliases of the InitialLocationType values, so the location type can be named through the block
   * class.
   */
  public static final InitialLocationType LOCATION_XYZ = InitialLocationType.LOCATION_XYZ;
  public static final InitialLocationType LOCATION_NOT_SPECIFIED = InitialLocationType.LOCATION_NOT_SPECIFIED;
  public static final InitialLocationType LOCATION_NODE = InitialLocationType.LOCATION_NODE;
  public static final InitialLocationType LOCATION_ATTRACTOR = InitialLocationType.LOCATION_ATTRACTOR;
  public static final InitialLocationType LOCATION_LATLON = InitialLocationType.LOCATION_LATLON;
  public static final InitialLocationType LOCATION_GEO_PLACE = InitialLocationType.LOCATION_GEO_PLACE;
  /**
   * Maps each copy not yet exited from copySource to its original and copy index; createCopy adds
   * entries, copySourceOnExit removes them, and the linked map keeps them in creation order.
   */
  public LinkedHashMap<Object, CopyInfo<T>> infos = new LinkedHashMap<Object, CopyInfo<T>>();
  @MireMexInternalCodegenAPI private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Split.class);
  @MireMexInternalCodegenAPI protected static final int INDEX_NONE = 0;
  /**
   * Embedded source with manual arrivals that builds the copies; outCopy is mapped to its out
   * port.
   */
  @MireMexInternalAPI public Source<TCopy> copySource;
  /**
   * Embedded transfer carrying the original; in and out are mapped to its ports, and its entry
   * callback starts the copy loop.
   */
  @MireMexInternalAPI public PlainTransfer<T> transfer;
  /**
   * One font object is shared by all three counters; the out and outCopy fonts refer to the same
   * instance.
   */
  @MireMexInternalCodegenAPI protected static final Font inCountFont = new Font("SansSerif", Font.PLAIN, 10);
  @MireMexInternalCodegenAPI protected static final Font outCountFont = inCountFont;
  @MireMexInternalCodegenAPI protected static final Font outCopyCountFont = inCountFont;
  protected static final Color lineColor = new Color(0xFF7AA1D9, true);
  @MireMexInternalCodegenAPI protected static final int INDEX_ONE = 1;
  @MireMexInternalCodegenAPI protected static final int INDEX_TWO = 2;
  @MireMexInternalCodegenAPI protected static final int INDEX_THREE = 3;
  /**
   * Ids passed from the counter group and flow line click handlers to onShapeClick, which switches
   * on them.
   */
  @MireMexInternalCodegenAPI protected static final int CLICK_COUNTER_GROUP = 4;
  @MireMexInternalCodegenAPI protected static final int CLICK_FLOW_LINE = 5;
  @MireMexInternalCodegenAPI protected static final int INDEX_SIX = 6;
  @MireMexInternalCodegenAPI protected static final int INDEX_SEVEN = 7;
  @MireMexInternalCodegenAPI protected static final int INDEX_EIGHT = 8;
  @MireMexInternalCodegenAPI protected static final int INDEX_NINE = 9;
  /**
   * Created by createCounterShapes during createLevel, before createShapeGroups puts them into
   * groups in doCreate.
   */
  protected ShapeText inCountText;
  protected ShapeText outCountText;
  protected ShapeText outCopyCountText;
  protected ShapeGroup counterGroup;
  protected ShapePolyLine inFlowLine;
  protected ShapeLine crossLineA;
  protected ShapeLine crossLineB;
  protected ShapeGroup iconGroup;
  /**
   * Single presentation level of the block; levels wraps it for getLevels.
   */
  protected Level mainLevel;
  private Level[] levels;
  protected ShapeTopLevelPresentationGroup presentationGroup;
  protected ShapeModelElementsGroup modelElementsGroup;
  /**
   * Mapped to transfer.in in doCreate; port state animation is switched off for in and out, while
   * outCopy keeps the default.
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this){
    @MireMexInternalLibraryAPI
    public boolean isPortStateAnimated() {
      return false;
    }
  };
  public FlowchartMappedPort out = new FlowchartMappedPort(this){
    @MireMexInternalLibraryAPI
    public boolean isPortStateAnimated() {
      return false;
    }
  };
  /**
   * Mapped to copySource.out in doCreate, so every copy leaves the block here.
   */
  public FlowchartMappedPort outCopy = new FlowchartMappedPort(this);
  /**
   * 
   *The number of copies of the given entity that should be produced.
   */
  public int numberOfCopies(T agent) {
    // Default of one copy per entity. The injection loop runs while the index is below this
    // result, so zero or a negative value yields no copies while the original still passes to out.
    return 1;
  }

  /**
   * 
   *Provides an entity that will exit from the Split block via outCopy port
   */
  public Agent newEntity(T agent, int copyIndex) {
    // Called by createCopy with the original and the current copy index. The result must not be
    // the original itself, and it is cast to TCopy without a check.
    return new Agent();
  }

  /**
   * 
   *The value that indicates whether this split should apply the specified custom dimensions to the copy.
   */
  public boolean changeDimensions(TCopy agent, int copyIndex, T entity) {
    // Default false, so the copies keep their own dimensions unless this is overridden.
    return false;
  }

  /**
   * Protocol methods
   * 
   *Returns the copy's length value.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
  public double length(TCopy agent, int copyIndex, T entity) {
    // Default of 1, read as meters, since the units methods below report METER.
    return 1;
  }

  /**
   * Converts the meter value of the overridable length into the requested units; being final, this
   * conversion cannot be replaced by a subclass.
   */
  public final double length(TCopy agent, int copyIndex, T entity, LengthUnits units) {
    return METER.convertTo(length(agent, copyIndex, entity), units);
  }

  /**
   * Both report meters, matching how length(...) is interpreted here and the unit the embedded
   * source declares for it.
   */
  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsForCodeOf_length() {
    return METER;
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsOf_length() {
    return METER;
  }

  /**
   * Protocol methods
   * 
   *Returns the copy's width value.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
  public double width(TCopy agent, int copyIndex, T entity) {
    return 1;
  }

  /**
   * Same meter-to-units conversion as for length, applied to the overridable width.
   */
  public final double width(TCopy agent, int copyIndex, T entity, LengthUnits units) {
    return METER.convertTo(width(agent, copyIndex, entity), units);
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsForCodeOf_width() {
    return METER;
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsOf_width() {
    return METER;
  }

  /**
   * Protocol methods
   * 
   *Returns the copy's height value.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
  public double height(TCopy agent, int copyIndex, T entity) {
    return 1;
  }

  /**
   * Same meter-to-units conversion as for length, applied to the overridable height.
   */
  public final double height(TCopy agent, int copyIndex, T entity, LengthUnits units) {
    return METER.convertTo(height(agent, copyIndex, entity), units);
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsForCodeOf_height() {
    return METER;
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsOf_height() {
    return METER;
  }

  /**
   * @see InitialLocationType
   * Parameter
   * 
   *The initial location type for the copy entities.
   */
  @MireMexInternalCodegenAPI
  public InitialLocationType _locationType_DefaultValue_xjal() {
    return LOCATION_NOT_SPECIFIED;
  }

  /**
   * Returns early on an unchanged value, so onChange fires only on a real change; otherwise
   * copySource is updated before onChange runs.
   */
  public void set_locationType(final InitialLocationType locationType) {
    if( locationType == this.locationType )
       return;
    InitialLocationType previousLocationType = this.locationType;
    this.locationType = locationType;
    setCopySourceLocationType(previousLocationType);
    onChange();
  }

  /**
   * Pushes the current field value into copySource.
   */
  protected void pushLocationType() {
    setCopySourceLocationType(locationType);
  }

  @MireMexInternalCodegenAPI
  protected void setCopySourceLocationType(InitialLocationType type) {
    InitialLocationType locationType = this.locationType;
    copySource.set_locationType(locationType);
  }

  /**
   * 
   *The initial coordinate.
   * 
   * This function is called when the copy is created.
   */
  public double locationX(TCopy agent, int copyIndex) {
    // Reached through copySource during injection with the current copy index; the defaults place
    // copies at the origin.
    return 0;
  }

  /**
   * 
   *The initial coordinate.
   * 
   * This function is called when the copy is created.
   */
  public double locationY(TCopy agent, int copyIndex) {
    return 0;
  }

  /**
   * 
   *The initial coordinate.
   * 
   * This function is called when the copy is created.
   */
  public double locationZ(TCopy agent, int copyIndex) {
    return 0;
  }

  /**
   * 
   *The latitude in degrees of the copy's initial location.
   */
  public double locationLatitude(TCopy agent, int copyIndex) {
    // Default of 0 degrees, used only when the location type reads coordinates this way.
    return 0;
  }

  /**
   * 
   *The longitude in degrees of the copy's initial location.
   */
  public double locationLongitude(TCopy agent, int copyIndex) {
    return 0;
  }

  /**
   * 
   *The place specified as a named geographical location.
   */
  public String locationGeoPlaceName(TCopy agent, int copyIndex) {
    // Default null, meaning no place name is supplied.
    return null;
  }

  /**
   * Parameter
   * 
   *The value that indicates whether the initial x and y values are in the network's local coordinate system.
   */
  @MireMexInternalCodegenAPI
  public boolean _locationXYZInNetwork_DefaultValue_xjal() {
    return false;
  }

  /**
   * Same pattern as set_locationType: unchanged values are ignored, and a change reaches
   * copySource before onChange.
   */
  public void set_locationXYZInNetwork(final boolean locationXYZInNetwork) {
    if( locationXYZInNetwork == this.locationXYZInNetwork )
       return;
    boolean previousLocationXYZInNetwork = this.locationXYZInNetwork;
    this.locationXYZInNetwork = locationXYZInNetwork;
    setCopySourceLocationXYZInNetwork(previousLocationXYZInNetwork);
    onChange();
  }

  protected void pushLocationXYZInNetwork() {
    setCopySourceLocationXYZInNetwork(locationXYZInNetwork);
  }

  @MireMexInternalCodegenAPI
  protected void setCopySourceLocationXYZInNetwork(boolean value) {
    boolean locationXYZInNetwork = this.locationXYZInNetwork;
    copySource.set_locationXYZInNetwork(locationXYZInNetwork);
  }

  /**
   * 
   *The network of the copy's initial location.
   */
  public INetwork locationNetwork(TCopy agent, int copyIndex) {
    // The network, level, node and attractor callbacks all default to null and are reached only
    // through copySource with the current copy index.
    return null;
  }

  /**
   * 
   *Returns the location level.
   * 
   * This function is called when the copy is created.
   */
  public Level locationLevel(TCopy agent, int copyIndex) {
    return null;
  }

  /**
   * 
   *The copy's initial location, specified as a network node.
   * 
   * This function is called when the copy is created.
   */
  public INode locationNode(TCopy agent, int copyIndex) {
    return null;
  }

  /**
   * 
   *The copy's initial location, specified as an network attractor.
   * 
   * This function is called when the copy is created.
   */
  public Attractor locationAttractor(TCopy agent, int copyIndex) {
    return null;
  }

  /**
   * 
   *The copy's speed.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
  public double speed(TCopy agent, int copyIndex) {
    // Default of 10 meters per second, the same value configureCopySourceSpeed sets on the source.
    return 10;
  }

  /**
   * Converts the meters-per-second value of the overridable speed into the requested units.
   */
  public final double speed(TCopy agent, int copyIndex, SpeedUnits units) {
    return MPS.convertTo(speed(agent, copyIndex), units);
  }

  @MireMexInternalCodegenAPI
  public SpeedUnits getUnitsForCodeOf_speed() {
    return MPS;
  }

  @MireMexInternalCodegenAPI
  public SpeedUnits getUnitsOf_speed() {
    return MPS;
  }

  /**
   * Parameter
   * 
   *The value that indicates whether created entities must be added to a customized population.
   */
  @MireMexInternalCodegenAPI
  public boolean _addToCustomPopulation_DefaultValue_xjal() {
    return false;
  }

  /**
   * Same pattern as the other setters: unchanged values are ignored, and a change reaches
   * copySource before onChange.
   */
  public void set_addToCustomPopulation(final boolean addToCustomPopulation) {
    if( addToCustomPopulation == this.addToCustomPopulation )
       return;
    boolean previousAddToCustomPopulation = this.addToCustomPopulation;
    this.addToCustomPopulation = addToCustomPopulation;
    setCopySourceAddToCustomPopulation(previousAddToCustomPopulation);
    onChange();
  }

  protected void pushAddToCustomPopulation() {
    setCopySourceAddToCustomPopulation(addToCustomPopulation);
  }

  @MireMexInternalCodegenAPI
  protected void setCopySourceAddToCustomPopulation(boolean value) {
    boolean addToCustomPopulation = this.addToCustomPopulation;
    copySource.set_addToCustomPopulation(addToCustomPopulation);
  }

  /**
   * Protocol methods
   * 
   *Returns the custom population to which the copy must be added.
   */
  public AgentList population(TCopy agent, int copyIndex, T entity) {
    // Default null; reached through copySourcePopulation, which also passes the original of the
    // copy.
    return null;
  }

  /**
   * Hook run when the transfer reports an entity at its entry.
   */
  public void onAtEnter(T agent) {
  }

  /**
   * Receives the copy together with the index and original recorded in infos when it was created.
   */
  public void onExitCopy(TCopy agent, int copyIndex, T entity) {
  }

  /**
   * Called from transferOnEnter for the original before any of its copies is injected.
   */
  public void onExit(T agent) {
  }

  /**
   * Assigns the fields directly, not through the setters, so copySource is not touched here;
   * configureCopySource copies these values into it later in doCreate.
   */
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    locationType = _locationType_DefaultValue_xjal();
    locationXYZInNetwork = _locationXYZInNetwork_DefaultValue_xjal();
    addToCustomPopulation = _addToCustomPopulation_DefaultValue_xjal();
  }

  @Override
  public boolean setParameter(String name, Object value, boolean isDimensionless) {
    switch (name.hashCode()) {
      case -58277745:
        if (name.equals("locationType")) {
          if (isDimensionless) {
            set_locationType(((InitialLocationType)value));
          }
          else {
            this.locationType = ((InitialLocationType)value);
          }
          return true;
        }
        break;
      case -62891003:
        if (name.equals("locationXYZInNetwork")) {
          if (isDimensionless) {
            set_locationXYZInNetwork(((Boolean)value));
          }
          else {
            this.locationXYZInNetwork = ((Boolean)value);
          }
          return true;
        }
        break;
      case 1867590842:
        if (name.equals("addToCustomPopulation")) {
          if (isDimensionless) {
            set_addToCustomPopulation(((Boolean)value));
          }
          else {
            this.addToCustomPopulation = ((Boolean)value);
          }
          return true;
        }
        break;
    }
    return super.setParameter(name, value, isDimensionless);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getParameter(String name) {
    switch (name.hashCode()) {
      case -58277745:
        if (name.equals("locationType")) {
          return ((T)locationType);
        }
        break;
      case -62891003:
        if (name.equals("locationXYZInNetwork")) {
          return ((T)(Boolean)locationXYZInNetwork);
        }
        break;
      case 1867590842:
        if (name.equals("addToCustomPopulation")) {
          return ((T)(Boolean)addToCustomPopulation);
        }
        break;
    }
    return super.getParameter(name);
  }

  @Override
  public String[] getParameterNames() {
    // Built once from the superclass names plus this block's three, then cached in the static
    // field, so every later call returns the same array and callers must not modify it.
    String[] names = parameterNames;
    if (names == null) {
      List<String> __names__ = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
      __names__.add("locationType");
      __names__.add("locationXYZInNetwork");
      __names__.add("addToCustomPopulation");
      names = __names__.toArray(new String[__names__.size()]);
      parameterNames = names;
    }
    return names;
  }

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  /**
   * Compares by reference against the two embedded blocks and otherwise defers to the superclass.
   */
  public String getNameOf(Agent agent) {
    if (agent == copySource) {
      return "copySource";
    }
    else if (agent == transfer) {
      return "transfer";
    }
    else {
      return super.getNameOf(agent);
    }
  }

  public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
    return super.getAnimationSettingsOf(agent);
  }

  public String getNameOf(AgentList<?> list) {
    return super.getNameOf(list);
  }

  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
    return super.getAnimationSettingsOf(list);
  }

  /**
   * Builds the embedded source as an anonymous subclass whose callbacks forward to the copySource
   * methods below, which add the current copy index and original. Speed is declared in meters per
   * second and the dimensions in meters, matching what those methods return.
   */
  protected Source<TCopy> createCopySource() {
    return new Source<TCopy>(getEngine(),this,null) {
        @MireMexInternalCodegenAPI
        public boolean isLoggingToDB(LoggingType type) {
          return false;
        }

        public double locationX(TCopy agent) {
          return Split.this.copySourceLocationX(this, agent);
        }

        public double locationY(TCopy agent) {
          return Split.this.copySourceLocationY(this, agent);
        }

        public double locationZ(TCopy agent) {
          return Split.this.copySourceLocationZ(this, agent);
        }

        public double locationLatitude(TCopy agent) {
          return Split.this.copySourceLatitude(this, agent);
        }

        public double locationLongitude(TCopy agent) {
          return Split.this.copySourceLongitude(this, agent);
        }

        public String locationGeoPlaceName(TCopy agent) {
          return Split.this.copySourceGeoPlaceName(this, agent);
        }

        public INetwork locationNetwork(TCopy agent) {
          return Split.this.copySourceNetwork(this, agent);
        }

        public Level locationLevel(TCopy agent) {
          return Split.this.copySourceLevel(this, agent);
        }

        public INode locationNode(TCopy agent) {
          return Split.this.copySourceNode(this, agent);
        }

        public Attractor locationAttractor(TCopy agent) {
          return Split.this.copySourceAttractor(this, agent);
        }

        public double speed(TCopy agent) {
          return Split.this.copySourceSpeed(this, agent);
        }

        @MireMexInternalCodegenAPI
        public SpeedUnits getUnitsForCodeOf_speed() {
          return MPS;
        }

        // Each injection asks for its entity here; createCopy builds it and records it in infos.
        public Agent newEntity() {
          return Split.this.copySourceNewEntity(this);
        }

        public boolean changeDimensions(TCopy agent) {
          return Split.this.copySourceChangeDimensions(this, agent);
        }

        public double length(TCopy agent) {
          return Split.this.copySourceLength(this, agent);
        }

        @MireMexInternalCodegenAPI
        public LengthUnits getUnitsForCodeOf_length() {
          return METER;
        }

        public double width(TCopy agent) {
          return Split.this.copySourceWidth(this, agent);
        }

        @MireMexInternalCodegenAPI
        public LengthUnits getUnitsForCodeOf_width() {
          return METER;
        }

        public double height(TCopy agent) {
          return Split.this.copySourceHeight(this, agent);
        }

        @MireMexInternalCodegenAPI
        public LengthUnits getUnitsForCodeOf_height() {
          return METER;
        }

        public AgentList population(TCopy agent) {
          return Split.this.copySourcePopulation(this, agent);
        }

        // Forwards each copy's exit so its infos entry can be consumed.
        public void onExit(TCopy agent) {
          Split.this.copySourceOnExit(this, agent);
        }

      };
  }

  /**
   * Sets manual arrivals, so copies appear only when transferOnEnter calls inject. The three block
   * parameters come from this block's fields, and every other setting takes the source's own
   * default. The input argument is not read.
   */
  private void configureCopySource(Source<TCopy> source, TableInput input) {
    source.arrivalType = Source.MANUAL;
    source.rate = source._rate_DefaultValue_xjal();
    source.firstArrivalMode = source._firstArrivalMode_DefaultValue_xjal();
    source.firstArrivalTime = source._firstArrivalTime_DefaultValue_xjal();
    source.rateSchedule = source._rateSchedule_DefaultValue_xjal();
    source.modifyRate = source._modifyRate_DefaultValue_xjal();
    source.arrivalSchedule = source._arrivalSchedule_DefaultValue_xjal();
    source.setAgentParametersFromDB = source._setAgentParametersFromDB_DefaultValue_xjal();
    source.databaseTable = source._databaseTable_DefaultValue_xjal();
    source.multipleEntitiesPerArrival = source._multipleEntitiesPerArrival_DefaultValue_xjal();
    source.limitArrivals = source._limitArrivals_DefaultValue_xjal();
    source.maxArrivals = source._maxArrivals_DefaultValue_xjal();
    source.locationType = locationType;
    source.locationXYZInNetwork = locationXYZInNetwork;
    source.enableCustomStartTime = source._enableCustomStartTime_DefaultValue_xjal();
    source.startTime = source._startTime_DefaultValue_xjal();
    source.addToCustomPopulation = addToCustomPopulation;
    source.pushProtocol = source._pushProtocol_DefaultValue_xjal();
    source.discardHangingEntities = source._discardHangingEntities_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void configureCopySourceSpeed(Source<TCopy> source, TableInput input) {
    source.setSpeed(10, MPS);
  }

  /**
   * Forwards the transfer's at-entry and entry callbacks to this block; the entry callback is
   * where copies are made.
   */
  protected PlainTransfer<T> createTransfer() {
    return new PlainTransfer<T>(getEngine(),this,null) {
        @MireMexInternalCodegenAPI
        public boolean isLoggingToDB(LoggingType type) {
          return false;
        }

        public void onAtEnter(T agent) {
          Split.this.transferOnAtEnter(this, agent);
        }

        public void onEnter(T agent) {
          Split.this.transferOnEnter(this, agent);
        }

      };
  }

  /**
   * Leaves the transfer at its own settings; the input argument is not read.
   */
  private void configureTransfer(PlainTransfer<T> transfer, TableInput input) {
  }

  @MireMexInternalCodegenAPI
  private void configureTransferSpeed(PlainTransfer<T> transfer, TableInput input) {
    transfer.setSpeed(10, MPS);
  }

  /**
   * These location callbacks ignore the source argument and pass the copy with currentCopyIndex,
   * so they give meaningful indices only while transferOnEnter is injecting.
   */
  private double copySourceLocationX(Source<TCopy> source, TCopy agent) {
    return locationX(agent, currentCopyIndex);
  }

  private double copySourceLocationY(Source<TCopy> source, TCopy agent) {
    return locationY(agent, currentCopyIndex);
  }

  private double copySourceLocationZ(Source<TCopy> source, TCopy agent) {
    return locationZ(agent, currentCopyIndex);
  }

  private double copySourceLatitude(Source<TCopy> source, TCopy agent) {
    return locationLatitude(agent, currentCopyIndex);
  }

  private double copySourceLongitude(Source<TCopy> source, TCopy agent) {
    return locationLongitude(agent, currentCopyIndex);
  }

  private String copySourceGeoPlaceName(Source<TCopy> source, TCopy agent) {
    return locationGeoPlaceName(agent, currentCopyIndex);
  }

  private INetwork copySourceNetwork(Source<TCopy> source, TCopy agent) {
    return locationNetwork(agent, currentCopyIndex);
  }

  private Level copySourceLevel(Source<TCopy> source, TCopy agent) {
    return locationLevel(agent, currentCopyIndex);
  }

  private INode copySourceNode(Source<TCopy> source, TCopy agent) {
    return locationNode(agent, currentCopyIndex);
  }

  private Attractor copySourceAttractor(Source<TCopy> source, TCopy agent) {
    return locationAttractor(agent, currentCopyIndex);
  }

  /**
   * Asks for the speed in meters per second, the unit the source declares, so an override written
   * in meters per second passes through unchanged.
   */
  private double copySourceSpeed(Source<TCopy> source, TCopy agent) {
    return speed(agent, currentCopyIndex, MPS);
  }

  private Agent copySourceNewEntity(Source<TCopy> source) {
    return createCopy();
  }

  private boolean copySourceChangeDimensions(Source<TCopy> source, TCopy agent) {
    // The dimension and population callbacks also pass currentAgent, so they too depend on an
    // injection being in progress.
    return changeDimensions(agent, currentCopyIndex, currentAgent);
  }

  private double copySourceLength(Source<TCopy> source, TCopy agent) {
    return length(agent, currentCopyIndex, currentAgent);
  }

  private double copySourceWidth(Source<TCopy> source, TCopy agent) {
    return width(agent, currentCopyIndex, currentAgent);
  }

  private double copySourceHeight(Source<TCopy> source, TCopy agent) {
    return height(agent, currentCopyIndex, currentAgent);
  }

  private AgentList copySourcePopulation(Source<TCopy> source, TCopy agent) {
    return population(agent, currentCopyIndex, currentAgent);
  }

  private void copySourceOnExit(Source<TCopy> source, TCopy agent) {
    // Uses the stored index and original rather than currentCopyIndex and currentAgent, which
    // change with each injection and are reset after the loop. Removing the entry keeps infos
    // limited to copies still inside copySource.
    CopyInfo<T> info = infos.remove(agent);
    onExitCopy(agent, info.copyIndex, info.agent);
  }

  private void transferOnAtEnter(PlainTransfer<T> transfer, T agent) {
    // Forwards the transfer's at-entry event to the overridable hook.
    onAtEnter(agent);
  }

  // Injects the copies one by one; the copy source callbacks read the current original and copy index
  private void transferOnEnter(PlainTransfer<T> transfer, T agent) {
    onExit(agent);
    // Evaluated once before the loop, so the number of copies is fixed for this entity.
    final int numberOfCopies = numberOfCopies(agent);
    currentAgent = agent;
    // Example: if numberOfCopies returns 3, inject runs three times with currentCopyIndex at 0, 1
    // and 2, and each newEntity, location and dimension callback sees that index and this
    // original.
    for( currentCopyIndex = 0; currentCopyIndex < numberOfCopies; ++currentCopyIndex ) {
      copySource.inject(1);
    }
    // Clearing the fields marks that no injection is in progress; currentCopyIndex ends at -1, not
    // at the copy count.
    currentAgent = null;
    currentCopyIndex = -1;
  }

  /**
   * Lists the block name and its three ports, one per line, with no newline after the last port.
   */
  public String toString() {
    String result;
    result = getFullName() + ": Split\n";
    result += Messages.get(Messages.PORT_IN) + in + "\n";
    result += Messages.get(Messages.PORT_OUT) + out + "\n";
    result += Messages.get(Messages.PORT_OUT_COPY) + outCopy;
    return result;
  }

  private TCopy createCopy() {
    // Called from the source's newEntity callback during inject. Returning the original as its own
    // copy is reported through error, and then the copy's original and index are recorded for
    // onExitCopy. The cast to TCopy is unchecked, so a different type is only detected where the
    // copy is used as TCopy.
    Agent agent = newEntity(currentAgent, currentCopyIndex);

    if( agent == currentAgent )
       error("Copy can't be the same as the incoming entity");
    infos.put(agent, new CopyInfo<T>(currentAgent, currentCopyIndex));
    return (TCopy)agent;
  }

  @MireMexInternalAPI
  public FlowchartActivityType defaultAgentActivityType() {
    // Agents inside the block are reported as waiting.
    return FlowchartActivityType.WAIT;
  }

  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return false;
  }

  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
    return super.isEmbeddedAgentPresentationVisible(agent);
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowXCoords() {
    return new double[] {0
      , 20
      , 22
      , 22
      , 19
      , -2};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowYCoords() {
    return new double[] {0
      , 0
      , 1
      , 21
      , 22
      , 2};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowZCoords() {
    return new double[] {0
      , 0
      , 0
      , 0
      , 0
      , 0};
  }

  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    // Adds no shapes; the presentation reaches the level through presentationGroup and the icon
    // through modelElementsGroup in doCreate.
    mainLevel.addAll(
      );
  }

  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int id, int index, double x, double y) {
    // A click on the counter group hides the counters, and a click on the flow line toggles them.
    // Both handled cases return false, and other ids go to the superclass.
    switch( id ) {
      case CLICK_COUNTER_GROUP:
        ShapeGroup counterGroup = this.counterGroup;
        setCountersVisible(false);

        break;
      case CLICK_FLOW_LINE:
        ShapePolyLine inFlowLine = this.inFlowLine;
        if( !isCountersVisible() )
           setCountersVisible(true);
        else
           setCountersVisible(false);

        break;
      default:
        return super.onShapeClick( id, index, x, y );
    }
    return false;
  }

  @MireMexInternalCodegenAPI
  private void updateInCountText(ShapeText text) {
    // Rerun on each dynamic update: places the in counter at the group origin and shows
    // in.count().
    text.setX(
      0);
    text.setY(
      0);
    text.setText(
      in.count());
  }

  @MireMexInternalCodegenAPI
  private void updateOutCountText(ShapeText text) {
    // The out counter sits 24 units to the right of the in counter.
    text.setX(
      24);
    text.setY(
      0);
    text.setText(
      out.count());
  }

  @MireMexInternalCodegenAPI
  private void updateOutCopyCountText(ShapeText text) {
    // The copy counter sits under the out counter, 20 units lower.
    text.setX(
      24);
    text.setY(
      20);
    text.setText(
      outCopy.count());
  }

  @MireMexInternalCodegenAPI
  private void updateCountersVisibility(ShapeGroup group) {
    // Shows the counter group only while counters are switched on.
    group.setVisible(
      isCountersVisible());
  }

  @MireMexInternalCodegenAPI
  private void updateInFlowLineFill(ShapePolyLine line) {
    // The arrow takes the active color once in.count() is above zero, and the inactive one before
    // that.
    line.setFillColor(
      ShapeColors.activityColor(in.count() > 0));
  }

  public Level[] getLevels() {
    // Holds only mainLevel, set in createLevel.
    return levels;
  }

  @MireMexInternalCodegenAPI
  private void createCounterShapes() {
    inCountText = new ShapeText(SHAPE_DRAW_2D,true,15,-1,0,0
        ,UtilitiesColor.blue
        ,"0"
        ,inCountFont
        ,ALIGNMENT_RIGHT) {
        public void updateDynamicProperties() {
          Split.this.updateInCountText(this);
          super.updateDynamicProperties();
        }

      };
    outCountText = new ShapeText(SHAPE_DRAW_2D,true,13,1,0,0
        ,UtilitiesColor.blue
        ,"0"
        ,outCountFont
        ,ALIGNMENT_LEFT) {
        public void updateDynamicProperties() {
          Split.this.updateOutCountText(this);
          super.updateDynamicProperties();
        }

      };
    outCopyCountText = new ShapeText(SHAPE_DRAW_2D,true,14,5,0,0
        ,UtilitiesColor.blue
        ,"0"
        ,outCopyCountFont
        ,ALIGNMENT_LEFT) {
        public void updateDynamicProperties() {
          Split.this.updateOutCopyCountText(this);
          super.updateDynamicProperties();
        }

      };
    inFlowLine = new ShapePolyLine(SHAPE_DRAW_2D,true,50,49,0,null
        ,lineColor
        ,6,arrowXCoords()
        ,arrowYCoords()
        ,arrowZCoords()
        ,true,10.0,1.0,LINE_STYLE_SOLID) {
        public void updateDynamicProperties() {
          Split.this.updateInFlowLineFill(this);
          super.updateDynamicProperties();
        }

        @MireMexInternalCodegenAPI
        public boolean onClick(double x, double y) {
          return Split.this.onShapeClick(CLICK_FLOW_LINE, 0, x, y);
        }

      };
    crossLineA = new ShapeLine(SHAPE_DRAW_2D,true,-1,2,0
        ,UtilitiesColor.white
        ,0.0
        ,-6,0,2,10
        ,LINE_STYLE_SOLID);
    crossLineB = new ShapeLine(SHAPE_DRAW_2D,true,-4,-1,0
        ,UtilitiesColor.white
        ,6.0
        ,0,0,2,10
        ,LINE_STYLE_SOLID);
  }

  @MireMexInternalCodegenAPI
  private void createShapeGroups() {
    counterGroup = new ShapeGroup(this,SHAPE_DRAW_2D,true,50,50,0,0,new Object[] {inCountText
        ,outCountText
        ,outCopyCountText}) {
          public void updateDynamicProperties() {
            Split.this.updateCountersVisibility(this);
            super.updateDynamicProperties();
          }

          @MireMexInternalCodegenAPI
          public boolean onClick(double x, double y) {
            return Split.this.onShapeClick(CLICK_COUNTER_GROUP, 0, x, y);
          }

        };
    iconGroup = new ShapeGroup(this,SHAPE_DRAW_2D,true,68,63,0,0,new Object[] {crossLineA
        ,crossLineB});
  }

  @MireMexInternalCodegenAPI
  private void finishShapes() {
  }

  private void createLevel() {
    // Creates the single level and the counter shapes that later go into it.
    mainLevel = new Level(this,"level",SHAPE_DRAW_2D3D,0.0
        ,true,true);
    levels = new Level[] {mainLevel};
    createCounterShapes();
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
  public String getNameOf(Port<?, ?> port) {
    if (port == in) {
      return "in";
    }
    else if (port == out) {
      return "out";
    }
    else if (port == outCopy) {
      return "outCopy";
    }
    else {
      return super.getNameOf(port);
    }
  }

  /**
   * Builds the embedded source, the transfer, the level and the shapes immediately.
   */
  public Split(Engine engine, Agent owner, AgentList<? extends Split> ownerPop) {
    super( engine, owner, ownerPop );
    createBaseStructure();
  }

  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    initStructure();
  }

  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    createBaseStructure();
  }

  @MireMexInternalCodegenAPI
  private void createBaseStructure() {
    copySource = createCopySource();
    transfer = createTransfer();
    createLevel();
    initStructure();
  }

  @MireMexInternalCodegenAPI
  private void initStructure() {
  }

  /**
   * Builds nothing; doCreate dereferences copySource, transfer, mainLevel and the counter shapes,
   * so instantiateBaseStructure_xjal must run first.
   */
  public Split() {
  }

  /**
   * Only stores the parameters and marks them as set; the values reach copySource when doCreate
   * calls configureCopySource, and the base structure still has to be built as for the no-argument
   * constructor.
   */
  public Split(InitialLocationType locationType, boolean locationXYZInNetwork, boolean addToCustomPopulation) {
    markParametersAreSet();
    this.locationType = locationType;
    this.locationXYZInNetwork = locationXYZInNetwork;
    this.addToCustomPopulation = addToCustomPopulation;
  }

  @MireMexInternalCodegenAPI
  private void prepareCreate() {
  }

  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    prepareCreate();
    initPlainVariables();
    createShapeGroups();
    addLevelElements();
    mainLevel.initialize();
    presentationGroup = new ShapeTopLevelPresentationGroup(this,true,0,0,0,0,new Object[] {mainLevel});
    prepareCreate();
    modelElementsGroup = new ShapeModelElementsGroup(this,(ModelElementDescriptor[])getElementProperty("com.miremex.libraries.processmodeling.Split.icon","modelElementDescriptors"),new Object[] {counterGroup
        ,inFlowLine
        ,iconGroup});
    modelElementsGroup.setIconOffsets(50.0,40.0);
    configureCopySource(copySource, (TableInput)null);
    configureCopySourceSpeed(copySource, (TableInput)null);
    copySource.createAsEmbedded();

    configureTransfer(transfer, (TableInput)null);
    configureTransferSpeed(transfer, (TableInput)null);
    transfer.createAsEmbedded();

    outCopy.map(copySource.out);
    in.map(transfer.in);
    out.map(transfer.out);
    setupInitialConditions_xjal(Split.class);
    finishShapes();
  }

  @MireMexInternalCodegenAPI
  public void setupExt_xjal(AgentExtension ext) {
    if(  !(ext instanceof ExtAgentWithSpatialMetrics) || !(ext instanceof ExtWithSpaceType) || (tryExt( ExtAgentWithSpatialMetrics.class ) instanceof ExtWithSpaceType) )
       return;
    ((ExtAgentWithSpatialMetrics)ext).setSpeed(0.016666666666666666,MPS);
  }

  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    copySource.startAsEmbedded();
    transfer.startAsEmbedded();
  }

  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    initPlainVariables();
  }

  @MireMexInternalCodegenAPI
  private void initPlainVariables() {
  }

  public List<Object> getEmbeddedObjects() {
    // The superclass may return null, in which case a new list is used; the source and transfer
    // are appended to whichever list results.
    List<Object> result = super.getEmbeddedObjects();
    if(  result == null )
       result = new LinkedList<Object>();
    result.add( copySource );
    result.add( transfer );
    return result;
  }

  public AgentList<? extends Split> getPopulation() {
    return super.getPopulation();
  }

  public List<? extends Split> agentsInRange(double x) {
    return super.agentsInRange( x );
  }

  @MireMexInternalCodegenAPI
  public void onDestroy() {
    in.onDestroy();
    out.onDestroy();
    outCopy.onDestroy();
    copySource.onDestroy();
    transfer.onDestroy();
    super.onDestroy();
  }

  @MireMexInternalCodegenAPI
  public void doFinish() {
    super.doFinish();
    copySource.doFinish();
    transfer.doFinish();
  }

  /**
   * Pairs a copy with the original it came from and its index among that original's copies; both
   * fields are final and set once by createCopy. It is Serializable with a fixed serialVersionUID.
   */
  private static class CopyInfo<T>
      implements Serializable {
    final T agent;
    final int copyIndex;
    @MireMexInternalCodegenAPI private static final long serialVersionUID = 2308274035659476818L;

    private CopyInfo(T agent, int copyIndex) {
      this.agent = agent;
      this.copyIndex = copyIndex;
    }

  }

}
