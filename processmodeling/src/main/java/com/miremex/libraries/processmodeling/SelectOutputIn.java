/*
 * Routes each agent that enters the embedded input block to one of the SelectOutputOut blocks that
 * registered with this block. Outputs join a list through registerOutput; on the first routing
 * decision prepareOutputs wraps that list as unmodifiable and allocates a weight array, so later
 * registrations raise a model error. In probabilistic mode every output's probabilityOf is summed
 * and a uniform draw picks an output by cumulative weight; otherwise the overridable choice method
 * names the output directly, and it must point back to this block. The remaining code builds the
 * count label, count bar and toggle arrow shapes and drives the lifecycle: initializeBlocks
 * creates the input block and levels, doCreate builds the shape groups and maps the in port, and
 * doStart starts the input block.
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
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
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
import com.miremex.engine.presentation.ViewArea;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The "Select Output" block helps to select one Output block (via SelectOutputOut block) for an
 * entered agent. Based on the <code>conditionIsProbabilistic</code> parameter, "Select Output"
 * block can select one of the connected to it "Select Output" blocks(SelectOutputOut) either by
 * user-defined probabilities specified in the same SelectOutputOut block, or by returning a
 * SelectOutputOut directly.
 */
public class SelectOutputIn<T extends Agent> extends DEBlock
{

  /**
   * If true, the output block will be select for an entered agent probabilistically.
   */
  public boolean conditionIsProbabilistic;

  /**
   * Whether the choice may differ each time it is made for the same agent (it depends on the model's
   * state, not only on the agent). It is made anew for each agent that enters.
   */
  public boolean choiceIsVolatile;

  /**
   * Shared by every instance because it is static; getParameterNames fills it on first use and
   * then returns the same array each time.
   */
  @MireMexInternalCodegenAPI private static String[] parameterNamesCache;

  private boolean built;

  /**
   * The list ({@link SelectOutputOut} elements) to select from.
   */
  private List<SelectOutputOut<?>> outputs;

  /**
   * The pre-allocated array for probability-based weights.
   */
  private double[] weights;

  /**
   * Built once per class when the class loads; getElementDesciptors returns this same map to every
   * instance.
   */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors =
     createElementDescriptors(SelectOutputIn.class);

  @MireMexInternalCodegenAPI
  protected static final int OUTPUT_INDEX_DEFAULT = 0;

  /**
   * Embedded block that receives the entering agents.
   */
  @MireMexInternalAPI
  public InputBlock<T> input;

  /**
   * Registered under the key "_origin_VA" by getViewAreas.
   */
  public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);
  @MireMexInternalCodegenAPI
  protected static final Font labelFont = new Font("SansSerif", 0, 10);
  /**
   * Built from a packed color int with its alpha flag set, and passed to the count bar polyline in
   * createShapes.
   */
  protected static final Color highlightColor = new Color(-11362349, true);
  /**
   * The SHAPE_ID constants are the tags that the click handlers in createShapes and
   * createCountGroup pass to onShapeClick, which picks its action by tag.
   */
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_TOGGLE_AREA = 1;
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_ARROW = 2;
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_COUNT_GROUP = 3;
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_COUNT_BAR = 4;
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_TOGGLE_ARROW = 5;
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_CONNECTOR = 6;
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_LEVEL = 7;
  /**
   * These shape fields are filled by createShapes, except countGroup, which createCountGroup fills
   * later in doCreate.
   */
  protected ShapePolyLine toggleArea;
  protected ShapeText countLabel;
  protected ShapeGroup countGroup;
  protected ShapePolyLine countBar;
  protected ShapePolyLine toggleArrow;
  protected ShapeLine connectorLine;
  protected Level mainLevel;
  /**
   * Holds only mainLevel; set by createLevels and returned by getLevels.
   */
  private Level[] levels;
  /**
   * Both groups stay null until doCreate builds them.
   */
  protected ShapeTopLevelPresentationGroup presentationGroup;
  protected ShapeModelElementsGroup modelElementsGroup;

  /**
   * Landing port of the "Select Output" block.
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this);

  /**
   * Default value of the conditionIsProbabilistic parameter.
   */
  @MireMexInternalCodegenAPI
  public boolean _conditionIsProbabilistic_DefaultValue_xjal()
  {
    // Routing is probabilistic unless a model sets the parameter otherwise.
    return true;
  }

  // convenience setters
  public void set_conditionIsProbabilistic(boolean conditionIsProbabilistic)
  {
    // The early return means onConditionModeChanged and onChange run only on a real change of
    // value.
    if (conditionIsProbabilistic == this.conditionIsProbabilistic)
    {
      return;
    }
    boolean old = this.conditionIsProbabilistic;
    this.conditionIsProbabilistic = conditionIsProbabilistic;
    onConditionModeChanged(old);
    onChange();
  }

  /**
   * Calls onConditionModeChanged with the current value of conditionIsProbabilistic.
   */
  protected void applyConditionMode()
  {
    // Passes the current value, whereas set_conditionIsProbabilistic passes the value held before
    // the change.
    onConditionModeChanged(conditionIsProbabilistic);
  }

  /**
   * Called when conditionIsProbabilistic is changed; does nothing by default.
   */

  @MireMexInternalCodegenAPI
  protected void onConditionModeChanged(boolean oldValue)
  {
    // nothing to do: apply to subclass
  }


  /**
   * This method is invoked when conditionIsProbabilistic is == false, it decides which output
   * block to use. By default returns null, which is reported as an error; the returned block
   * should be a SelectOutputOut connected with this block.<br><br> Parameter: <b>T agent -</b> the
   * agent for which the output decision is to be made.
   *
   * @param agent The agent being routed.
   */
  public SelectOutputOut choice(T agent)
  {
    // With conditionIsProbabilistic false, selectOutputBlock rejects this null with a model error,
    // so deterministic routing depends on an override that returns one of this block's own
    // outputs.
    return null;
  }

  /**
   * This method is called when some agent enters the "Select Output" block. Here you can write any
   * additional logic to process entered agents.<br><br> Parameter: <b>T agent -</b> the agent being
   * processed by "Select Output" block.
   *
   * @param agent The agent to process in "Select Output".
   */
  public void onEnter(T agent)
  {
  }

  /**
   * User-set parameters setter method which sets all the values to the default values.
   */
  @Override
  public void setParametersToDefaultValues()
  {
    super.setParametersToDefaultValues();
    // Runs after the superclass resets its own parameters, so only this block's mode is restored
    // here.
    conditionIsProbabilistic = _conditionIsProbabilistic_DefaultValue_xjal();
  }

  @Override
  public boolean setParameter(String name, Object value, boolean notify)
  {
    switch (name)
    {
      case "conditionIsProbabilistic":
      {
        // With notify set, the change goes through the setter and fires the mode hook and
        // onChange; without it the field is assigned directly with no callbacks. In both paths a
        // null value fails when the Boolean is unboxed.
        if (notify)
        {
          set_conditionIsProbabilistic((Boolean) value);
        }
        else
        {
          conditionIsProbabilistic = (Boolean) value;
        }
        return true;
      }
    }
    // Names not handled here fall through to the superclass, whose result is returned as-is.
    return super.setParameter(name, value, notify);
  }

  @Override
  public <T> T getParameter(String name)
  {
    switch (name)
    {
      case "conditionIsProbabilistic":
      {
        // The boxed value is cast to the caller's type parameter without a check, so asking for
        // anything other than Boolean fails only at the caller's use site.
        return (T) Boolean.valueOf(conditionIsProbabilistic);
      }
    }
    return super.<T>getParameter(name);
  }

  @Override
  public String[] getParameterNames()
  {
    // The first call copies the superclass names, appends "conditionIsProbabilistic" and stores
    // the array in the static cache; callers share that array afterwards.
    String[] names = parameterNamesCache;
    if (names == null)
    {
      List<String> list = new ArrayList(Arrays.asList(super.getParameterNames()));
      list.add("conditionIsProbabilistic");
      parameterNamesCache = names = list.toArray(new String[list.size()]);
    }
    return names;
  }

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors()
  {
    return elementDescriptors;
  }

  @Override
  public String getNameOf(Agent agent)
  {
    // Compares by identity with the embedded input block so it reports under the name "input".
    if (agent == this.input)
    {
      return "input";
    }
    return super.getNameOf(agent);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(Agent agent)
  {
    return super.getAnimationSettingsOf(agent);
  }

  @Override
  public String getNameOf(AgentList<?> aList)
  {
    return super.getNameOf(aList);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> aList)
  {
    return super.getAnimationSettingsOf(aList);
  }

  @SuppressWarnings("unchecked")
  protected InputBlock<T> createInputBlock()
  {
    // The anonymous input block hands its routing and entry hooks back to this outer block, and
    // reports false from isLoggingToDB for every logging type.
    return new InputBlock<T>(getEngine(), this, null)
    {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType type)
      {
        return false;
      }

      @Override
      public boolean forwardImmediatelyToOutput(T agent, boolean isDelayed)
      {
        // Always true, so every agent is forwarded at once rather than held back.
        return SelectOutputIn.this.forwardsImmediately(this, agent, isDelayed);
      }

      @Override
      public OutputBlock outputBlock(T agent, boolean isDelayed)
      {
        return SelectOutputIn.this.selectOutputBlock(this, agent, isDelayed);
      }

      @Override
      public void onEnter(T agent, boolean isDelayed)
      {
        SelectOutputIn.this.onBlockEntered(this, agent, isDelayed);
      }
    };
  }

  /**
   * This method configures input when input block is created. The default implementation does
   * nothing.
   */
  private void configureInputBlock(InputBlock<T> input, TableInput markup)
  {
  }

  /**
   * This method sets input block speed. The default implementation sets constant speed 10 m/s.
   */
  @MireMexInternalCodegenAPI
  private void setInputBlockSpeed(InputBlock<T> input, TableInput markup)
  {
    // Sets the embedded input's speed to 10 meters per second.
    input.setSpeed(10.0, MPS);
  }

  private boolean forwardsImmediately(InputBlock<T> input, T agent, boolean isDelayed)
  {
    return true;
  }

  /**
   * Called by the input block for each agent it forwards; returns the OutputBlock of the chosen
   * SelectOutputOut.
   */
  private OutputBlock selectOutputBlock(InputBlock<T> input, T agent, boolean isDelayed)
  {
    // Freezes the output list and allocates weights on the first call; later calls return
    // immediately.
    prepareOutputs();
    OutputBlock selected = null;
    if (conditionIsProbabilistic)
    {
      double totalWeight = 0.0D;
      for (int i = 0; i < this.weights.length; i++)
      {
        // probabilityOf is queried again for every agent, so weights may depend on the agent and
        // on the model's current state; the same weights array is refilled each time.
        double p = this.outputs.get(i).probabilityOf(agent);
        this.weights[i] = p;
        totalWeight += p;
      }
      // Draws a random number scaled to the total weight, so the weights need not sum to 1.
      double rand = uniform(totalWeight);
      double currentWeight = 0.0D;
      // The scan stops before the last output, which serves as the fallback when no earlier
      // cumulative sum exceeds rand. Example: weights 1, 3, 1 give total 5; rand 0.7 is below 1
      // and picks the first output, 3.2 reaches the running sum 4 and picks the second, and 4.6
      // matches neither, so the last output is used. Because of the strict comparison, a
      // zero-weight output before the last is never chosen.
      int n = this.weights.length - 1;
      for (int i = 0; i < n; i++)
      {
        currentWeight += this.weights[i];
        if (rand < currentWeight)
        {
          selected = this.outputs.get(i).output;
          break;
        }
      }
      if (selected == null)
      {
        selected = this.outputs.get(outputs.size() - 1).output;
      }
    }
    else
    {
      // The returned output must be registered against this same block; null or one that belongs
      // to a different SelectOutputIn raises a model error.
      SelectOutputOut selectOutputOut = choice(agent);
      if (selectOutputOut == null || selectOutputOut.selectOutputIn != this)
      {
        error(
           "Invalid Output Choice for agent %s: %s. Should be SelectOutputOut connected with this SelectOutputIn block.",
           agent, selectOutputOut != null ? selectOutputOut.getFullName() : null);
      }
      selected = selectOutputOut.output;
    }
    return selected;
  }

  @SuppressWarnings("unchecked")
  private void onBlockEntered(InputBlock<T> input, T agent, boolean isDelayed)
  {
    // Only the user hook runs; the input block handles the actual forwarding.
    onEnter(agent);
  }

  @Override
  public String toString()
  {
    // Lists at most two outputs and then reports how many remain. With five outputs, the third
    // pass sees ni of 3, steps it back to 2, and appends "3 more ...".
    String result = this.getFullName() + ": SelectOutput\n";
    result += Messages.get(Messages.IN_PORT_LABEL) + this.in + "\n";
    int ni = 0;
    for (SelectOutputOut<?> out : outputs)
    {
      ++ni;
      if (ni > 2)
      {
        ni--;
        result += (this.outputs.size() - ni) + " more ...\n";
        break;
      }
      result += "  " + out.getFullName() + ": " + out.out + "\n";
    }
    return result;
  }

  @MireMexInternalAPI
  public InPort getInPort(OutPort outPort)
  {
    // Returns null.
    return null;
  }

  /**
   * Adds to the output list while it is still a plain ArrayList. Once prepareOutputs has wrapped
   * the list as unmodifiable, add throws, and the catch turns that into a model error.
   */
  void registerOutput(SelectOutputOut<?> outputOut)
  {
    try
    {
      this.outputs.add(outputOut);
    }
    catch (Exception e)
    {
      error("New SelectOutputOut block cannot be connected to already started SelectOutputIn block");
    }
  }

  /**
   * A non-null weights array marks the outputs as already prepared; resetPlainVariables clears
   * both fields, so the freeze lasts until the next reset.
   */
  private void prepareOutputs()
  {
    if (weights != null)
    {
      return;
    }
    if (this.outputs.isEmpty())
    {
      // At least one registered output is required before any agent can be routed.
      error("Should be at least one SelectOutputOut block referencing to this block.");
    }
    this.outputs = Collections.unmodifiableList(this.outputs);
    this.weights = new double[outputs.size()];
  }

  /**
   * This function returns the current agent count in the block
   */
  public int count()
  {
    // Reports the embedded input block's count, not the in port's count that the label displays.
    return input.count();
  }

  @Override
  @MireMexInternalCodegenAPI
  public int getViewAreas(Map<String, ViewArea> areas)
  {
    if (areas != null)
    {
      areas.put("_origin_VA", _origin_VA);
    }
    // Counts this block's single view area on top of the superclass count; with a null map it only
    // counts and stores nothing.
    return 1 + super.getViewAreas(areas);
  }

  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined()
  {
    return false;
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent agent)
  {
    return super.isEmbeddedAgentPresentationVisible(agent);
  }

  /**
   * Each coordinate method returns a new array of vertex offsets for a polyline built in
   * createShapes. The toggle area's points (0,0), (-9,9), (0,18) form a triangle pointing left.
   */
  @MireMexInternalCodegenAPI
  static protected final double[] toggleAreaXCoords()
  {
    return new double[]{0.0, -9.0, 0.0};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] toggleAreaYCoords()
  {
    return new double[]{0.0, 9.0, 18.0};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] toggleAreaZCoords()
  {
    return new double[]{0.0, 0.0, 0.0};
  }

  /**
   * Roughly (0,0), (10,-10), (20,0), (10,10), a diamond; the long decimals are floating-point
   * rounding of these values.
   */
  @MireMexInternalCodegenAPI
  static protected final double[] countBarXCoords()
  {
    return new double[]{0.0, 9.999999999999996, 20.0, 10.000000000000004};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] countBarYCoords()
  {
    return new double[]{0.0, -10.000000000000004, -2.4492935982947065E-15, 9.999999999999996};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] countBarZCoords()
  {
    return new double[]{0.0, 0.0, 0.0, 0.0};
  }

  /**
   * Points (0,0), (7,7), (0,14) make a triangle pointing right, placed beside the toggle area.
   */
  @MireMexInternalCodegenAPI
  static protected final double[] toggleArrowXCoords()
  {
    return new double[]{0.0, 7.0, 0.0};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] toggleArrowYCoords()
  {
    return new double[]{0.0, 7.0, 14.0};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] toggleArrowZCoords()
  {
    return new double[]{0.0, 0.0, 0.0};
  }

  @MireMexInternalCodegenAPI
  private void addLevelElements()
  {
    // Requires createLevels and createShapes to have run first, so that mainLevel exists.
    mainLevel.addAll();
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int shapeTag, int shapeIndex, double x, double y)
  {
    // The count group hides the counters, the toggle arrow flips their visibility, and the toggle
    // area consumes its click by returning true. Other tags go to the superclass, and the two
    // handled toggles return false.
    switch (shapeTag)
    {
      case SHAPE_ID_COUNT_GROUP:
      {
        setCountersVisible(false);
        break;
      }
      case SHAPE_ID_TOGGLE_ARROW:
      {
        if (!this.isCountersVisible())
        {
          this.setCountersVisible(true);
        }
        else
        {
          this.setCountersVisible(false);
        }
        break;
      }
      case SHAPE_ID_TOGGLE_AREA:
      {
        return true;
      }
      default:
        return super.onShapeClick(shapeTag, shapeIndex, x, y);
    }
    return false;

  }

  @MireMexInternalCodegenAPI
  private void updateCountLabel(ShapeText curShape)
  {
    curShape.setX(0.0);
    curShape.setY(0.0);
    // Shows the in port's count, so the label refreshes from live state on every dynamic update.
    curShape.setText(in.count());
  }

  @MireMexInternalCodegenAPI
  private void updateCountGroupVisibility(ShapeGroup curShape)
  {
    curShape.setVisible(isCountersVisible());
  }

  @MireMexInternalCodegenAPI
  private void updateCountBarColor(ShapePolyLine curShape)
  {
    // The fill color depends only on whether any agent is present at the in port.
    curShape.setFillColor(ShapeColors.activityColor(in.count() > 0));
  }

  @MireMexInternalCodegenAPI
  private void updateToggleArrowColor(ShapePolyLine curShape)
  {
    curShape.setFillColor(ShapeColors.ARROW_COLOR);
  }

  @MireMexInternalCodegenAPI
  private void updateConnectorColor(ShapeLine curShape)
  {
    curShape.setColor(UtilitiesColor.white);
  }

  public Level[] getLevels()
  {
    return levels;
  }

  @MireMexInternalCodegenAPI
  private void createShapes()
  {
    toggleArea = new ShapePolyLine(
       SHAPE_DRAW_2D, true, 60.0, 41.0, 0.0, null,
       null, 3, toggleAreaXCoords(), toggleAreaYCoords(),
       toggleAreaZCoords(), false, 10.0, 1.0, LINE_STYLE_SOLID)
    {
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y)
      {
        return SelectOutputIn.this.onShapeClick(SHAPE_ID_TOGGLE_AREA, 0, x, y);
      }
    };
    countLabel = new ShapeText(
       SHAPE_DRAW_2D, true, 13.0, -5.0, 0.0, 0.0,
       UtilitiesColor.blue, "0", labelFont, ALIGNMENT_RIGHT)
    {
      @Override
      public void updateDynamicProperties()
      {
        SelectOutputIn.this.updateCountLabel(this);
        super.updateDynamicProperties();
      }
    };
    countBar = new ShapePolyLine(
       SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0, null,
       highlightColor, 4, countBarXCoords(),
       countBarYCoords(), countBarZCoords(), false, 10.0, 1.0, LINE_STYLE_SOLID)
    {
      @Override
      public void updateDynamicProperties()
      {
        SelectOutputIn.this.updateCountBarColor(this);
        super.updateDynamicProperties();
      }
    };
    toggleArrow = new ShapePolyLine(
       SHAPE_DRAW_2D, true, 61.0, 43.0, 0.0, null,
       UtilitiesColor.white, 3, toggleArrowXCoords(),
       toggleArrowYCoords(), toggleArrowZCoords(), false, 10.0, 1.0, LINE_STYLE_SOLID)
    {
      @Override
      public void updateDynamicProperties()
      {
        SelectOutputIn.this.updateToggleArrowColor(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y)
      {
        return SelectOutputIn.this.onShapeClick(SHAPE_ID_TOGGLE_ARROW, 0, x, y);
      }
    };
    connectorLine = new ShapeLine(
       SHAPE_DRAW_2D, true, 61.0, 43.0, 0.0, null,
       0.0, 14.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID)
    {
      @Override
      public void updateDynamicProperties()
      {
        SelectOutputIn.this.updateConnectorColor(this);
        super.updateDynamicProperties();
      }
    };
  }

  @MireMexInternalCodegenAPI
  private void createCountGroup()
  {
    // Wraps countLabel, so it must run after createShapes; doCreate calls it once the levels and
    // shapes built in initializeBlocks already exist.
    countGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0, 0.0,
                                new Object[]{countLabel})
    {
      @Override
      public void updateDynamicProperties()
      {
        SelectOutputIn.this.updateCountGroupVisibility(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y)
      {
        return SelectOutputIn.this.onShapeClick(SHAPE_ID_COUNT_GROUP, 0, x, y);
      }
    };
  }

  @MireMexInternalCodegenAPI
  private void onShapesCreated()
  {
  }

  private void createLevels()
  {
    // The level is created before the shapes, and levels gets its one-element array here.
    mainLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
    levels = new Level[]{mainLevel};
    createShapes();
  }

  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape()
  {
    return presentationGroup;
  }

  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape()
  {
    return modelElementsGroup;
  }

  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(Port<?, ?> port)
  {
    if (port == this.in)
    {
      return "in";
    }
    return super.getNameOf(port);

  }

  public SelectOutputIn(Engine _engine, Agent _owner, AgentList<? extends SelectOutputIn> _population)
  {
    super(_engine, _owner, _population);

    // Creates the input block, the level and the shapes while the block is being constructed with
    // an engine and owner.
    initializeBlocks();

  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal()
  {
    super.onOwnerChanged_xjal();
    onOwnerChangedHook();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal()
  {
    // The same initialization runs when the base structure is instantiated.
    super.instantiateBaseStructure_xjal();
    initializeBlocks();
  }

  @MireMexInternalCodegenAPI
  private void initializeBlocks()
  {
    // The input block must exist before doCreate configures, creates and maps it.
    input = createInputBlock();

    createLevels();
    onOwnerChangedHook();
  }

  @MireMexInternalCodegenAPI
  private void onOwnerChangedHook()
  {
  }

  /**
   * Leaves input, levels and shapes unset until instantiateBaseStructure_xjal calls
   * initializeBlocks.
   */
  public SelectOutputIn()
  {
  }

  public SelectOutputIn(boolean conditionIsProbabilistic)
  {

    // Marks the parameters as set before the given routing mode is stored.
    this.markParametersAreSet();

    this.conditionIsProbabilistic = conditionIsProbabilistic;

  }

  @MireMexInternalCodegenAPI
  private void onCreateHook()
  {
    // default implementation - do nothing
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doCreate()
  {
    // Order matters here: the variables are reset, countGroup is built from the existing
    // countLabel, the level is filled and initialized, and then the presentation and model-element
    // groups wrap those shapes. The input block is configured and created last, and the in port is
    // mapped to it.
    super.doCreate();

    onCreateHook();
    // Empties the output list and clears weights, so any outputs registered before this call are
    // dropped.
    resetPlainVariables();
    createCountGroup();
    addLevelElements();
    mainLevel.initialize();

    this.presentationGroup = new ShapeTopLevelPresentationGroup(
       this,
       true,
       0.0,
       0.0,
       0.0,
       0.0,
       new Object[]{this.mainLevel});
    onCreateHook();
    this.modelElementsGroup = new ShapeModelElementsGroup(this,
                                                          (ModelElementDescriptor[]) getElementProperty(
                                                              "com.miremex.libraries.processmodeling.SelectOutputIn.icon",
                                                              "modelElementDescriptors"),
                                                          new Object[]{this.toggleArea,
                                                                       this.countGroup,
                                                                       this.countBar,
                                                                       this.toggleArrow,
                                                                       this.connectorLine});
    // Offsets the icon by 50 and 40.
    this.modelElementsGroup.setIconOffsets(50.0, 40.0);

    configureInputBlock(input, null);
    setInputBlockSpeed(input, null);
    input.createAsEmbedded();
    // Agents arriving at the outer in port are delivered to the embedded input block's own port.
    in.map(input.in);
    setupInitialConditions_xjal(SelectOutputIn.class);
    onShapesCreated();
  }

  @MireMexInternalCodegenAPI
  public void setupExt_xjal(AgentExtension e)
  {
    // The speed is set only when the extension has both the spatial-metrics and space-type
    // interfaces and the block's current spatial-metrics extension lacks the space-type one.
    if ((e instanceof ExtAgentWithSpatialMetrics) && (e instanceof ExtWithSpaceType) && (!(tryExt(
       ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)))
    {
      ((ExtAgentWithSpatialMetrics) e).setSpeed(0.016666666666666666, MPS);
    }
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doStart()
  {
    super.doStart();

    // The embedded input starts only after the superclass has started this block.
    input.startAsEmbedded();
  }

  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal()
  {
    // Empties the output list and clears weights, just as doCreate does.
    resetPlainVariables();
  }

  @MireMexInternalCodegenAPI
  private void resetPlainVariables()
  {
    outputs = new ArrayList<>();
    weights = null;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public List<Object> getEmbeddedObjects()
  {
    // Makes a new LinkedList when the superclass returns null, then appends the embedded input
    // block.
    List list = super.getEmbeddedObjects();
    if (list == null)
    {
      list = new LinkedList<>();
    }
    list.add(input);
    return list;
  }

  @Override
  public AgentList<? extends SelectOutputIn> getPopulation()
  {
    return super.getPopulation();
  }

  @Override
  public List<? extends SelectOutputIn> agentsInRange(double range)
  {
    return super.agentsInRange(range);
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy()
  {
    // Releases the outer port first, then the embedded input block, and finally the superclass.
    in.onDestroy();
    input.onDestroy();
    super.onDestroy();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doFinish()
  {
    super.doFinish();

    // Finishes the embedded input only after the superclass has finished this block.
    input.doFinish();
  }

  @MireMexInternalLibraryAPI
  public boolean isPortStateAnimated()
  {
    // Always returns false.
    return false;
  }

}
