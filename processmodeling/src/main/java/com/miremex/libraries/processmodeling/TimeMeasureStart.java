/*
 * Records the model time at which each agent enters a flowchart block, keyed by agent in
 * startTimes, and then calls the overridable onEnter hook. Agents move through an embedded
 * PlainTransfer: the outer in and out ports are mapped onto the transfer's ports in doCreate, and
 * the transfer's entry callback leads to enterTransfer, then recordStart, then onEnter.
 * Construction (or instantiateBaseStructure_xjal) builds the transfer and the icon shapes,
 * doCreate assembles the shape groups and binds the ports, and doStart, doFinish and onDestroy
 * pass the matching call on to the transfer. The icon colours follow in.count(), a counter text
 * shows out.count(), and clicks on some shapes toggle the counter's visibility.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class TimeMeasureStart<T extends Agent>
extends DEBlockResCompatible
implements com.miremex.libraries.processmodeling.ResourceCompatibleBlock
{
  /**
   * Empty hook that runs after recordStart has stored the agent's entry time, so an override
   * already finds the agent in startTimes.
   */
  public void onEnter(T agent)
  {
  }

  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
  }


  @com.miremex.engine.MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }


  /**
   * Compares by identity, so only the embedded transfer instance is reported as "plainTransfer";
   * every other agent is named by the superclass.
   */
  public String getNameOf(Agent agent) {
    if (agent == plainTransfer) {
      return "plainTransfer";
    }
    return super.getNameOf(agent);
  }


  public com.miremex.engine.presentation.AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
    return super.getAnimationSettingsOf(agent);
  }


  public String getNameOf(AgentList<?> list) {
    return super.getNameOf(list);
  }


  public com.miremex.engine.presentation.AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
    return super.getAnimationSettingsOf(list);
  }


  /**
   * The anonymous subclass turns off database logging for every caller type and sends the
   * transfer's entry callback to enterTransfer, so each agent that enters the transfer gets its
   * start time recorded. A null is passed as the third constructor argument.
   */
  protected PlainTransfer<T> createPlainTransfer() {
    return new PlainTransfer<T>(this.getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType callerType)
      {
        return false;
      }

      public void onEnter(T agent)
      {
        enterTransfer(this, agent);
      }
    };
  }

  private void handleTableInput(PlainTransfer<T> transfer, TableInput tableInput) {
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void configureTransfer(PlainTransfer<T> transfer, TableInput tableInput) {
    // The TableInput argument is not read; the speed is fixed at 10 in MPS units. doCreate calls
    // this before createAsEmbedded, so the speed is in place before the transfer is created.
    transfer.setSpeed(10, MPS);
  }

  /**
   * The start time is stored before the hook runs, so onEnter can read the agent's own entry in
   * startTimes.
   */
  private void enterTransfer(PlainTransfer<T> transfer, T agent) {
    recordStart(agent);
    onEnter(agent);
  }

  /**
   * Maps each recorded agent to the model time it entered. A LinkedHashMap keeps entry order, so
   * iteration visits agents in the order they arrived. toString reports its size as the number of
   * agents in progress.
   */
  LinkedHashMap<Agent, Double> startTimes = new LinkedHashMap<>();

  @com.miremex.engine.MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(TimeMeasureStart.class);

  /**
   * Builds a four-line summary: the full name, the in port, the out port, and a line formatted
   * with startTimes.size(). For example, with two agents recorded, the last line reports 2.
   */
  public String toString() {
    String r = getFullName() + ": TimeMeasureStart\n";
    r += Messages.get(Messages.IN_PORT_LABEL) + in + "\n";
    r += Messages.get(Messages.OUT_PORT_LABEL) + out + "\n";
    r += Messages.get(Messages.AGENTS_IN_PROGRESS, startTimes.size());
    return r;
  }

  /**
   * An agent that is already a key is reported through error with AGENT_ALREADY_ENTERED. The entry
   * is then set to the current time(), so an agent arriving at time 12.5 maps to 12.5.
   */
  void recordStart(T agent) {
    if (startTimes.containsKey(agent))
      error(Messages.get(Messages.AGENT_ALREADY_ENTERED));
    startTimes.put(agent, time());
  }



  /**
   * Assigned in initStructure_xjal. getInPort, doCreate, doStart, getEmbeddedObjects, onDestroy
   * and doFinish all dereference it, so it has to exist before any of these run.
   */
  @MireMexInternalAPI
  public PlainTransfer<T> plainTransfer;

  /**
   * Both ports are bound to plainTransfer.in and plainTransfer.out in doCreate. Their counts drive
   * the icon colours (in) and the counter text (out).
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this);
  public FlowchartMappedPort out = new FlowchartMappedPort(this);


  @Override
  @MireMexInternalAPI
  public InPort getInPort(
    Port<?, ?> port)
  {
    // Incoming ports are resolved by the embedded transfer, which is where agents actually enter.
    return plainTransfer.getInPort(port);
  }


  @com.miremex.engine.MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined()
  {
    return false;
  }
  
  @Override
  @com.miremex.engine.MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
    return super.isEmbeddedAgentPresentationVisible(agent);
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final Font labelFont = new Font("SansSerif", Font.PLAIN, 10);

  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int NO_CLICK_ID = 0;
  protected static final Color ovalColor = new Color(-13276230, true);
  protected static final Color topPipeColor = new Color(-13276230, true);
  protected static final Color leftPipeColor = new Color(-13276230, true);
  protected static final Color rightPipeColor = new Color(-13276230, true);
  protected static final Color arrowColor = new Color(-13276230, true);
  protected static final Color lowerPipeColor = new Color(-13276230, true);
  protected static final Color bottomPipeColor = new Color(-13276230, true);

  /**
   * Together with getPolyYs and getPolyZs this gives three points, (0,0), (4,4) and (0,8), which
   * arrowLine draws as an open two-segment arrowhead. Each call allocates a new array.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] getPolyXs() {
    return new double[]{0, 4, 0};
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] getPolyYs() {
    return new double[]{0, 4, 8};
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] getPolyZs() {
    return new double[]{0, 0, 0};
  }

  /**
   * onShapeClick has cases for ids 2, 3, 6, 7, 8 and 9; any other id is passed to the superclass.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int CLICK_ID_1 = 1;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int CLICK_ID_2 = 2;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int CLICK_ID_3 = 3;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int CLICK_ID_4 = 4;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int CLICK_ID_5 = 5;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int CLICK_ID_6 = 6;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int CLICK_ID_7 = 7;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int CLICK_ID_8 = 8;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int CLICK_ID_9 = 9;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int CLICK_ID_10 = 10;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int CLICK_ID_11 = 11;

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void addLevelElements()
  {
    mainLevel.addAll(new LevelElement[]{});
  }

  /**
   * Each shape's onClick passes its id here and returns this result. Id 2 (the counter group)
   * hides the counters; ids 6 and 7 (the right pipe and the arrow) toggle them; ids 3, 8 and 9
   * (the oval, the lower pipe and the bottom pipe) return true without changing anything.
   */
  @Override
  @com.miremex.engine.MireMexInternalCodegenAPI
  public boolean onShapeClick(int clickId, int occurrence, double absoluteX, double absoluteY) {
    switch(clickId) {
	case CLICK_ID_2: {
		setCountersVisible(false);
		return false;
	}
	case CLICK_ID_3: {
		return true;
	}
	case CLICK_ID_6: {
		// Flips visibility: if the counters are hidden they become visible, otherwise they are
		// hidden.
		if (!isCountersVisible()) {
		setCountersVisible(true);
		}
		else
		{
		setCountersVisible(false);
		}
		return false;
	}
	case CLICK_ID_7: {
		if (!isCountersVisible()) {
		setCountersVisible(true);
		}
		else
		{
		setCountersVisible(false);
		}
		return false;
	}
	case CLICK_ID_8: {
		return true;
	}
	case CLICK_ID_9: {
		return true;
	}
      default:
        return super.onShapeClick(clickId, occurrence, absoluteX, absoluteY);
    }
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateCountText(ShapeText shape) {
    // The position is reset to (-5, 3) on every update, overriding the (-5, -15) given at
    // construction, and the text is replaced with the current out.count().
    shape.setX(-5);
    shape.setY(3);
    shape.setText(out.count());
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateCountGroup(ShapeGroup shape) {
    // Visibility is read again on each dynamic update, so a click that changes isCountersVisible()
    // takes effect the next time the group refreshes.
    shape.setVisible(isCountersVisible());
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateInOval(ShapeOval shape) {
    // The line colour comes from activityColor with true whenever at least one agent has passed
    // the in port. The top, left, lower and bottom pipes use the same rule.
    shape.setLineColor(ShapeColors.activityColor(in.count()>0));
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateTopPipe(ShapeLine shape) {
    shape.setColor(ShapeColors.activityColor(in.count()>0));
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateLeftPipe(ShapeLine shape) {
    shape.setColor(ShapeColors.activityColor(in.count()>0));
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateRightPipe(ShapeLine shape) {
    // The right pipe and the arrow always take ARROW_COLOR, whatever the port counts are.
    shape.setColor(ShapeColors.ARROW_COLOR);
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateArrowLine(ShapePolyLine shape) {
    shape.setLineColor(ShapeColors.ARROW_COLOR);
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateLowerPipe(ShapeLine shape) {
    shape.setColor(ShapeColors.activityColor(in.count()>0));
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateBottomPipe(ShapeLine shape) {
    shape.setColor(ShapeColors.activityColor(in.count()>0));
  }

  public com.miremex.engine.markup.Level[] getLevels()
  {
    return levels;
  }
  protected ShapeText countText;
  protected ShapeGroup countGroup;
  protected ShapeOval inOval;
  protected ShapeLine topPipe;
  protected ShapeLine leftPipe;
  protected ShapeLine rightPipe;
  protected ShapePolyLine arrowLine;
  protected ShapeLine lowerPipe;
  protected ShapeLine bottomPipe;
  protected ShapeGroup iconGroup;
  protected com.miremex.engine.markup.Level mainLevel;private com.miremex.engine.markup.Level[] levels;
  @com.miremex.engine.MireMexInternalCodegenAPI
  private void createShapes()
  {
    // Creates the single level, then each shape as an anonymous subclass whose
    // updateDynamicProperties applies the matching update method before the superclass refresh, so
    // dynamic colours and text are set before the shape redraws.
    mainLevel = new com.miremex.engine.markup.Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
    levels = new com.miremex.engine.markup.Level[] { mainLevel };
      countText = new ShapeText(SHAPE_DRAW_2D, true, -5/*x*/, -15/*y*/, 0, 0, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_CENTER){
        public void updateDynamicProperties() {
          updateCountText(this);
          super.updateDynamicProperties();
        }
      };
      inOval = new ShapeOval(SHAPE_DRAW_2D, true, -5/*x*/, -4/*y*/, 0, 0, ovalColor, UtilitiesColor.white, 5, 5, 10, 2, LINE_STYLE_SOLID){
        public void updateDynamicProperties() {
          updateInOval(this);
          super.updateDynamicProperties();
        }
        @com.miremex.engine.MireMexInternalCodegenAPI
        public boolean onClick(double absoluteX, double absoluteY) {
          return TimeMeasureStart.this.onShapeClick(CLICK_ID_3, 0, absoluteX, absoluteY);
        }
      };
      topPipe = new ShapeLine(SHAPE_DRAW_2D, true, -5/*x*/, -2/*y*/, 0, topPipeColor, 0, -5, 0, 2, 10, LINE_STYLE_SOLID){
        public void updateDynamicProperties() {
          updateTopPipe(this);
          super.updateDynamicProperties();
        }
      };
      leftPipe = new ShapeLine(SHAPE_DRAW_2D, true, 0/*x*/, -2/*y*/, 0, leftPipeColor, -7, -2, 0, 2, 10, LINE_STYLE_SOLID){
        public void updateDynamicProperties() {
          updateLeftPipe(this);
          super.updateDynamicProperties();
        }
      };
      rightPipe = new ShapeLine(SHAPE_DRAW_2D, true, 2/*x*/, -4/*y*/, 0, rightPipeColor, 4, 0, 0, 2, 10, LINE_STYLE_SOLID){
        public void updateDynamicProperties() {
          updateRightPipe(this);
          super.updateDynamicProperties();
        }
        @com.miremex.engine.MireMexInternalCodegenAPI
        public boolean onClick(double absoluteX, double absoluteY) {
          return TimeMeasureStart.this.onShapeClick(CLICK_ID_6, 0, absoluteX, absoluteY);
        }
      };
      // Draws three points from the getPoly arrays as an open polyline; a click routes id 7 to
      // onShapeClick.
      arrowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 5/*x*/, -8/*y*/, 0, arrowColor, null, 3, getPolyXs()/*xs*/, getPolyYs()/*ys*/, getPolyZs()/*zs*/, false, 10, 2, LINE_STYLE_SOLID){
        public void updateDynamicProperties() {
          updateArrowLine(this);
          super.updateDynamicProperties();
        }
        @com.miremex.engine.MireMexInternalCodegenAPI
        public boolean onClick(double absoluteX, double absoluteY) {
          return TimeMeasureStart.this.onShapeClick(CLICK_ID_7, 0, absoluteX, absoluteY);
        }
      };
      lowerPipe = new ShapeLine(SHAPE_DRAW_2D, true, -3/*x*/, -11/*y*/, 0, lowerPipeColor, -4, 0, 0, 2, 10, LINE_STYLE_SOLID){
        public void updateDynamicProperties() {
          updateLowerPipe(this);
          super.updateDynamicProperties();
        }
        @com.miremex.engine.MireMexInternalCodegenAPI
        public boolean onClick(double absoluteX, double absoluteY) {
          return TimeMeasureStart.this.onShapeClick(CLICK_ID_8, 0, absoluteX, absoluteY);
        }
      };
      bottomPipe = new ShapeLine(SHAPE_DRAW_2D, true, -5/*x*/, 2/*y*/, 0, bottomPipeColor, 0, 8, 0, 2, 10, LINE_STYLE_SOLID){
        public void updateDynamicProperties() {
          updateBottomPipe(this);
          super.updateDynamicProperties();
        }
        @com.miremex.engine.MireMexInternalCodegenAPI
        public boolean onClick(double absoluteX, double absoluteY) {
          return TimeMeasureStart.this.onShapeClick(CLICK_ID_9, 0, absoluteX, absoluteY);
        }
      };
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void createShapeGroups()
  {
      // Has to run after createShapes, because both groups take the shape fields created there.
      // The counter group sits at (60, 50) and the icon group at (60, 45).
      countGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 60, 50, 0, 0, new Object[]{
        countText
      }){
        public void updateDynamicProperties() {
          updateCountGroup(this);
          super.updateDynamicProperties();
        }
        @com.miremex.engine.MireMexInternalCodegenAPI
        public boolean onClick(double absoluteX, double absoluteY) {
          return TimeMeasureStart.this.onShapeClick(CLICK_ID_2, 0, absoluteX, absoluteY);
        }
      };
      iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 60, 45, 0, 0, new Object[]{
        inOval,
        topPipe,
        leftPipe,
        rightPipe,
        arrowLine,
        lowerPipe,
        bottomPipe
      });
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void afterCreate() {
  }

  private void createLevel()
  {
    createShapes();
  }

  protected com.miremex.engine.presentation.ShapeTopLevelPresentationGroup presentationGroup;
  @com.miremex.engine.MireMexInternalCodegenAPI
  public com.miremex.engine.presentation.ShapeTopLevelPresentationGroup getPresentationShape(){
    return presentationGroup;
  }
  protected com.miremex.engine.presentation.ShapeModelElementsGroup modelElementsGroup;
  @com.miremex.engine.MireMexInternalCodegenAPI
  public com.miremex.engine.presentation.ShapeModelElementsGroup getModelElementsShape(){
    return modelElementsGroup;
  }


  @Override
  @com.miremex.engine.MireMexInternalCodegenAPI
  public String getNameOf(com.miremex.engine.Port<?,?> element) {
    if (element == in) { return "in"; }
    if (element == out) { return "out"; }
    return super.getNameOf(element);
  }


  /**
   * Builds the transfer and the shapes immediately. The no-argument constructor skips this, and
   * the work is done later through instantiateBaseStructure_xjal.
   */
  public TimeMeasureStart(com.miremex.engine.Engine container, Agent owner, com.miremex.engine.AgentList<? extends TimeMeasureStart> parentPopulation) {
    super(container, owner, parentPopulation);
    initStructure_xjal();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal(){
    super.onOwnerChanged_xjal();
    initOwnerState_xjal();
  }

  @Override
  @com.miremex.engine.MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    initStructure_xjal();
  }

  /**
   * The transfer is created first, then the level and its shapes, then owner-dependent state.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI private void initStructure_xjal() {
    plainTransfer = createPlainTransfer();
    createLevel();
    initOwnerState_xjal();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI private void initOwnerState_xjal() {
  }

  public TimeMeasureStart()
  {
    super();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void beforeCreate() {
  }

  @Override
  @com.miremex.engine.MireMexInternalCodegenAPI
  public void doCreate()
  {
    // The order matters. The shape groups need the shapes built during construction, mainLevel is
    // initialised only after its elements are added, and the model-elements group wraps countGroup
    // and iconGroup. The transfer is configured before createAsEmbedded, and the outer ports are
    // mapped only after the transfer exists.
    super.doCreate();
    beforeCreate();
    initPlainVariables_xjal();
    createShapeGroups();
    addLevelElements();
    mainLevel.initialize();
    presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, new Object[]{mainLevel});
    beforeCreate();
    modelElementsGroup = new ShapeModelElementsGroup(this, (com.miremex.engine.presentation.ModelElementDescriptor[])getElementProperty("com.miremex.libraries.processmodeling.TimeMeasureStart.icon","modelElementDescriptors"), new Object[]{countGroup, iconGroup });
    modelElementsGroup.setIconOffsets(50D, 30D);
          handleTableInput(plainTransfer, (TableInput) null);
          configureTransfer(plainTransfer, (TableInput) null);
        plainTransfer.createAsEmbedded();
        in.map(plainTransfer.in);
        out.map(plainTransfer.out);
    setupInitialConditions_xjal(TimeMeasureStart.class);
    afterCreate();
  }

  @MireMexInternalCodegenAPI
  public void setupExt_xjal(AgentExtension ext) {
    // Applies only to an extension that has both types. Its speed is set to 1/60 in MPS units
    // (about 0.0167) unless this agent's own ExtAgentWithSpatialMetrics extension, found through
    // tryExt, is also an ExtWithSpaceType.
    if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType) {
      ExtAgentWithSpatialMetrics agentExt = (ExtAgentWithSpatialMetrics)ext;
      Object mobileExt = tryExt(ExtAgentWithSpatialMetrics.class);
      boolean fromPedestrian = mobileExt instanceof ExtWithSpaceType;
      if (!fromPedestrian) {
        (agentExt).setSpeed(1/60D, MPS);
      }
    }
  }

  @Override
  @com.miremex.engine.MireMexInternalCodegenAPI
  public void doStart()
  {
    // The embedded transfer starts only after this block's own start.
    super.doStart();
        plainTransfer.startAsEmbedded();
  }

  @Override
  public java.util.List<Object> getEmbeddedObjects()
  {
    // The superclass may return null, in which case a new list is created; the transfer is then
    // added to whichever list is returned.
    java.util.List<Object> r = super.getEmbeddedObjects();
    if (r == null) {
      r = new LinkedList<>();
    }
    r.add(plainTransfer);
    return r;
  }

  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    initPlainVariables_xjal();
  }
  @com.miremex.engine.MireMexInternalCodegenAPI private void initPlainVariables_xjal() {
  }


  /**
   * Narrows the superclass result by an unchecked cast to a population of TimeMeasureStart blocks.
   */
  public com.miremex.engine.AgentList<? extends TimeMeasureStart> getPopulation() {
    return (com.miremex.engine.AgentList<? extends TimeMeasureStart>)super.getPopulation();
  }


  public java.util.List<? extends TimeMeasureStart> agentsInRange(double range) {
    return (java.util.List<? extends TimeMeasureStart>)super.agentsInRange(range);
  }

  @com.miremex.engine.MireMexInternalLibraryAPI public boolean isPortStateAnimated() {
    return false;
  }
  @com.miremex.engine.MireMexInternalCodegenAPI
  public void onDestroy()
  {
    // Destroys the outer ports first, then the embedded transfer, and finally the block itself
    // through the superclass.
    in.onDestroy();
    out.onDestroy();
    plainTransfer.onDestroy();
    super.onDestroy();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  public void doFinish()
  {
    // The block finishes first and then passes the finish on to its embedded transfer.
    super.doFinish();
    plainTransfer.doFinish();
  }
}
