/*
 * Passes cars arriving at the in port through an embedded Delay whose delay time is always 0
 * seconds, and takes each car off the road network as it leaves. Construction and
 * instantiateBaseStructure_xjal run initStructure, which creates the delay, the level and every
 * shape. doCreate then groups the shapes, initialises the presentation, configures and embeds the
 * delay, and maps the outer in/out ports onto the delay's own ports. doStart starts the delay, and
 * doFinish and onDestroy pass on to it. The presentation shows in and out counters whose
 * visibility is toggled by clicks on the arrow and counter shapes.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.TimeUnits;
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
import com.miremex.engine.presentation.ShapeRoundedRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.Delay;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Generic in T so that the embedded delay and the onEnter hook are typed to the agent kind flowing
 * through the block.
 */
public class CarExit<T extends Agent> extends CarBlock_xjal {
   @MireMexInternalCodegenAPI
   protected static final int baseIndex = 0;
   /**
    * Outer entry port that doCreate maps onto processBlock.in. Its count drives the in counter
    * text and the fill colour of the background and wheels.
    */
   public FlowchartMappedPort in = new FlowchartMappedPort(this);
   /**
    * Outer exit port that doCreate maps onto processBlock.out. Its count is what the out counter
    * label shows.
    */
   public FlowchartMappedPort out = new FlowchartMappedPort(this);
   /**
    * Delay that each car passes through. It is created in initStructure, configured and embedded
    * in doCreate, started in doStart, and finished and destroyed together with this block.
    */
   @MireMexInternalAPI
   public Delay<T> processBlock;
   /**
    * Built once at class load and shared by every instance through getElementDesciptors.
    */
   @MireMexInternalCodegenAPI
   private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(CarExit.class);
   @MireMexInternalCodegenAPI
   protected static final Font labelFont = new Font("SansSerif", 0, 10);
   /**
    * The right-aligned in-count label uses the same font object as the left label.
    */
   @MireMexInternalCodegenAPI
   protected static final Font labelFontRight = labelFont;
   /**
    * Initial fills of the counters background and both icon wheels. Each of these is overwritten
    * on every presentation update by updateCountersBackground and updateWheelLeft/Right.
    */
   protected static final Color rectangleFill = new Color(-11513776, true);
   protected static final Color leftWheelFill = new Color(-11513776, true);
   protected static final Color rightWheelFill = new Color(-11513776, true);
   /**
    * Shape ids. onShapeClick acts on 2, 5 and 7, the ids passed by the entryPath, countersGroup
    * and toggleArrow click handlers.
    */
   @MireMexInternalCodegenAPI
   protected static final int shapeId2 = 2;
   @MireMexInternalCodegenAPI
   protected static final int shapeId3 = 3;
   @MireMexInternalCodegenAPI
   protected static final int shapeId4 = 4;
   @MireMexInternalCodegenAPI
   protected static final int shapeId5 = 5;
   @MireMexInternalCodegenAPI
   protected static final int shapeId6 = 6;
   @MireMexInternalCodegenAPI
   protected static final int shapeId7 = 7;
   @MireMexInternalCodegenAPI
   protected static final int shapeId8 = 8;
   @MireMexInternalCodegenAPI
   protected static final int shapeId9 = 9;
   @MireMexInternalCodegenAPI
   protected static final int shapeId10 = 10;
   @MireMexInternalCodegenAPI
   protected static final int shapeId11 = 11;
   @MireMexInternalCodegenAPI
   protected static final int shapeId12 = 12;
   @MireMexInternalCodegenAPI
   protected static final int shapeId13 = 13;
   @MireMexInternalCodegenAPI
   protected static final int shapeId14 = 14;
   @MireMexInternalCodegenAPI
   protected static final int shapeId15 = 15;
   @MireMexInternalCodegenAPI
   protected static final int shapeId16 = 16;
   @MireMexInternalCodegenAPI
   protected static final int shapeId17 = 17;
   @MireMexInternalCodegenAPI
   protected static final int shapeId18 = 18;
   @MireMexInternalCodegenAPI
   protected static final int shapeId19 = 19;
   @MireMexInternalCodegenAPI
   protected static final int shapeId20 = 20;
   /**
    * entryPath through toggleLine are handed directly to modelElementsShape in doCreate. The icon*
    * shapes appear only through iconGroup, and the two count texts only through countersGroup.
    */
   protected ShapePolyLine entryPath;
   protected ShapeText outCountText;
   protected ShapeText inCountText;
   protected ShapeGroup countersGroup;
   protected ShapeRectangle countersBackground;
   protected ShapePolyLine toggleArrow;
   protected ShapeLine toggleLine;
   protected ShapePolyLine iconChevronTop;
   protected ShapePolyLine iconChevronMiddle;
   protected ShapePolyLine iconChevronBottom;
   protected ShapeLine iconBar;
   protected ShapePolyLine iconArrowBody;
   protected ShapeRoundedRectangle iconBumper;
   protected ShapeRoundedRectangle iconBumperLeft;
   protected ShapeRoundedRectangle iconBumperRight;
   protected ShapeOval iconWheelLeft;
   protected ShapeOval iconWheelRight;
   protected ShapeGroup iconGroup;
   /**
    * This block's own level. doCreate initialises it after the groups exist and passes it to the
    * presentation shape.
    */
   protected Level level;
   /**
    * Inherited levels followed by this block's level, as returned by getLevels.
    */
   private Level[] levels;

   /**
    * Override point called from handleDelayEnter with each car as the delay accepts it.
    */
   public void onEnter(T agent) {
      CarExit exit = this;
   }

   @Override
   public void setParametersToDefaultValues() {
      super.setParametersToDefaultValues();
   }

   @Override
   @MireMexInternalCodegenAPI
   public Map<String, IElementDescriptor> getElementDesciptors() {
      return elementDescriptors;
   }

   /**
    * The embedded delay is reported as "processBlock"; any other agent is named by the parent.
    */
   @Override
   public String getNameOf(Agent agent) {
      if (agent == this.processBlock) {
         return "processBlock";
      } else {
         return super.getNameOf(agent);
      }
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
    * Builds the delay as an anonymous subclass whose callbacks route back into this block, so
    * delay time, entry and exit behaviour live in the private helpers below. Database logging is
    * switched off for every logging type.
    */
   protected Delay<T> createProcessBlock() {
      return new Delay<T>(this.getEngine(), this, null) {
         @MireMexInternalCodegenAPI
         public boolean isLoggingToDB(LoggingType type) {
            return false;
         }

         // computeDelayTime returns 0, read in seconds per getUnitsForCodeOf_delayTime, so every
         // car's delay is zero seconds.
         public double delayTime(T agent) {
            return CarExit.this.computeDelayTime(this, agent);
         }

         @MireMexInternalCodegenAPI
         public TimeUnits getUnitsForCodeOf_delayTime() {
            return Delay.SECOND;
         }

         // The delay time computed for this car is passed on, but only the agent reaches onEnter.
         public void onEnter(T agent, double delayTime) {
            CarExit.this.handleDelayEnter(this, agent, delayTime);
         }

         // Exit callback of the delay; the car is taken off the road network here.
         public void onAtExit(T agent) {
            CarExit.this.handleDelayExit(this, agent);
         }
      };
   }

   /**
    * Resets the delay's settings to the delay's own defaults, except maximumCapacity, which is
    * forced to true. doCreate calls this before createAsEmbedded, so the delay is configured
    * before it is embedded.
    */
   private void setDelayDefaults(Delay<T> delay, TableInput input) {
      delay.type = delay._type_DefaultValue_xjal();
      delay.capacity = delay._capacity_DefaultValue_xjal();
      delay.maximumCapacity = true;
      delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
      delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
      delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
      delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
   }

   @MireMexInternalCodegenAPI
   private void configureDelayInput(Delay<T> delay, TableInput input) {
   }

   /**
    * Every car gets 0.0, whatever delay and agent are passed.
    */
   private double computeDelayTime(Delay<T> delay, T agent) {
      return 0.0D;
   }

   private void handleDelayEnter(Delay<T> delay, T agent, double delayTime) {
      this.onEnter(agent);
   }

   /**
    * Detaches the car's extension from the agent first, then removes the car it holds from the
    * road network. After exit the agent no longer carries an extension. The returned extension is
    * used directly, so every agent reaching this point must carry one.
    */
   private void handleDelayExit(Delay<T> delay, T agent) {
      CarExtension extension = CarExtensions.removeCarExtension(agent);
      extension.getCar().removeFromNetwork();
   }

   /**
    * Two lines: the full name with ": CarExit", then "Cars exited:" with a tab and the formatted
    * delay out count. For example, after three exits the count shown is the formatted 3.
    */
   @Override
   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(this.getFullName());
      buffer.append(": CarExit\n");
      buffer.append("Cars exited:\t");
      buffer.append(this.format(this.processBlock.out.count()));
      return buffer.toString();
   }

   /**
    * The same counter that toString reports: cars that have left the embedded delay.
    */
   public long count() {
      return this.processBlock.out.count();
   }

   @Override
   @MireMexInternalCodegenAPI
   public boolean isPublicPresentationDefined() {
      return super.isPublicPresentationDefined();
   }

   @Override
   @MireMexInternalCodegenAPI
   public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
      return super.isEmbeddedAgentPresentationVisible(agent);
   }

   /**
    * Creates each presentation and icon shape at fixed coordinates. It is called from createLevels
    * during initStructure, before doCreate groups the shapes. Shapes that override
    * updateDynamicProperties set their state from this block first and then let the parent update
    * apply it.
    */
   @MireMexInternalCodegenAPI
   private void createShapes() {
      // Outline of the entry path at (201, -254) with five points. A click on it is reported as
      // shape 2.
      this.entryPath = new ShapePolyLine(SHAPE_DRAW_2D, true, 201.0D, -254.0D, 0.0D, null, null, 5, entryPathX(), entryPathY(), entryPathZ(), true, 10.0D, 1.0D, LINE_STYLE_SOLID) {
         @MireMexInternalCodegenAPI
         public boolean onClick(double clickX, double clickY) {
            return CarExit.this.onShapeClick(2, 0, clickX, clickY);
         }
      };
      // Out count label. Its position and text are rewritten on each update by updateOutCountText.
      this.outCountText = new ShapeText(SHAPE_DRAW_2D, true, 22.0D, 1.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_LEFT) {
         @Override
         public void updateDynamicProperties() {
            CarExit.this.updateOutCountText(this);
            super.updateDynamicProperties();
         }
      };
      this.inCountText = new ShapeText(SHAPE_DRAW_2D, true, 8.0D, 1.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", labelFontRight, ALIGNMENT_RIGHT) {
         @Override
         public void updateDynamicProperties() {
            CarExit.this.updateInCountText(this);
            super.updateDynamicProperties();
         }
      };
      // 40 by 30 background behind the counters. Its fill shows whether any car has entered.
      this.countersBackground = new ShapeRectangle(SHAPE_DRAW_2D, true, 200.0D, -255.0D, 0.0D, 0.0D, null, rectangleFill, 40.0D, 30.0D, 10.0D, 1.0D, LINE_STYLE_SOLID) {
         @Override
         public void updateDynamicProperties() {
            CarExit.this.updateCountersBackground(this);
            super.updateDynamicProperties();
         }
      };
      // Toggle arrow at (230, -255). A click on it (shape 7) flips the visibility of the counters.
      this.toggleArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 230.0D, -255.0D, 0.0D, null, null, 3, toggleArrowX(), toggleArrowY(), toggleArrowZ(), true, 10.0D, 1.0D, LINE_STYLE_SOLID) {
         @Override
         public void updateDynamicProperties() {
            CarExit.this.updateToggleArrow(this);
            super.updateDynamicProperties();
         }

         @MireMexInternalCodegenAPI
         public boolean onClick(double clickX, double clickY) {
            return CarExit.this.onShapeClick(7, 0, clickX, clickY);
         }
      };
      // White line drawn over the toggle arrow at the same origin. Its colour is set to white
      // again on every update.
      this.toggleLine = new ShapeLine(SHAPE_DRAW_2D, true, 230.0D, -255.0D, 0.0D, null, 10.0D, 10.0D, 0.0D, 1.0D, 10.0D, LINE_STYLE_SOLID) {
         @Override
         public void updateDynamicProperties() {
            CarExit.this.updateToggleLine(this);
            super.updateDynamicProperties();
         }
      };
      // These white icon shapes have no dynamic updates and are shown only through iconGroup.
      this.iconChevronTop = new ShapePolyLine(SHAPE_DRAW_2D, true, -9.0D, -14.0D, 0.0D, UtilitiesColor.white, null, 3, chevronTopX(), chevronTopY(), chevronTopZ(), false, 10.0D, 3.0D, LINE_STYLE_SOLID);
      this.iconChevronMiddle = new ShapePolyLine(SHAPE_DRAW_2D, true, 2.0D, -8.0D, 0.0D, UtilitiesColor.white, null, 3, chevronMiddleX(), chevronMiddleY(), chevronMiddleZ(), false, 10.0D, 2.0D, LINE_STYLE_SOLID);
      this.iconChevronBottom = new ShapePolyLine(SHAPE_DRAW_2D, true, -9.0D, 6.0D, 0.0D, UtilitiesColor.white, null, 3, chevronBottomX(), chevronBottomY(), chevronBottomZ(), false, 10.0D, 3.0D, LINE_STYLE_SOLID);
      this.iconBar = new ShapeLine(SHAPE_DRAW_2D, true, -3.0D, -4.0D, 0.0D, UtilitiesColor.white, 5.0D, 0.0D, 0.0D, 2.0D, 10.0D, LINE_STYLE_SOLID);
      this.iconArrowBody = new ShapePolyLine(SHAPE_DRAW_2D, true, -22.0D, -4.0D, 0.0D, UtilitiesColor.white, null, 4, arrowBodyX(), arrowBodyY(), arrowBodyZ(), false, 10.0D, 1.0D, LINE_STYLE_SOLID);
      this.iconBumper = new ShapeRoundedRectangle(true, -23.0D, -6.0D, 0.0D, null, UtilitiesColor.white, 14.0D, 5.0D, 2.0D, 1.0D, LINE_STYLE_SOLID);
      this.iconBumperLeft = new ShapeRoundedRectangle(true, -22.5D, -5.0D, 0.0D, null, UtilitiesColor.white, 2.0D, 6.0D, 1.0D, 1.0D, LINE_STYLE_SOLID);
      this.iconBumperRight = new ShapeRoundedRectangle(true, -11.5D, -5.0D, 0.0D, null, UtilitiesColor.white, 2.0D, 6.0D, 1.0D, 1.0D, LINE_STYLE_SOLID);
      // Both wheels are recoloured on every update from the same in-count test as the counters
      // background.
      this.iconWheelLeft = new ShapeOval(SHAPE_DRAW_2D, true, -20.5D, -3.5D, 0.0D, 0.0D, null, leftWheelFill, 1.5D, 1.5D, 10.0D, 1.0D, LINE_STYLE_SOLID) {
         @Override
         public void updateDynamicProperties() {
            CarExit.this.updateWheelLeft(this);
            super.updateDynamicProperties();
         }
      };
      this.iconWheelRight = new ShapeOval(SHAPE_DRAW_2D, true, -11.5D, -3.5D, 0.0D, 0.0D, null, rightWheelFill, 1.5D, 1.5D, 10.0D, 1.0D, LINE_STYLE_SOLID) {
         @Override
         public void updateDynamicProperties() {
            CarExit.this.updateWheelRight(this);
            super.updateDynamicProperties();
         }
      };
   }

   /**
    * Must run after createShapes, because the member arrays read the shape fields. It must also
    * run before doCreate hands the groups to modelElementsShape; otherwise null members would be
    * grouped.
    */
   @MireMexInternalCodegenAPI
   private void createGroups() {
      // The group's visibility follows isCountersVisible on every update. A click on it (shape 5)
      // hides the counters.
      this.countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 200.0D, -240.0D, 0.0D, 0.0D, new Object[]{this.outCountText, this.inCountText}) {
         @Override
         public void updateDynamicProperties() {
            CarExit.this.updateCountersGroup(this);
            super.updateDynamicProperties();
         }

         @MireMexInternalCodegenAPI
         public boolean onClick(double clickX, double clickY) {
            return CarExit.this.onShapeClick(5, 0, clickX, clickY);
         }
      };
      this.iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 229.0D, -236.0D, 0.0D, 0.0D, new Object[]{this.iconChevronTop, this.iconChevronMiddle, this.iconChevronBottom, this.iconBar, this.iconArrowBody, this.iconBumper, this.iconBumperLeft, this.iconBumperRight, this.iconWheelLeft, this.iconWheelRight});
   }

   @MireMexInternalCodegenAPI
   private void onCreated() {
   }

   /**
    * Creates the level and appends it after the inherited levels. It then builds the shapes, so
    * the shape fields exist before doCreate groups them.
    */
   private void createLevels() {
      this.level = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0D, true, true);
      this.levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{this.level});
      this.createShapes();
   }

   @MireMexInternalCodegenAPI
   private void addLevelElements() {
      this.level.addAll(new LevelElement[0]);
   }

   /**
    * Dispatches clicks by shape id. 2 returns true. 5 hides the counters and returns false. 7
    * flips counter visibility and returns false. Other ids go to the parent. For example, with the
    * counters visible, one click on the arrow hides them and the next shows them again.
    */
   @Override
   @MireMexInternalCodegenAPI
   public boolean onShapeClick(int shapeId, int index, double clickX, double clickY) {
      switch(shapeId) {
      case 2:
         ShapePolyLine clickedPath = this.entryPath;
         return true;
      case 5:
         ShapeGroup clickedGroup = this.countersGroup;
         this.setCountersVisible(false);
         return false;
      case 7:
         ShapePolyLine clickedArrow = this.toggleArrow;
         this.setCountersVisible(!this.isCountersVisible());
         return false;
      default:
         return super.onShapeClick(shapeId, index, clickX, clickY);
      }
   }

   /**
    * Places the out count at x 41 within countersGroup and shows the out port count.
    */
   @MireMexInternalCodegenAPI
   private void updateOutCountText(ShapeText text) {
      text.setX(41.0D);
      text.setY(0.0D);
      text.setText(this.out.count());
   }

   /**
    * Places the right-aligned in count at x -1, so its text ends just left of the group origin,
    * and shows the in port count.
    */
   @MireMexInternalCodegenAPI
   private void updateInCountText(ShapeText text) {
      text.setX(-1.0D);
      text.setY(0.0D);
      text.setText(this.in.count());
   }

   @MireMexInternalCodegenAPI
   private void updateCountersGroup(ShapeGroup group) {
      group.setVisible(this.isCountersVisible());
   }

   /**
    * The fill is RoadStyle.lineColor(true) once the in port has counted at least one car, and
    * lineColor(false) while the count is still 0.
    */
   @MireMexInternalCodegenAPI
   private void updateCountersBackground(ShapeRectangle rectangle) {
      rectangle.setFillColor(RoadStyle.lineColor(this.in.count() > 0L));
   }

   @MireMexInternalCodegenAPI
   private void updateToggleArrow(ShapePolyLine line) {
      line.setFillColor(RoadStyle.highlightColor);
   }

   @MireMexInternalCodegenAPI
   private void updateToggleLine(ShapeLine line) {
      line.setColor(UtilitiesColor.white);
   }

   @MireMexInternalCodegenAPI
   private void updateWheelLeft(ShapeOval oval) {
      oval.setFillColor(RoadStyle.lineColor(this.in.count() > 0L));
   }

   @MireMexInternalCodegenAPI
   private void updateWheelRight(ShapeOval oval) {
      oval.setFillColor(RoadStyle.lineColor(this.in.count() > 0L));
   }

   /**
    * Returns the array built in createLevels; it is null until initStructure has run.
    */
   @Override
   public Level[] getLevels() {
      return this.levels;
   }

   @Override
   @MireMexInternalCodegenAPI
   public ShapeTopLevelPresentationGroup getPresentationShape() {
      return this.presentationShape;
   }

   @Override
   @MireMexInternalCodegenAPI
   public ShapeModelElementsGroup getModelElementsShape() {
      return this.modelElementsShape;
   }

   /**
    * Names the two outer ports; any other port is named by the parent.
    */
   @Override
   @MireMexInternalCodegenAPI
   public String getNameOf(Port<?, ?> port) {
      if (port == this.in) {
         return "in";
      } else if (port == this.out) {
         return "out";
      } else {
         return super.getNameOf(port);
      }
   }

   /**
    * The structure is built at once: the delay, level and shapes exist right after construction.
    * doCreate must still run to group, configure and wire them.
    */
   public CarExit(Engine engine, Agent owner, AgentList<? extends CarExit> list) {
      super(engine, owner, list);
      this.initStructure();
   }

   /**
    * The parent's owner handling runs first, then the owner hook.
    */
   @Override
   @MireMexInternalCodegenAPI
   public void onOwnerChanged_xjal() {
      super.onOwnerChanged_xjal();
      this.onOwnerUpdated();
   }

   /**
    * Runs initStructure again after the base structure is instantiated, which replaces
    * processBlock, the level and the shapes with new instances.
    */
   @Override
   @MireMexInternalCodegenAPI
   public void instantiateBaseStructure_xjal() {
      super.instantiateBaseStructure_xjal();
      this.initStructure();
   }

   /**
    * The delay is created first, then the level and shapes, then the owner hook runs.
    */
   @MireMexInternalCodegenAPI
   private void initStructure() {
      this.processBlock = this.createProcessBlock();
      this.createLevels();
      this.onOwnerUpdated();
   }

   @MireMexInternalCodegenAPI
   private void onOwnerUpdated() {
   }

   /**
    * Builds no structure; the delay, level and shapes come only from
    * instantiateBaseStructure_xjal.
    */
   public CarExit() {
   }

   @MireMexInternalCodegenAPI
   private void prepareCreate() {
   }

   /**
    * Order matters here. Groups are created before the level is initialised and before
    * modelElementsShape receives them. Delay defaults are applied before createAsEmbedded. The
    * outer ports are mapped onto the delay's ports only after it is embedded, so in and out
    * forward into the delay.
    */
   @Override
   @MireMexInternalCodegenAPI
   public void doCreate() {
      super.doCreate();
      this.prepareCreate();
      this.setupVariables();
      this.createGroups();
      this.addLevelElements();
      this.level.initialize();
      this.presentationShape.initialize_xjal(false, false, new Object[]{this.level});
      this.prepareCreate();
      // Top-level model elements, with their descriptors read from the element properties of the
      // CarExit icon.
      this.modelElementsShape.initialize_xjal((ModelElementDescriptor[])this.getElementProperty("com.miremex.libraries.road.CarExit.icon", "modelElementDescriptors"), true, true, new Object[]{this.entryPath, this.countersGroup, this.countersBackground, this.toggleArrow, this.toggleLine, this.iconGroup});
      this.modelElementsShape.setIconOffsets(200.0D, -250.0D);
      this.setDelayDefaults(this.processBlock, (TableInput)null);
      this.configureDelayInput(this.processBlock, (TableInput)null);
      this.processBlock.createAsEmbedded();
      this.in.map((Port)this.processBlock.in);
      this.out.map((Port)this.processBlock.out);
      this.setupInitialConditions_xjal(CarExit.class);
      this.onCreated();
   }

   /**
    * The delay starts only after the parent has started.
    */
   @Override
   @MireMexInternalCodegenAPI
   public void doStart() {
      super.doStart();
      this.processBlock.startAsEmbedded();
   }

   @Override
   @MireMexInternalCodegenAPI
   public void setupPlainVariables_xjal() {
      super.setupPlainVariables_xjal();
      this.setupVariables();
   }

   @MireMexInternalCodegenAPI
   private void setupVariables() {
   }

   /**
    * Appends processBlock to the parent's embedded objects, starting from a new list when the
    * parent returns null.
    */
   @Override
   public List<Object> getEmbeddedObjects() {
      List embeddedObjects = super.getEmbeddedObjects();
      if (embeddedObjects == null) {
         embeddedObjects = new LinkedList<>();
      }

      embeddedObjects.add(this.processBlock);
      return embeddedObjects;
   }

   @Override
   public AgentList<? extends CarExit> getPopulation() {
      return (AgentList<? extends CarExit>)super.getPopulation();
   }

   @Override
   public List<? extends CarExit> agentsInRange(double distance) {
      return (List<? extends CarExit>)super.agentsInRange(distance);
   }

   /**
    * Tears down both ports first, then the delay, and the parent last.
    */
   @Override
   @MireMexInternalCodegenAPI
   public void onDestroy() {
      this.in.onDestroy();
      this.out.onDestroy();
      this.processBlock.onDestroy();
      super.onDestroy();
   }

   /**
    * The parent finishes first, then the delay.
    */
   @Override
   @MireMexInternalCodegenAPI
   public void doFinish() {
      super.doFinish();
      this.processBlock.doFinish();
   }

   // Point coordinates (x, y, z) of the polylines in the presentation and icon
   @MireMexInternalCodegenAPI
   protected static final double[] entryPathX() {
      // Points relative to the entry path origin: (0,0), down to (0,28), right to (38,28), up to
      // (38,8), then diagonally to (30,0).
      return new double[]{0.0D, 0.0D, 38.0D, 38.0D, 30.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] entryPathY() {
      return new double[]{0.0D, 28.0D, 28.0D, 8.0D, 0.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] entryPathZ() {
      return new double[]{0.0D, 0.0D, 0.0D, 0.0D, 0.0D};
   }

   /**
    * Triangle (0,0), (10,10), (10,0) relative to the toggle arrow origin at (230, -255).
    */
   @MireMexInternalCodegenAPI
   protected static final double[] toggleArrowX() {
      return new double[]{0.0D, 10.0D, 10.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] toggleArrowY() {
      return new double[]{0.0D, 10.0D, 0.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] toggleArrowZ() {
      return new double[]{0.0D, 0.0D, 0.0D};
   }

   /**
    * The top and bottom chevrons share their x values and mirror each other in y, ending at +7 and
    * -7.
    */
   @MireMexInternalCodegenAPI
   protected static final double[] chevronTopX() {
      return new double[]{0.0D, 5.0D, 5.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] chevronTopY() {
      return new double[]{0.0D, 0.0D, 7.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] chevronTopZ() {
      return new double[]{0.0D, 0.0D, 0.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] chevronMiddleX() {
      // The last x is effectively 0, so the middle chevron goes out to (4,4) and back to x 0 at y
      // 8.
      return new double[]{0.0D, 4.0D, 1.959434878635765E-15D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] chevronMiddleY() {
      return new double[]{0.0D, 4.0D, 8.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] chevronMiddleZ() {
      return new double[]{0.0D, 0.0D, 0.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] chevronBottomX() {
      return new double[]{0.0D, 5.0D, 5.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] chevronBottomY() {
      return new double[]{0.0D, 0.0D, -7.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] chevronBottomZ() {
      return new double[]{0.0D, 0.0D, 0.0D};
   }

   /**
    * The arrow body dips to y -5 between x 2 and 10 and returns to y 0 at x 12.
    */
   @MireMexInternalCodegenAPI
   protected static final double[] arrowBodyX() {
      return new double[]{0.0D, 2.0D, 10.0D, 12.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] arrowBodyY() {
      return new double[]{0.0D, -5.0D, -5.0D, 0.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] arrowBodyZ() {
      return new double[]{0.0D, 0.0D, 0.0D, 0.0D};
   }
}
