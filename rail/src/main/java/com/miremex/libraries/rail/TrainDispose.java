/*
 * Implements a flowchart block that removes trains. Agents arrive through the in port, which
 * doCreate maps onto an embedded Sink, and the sink's onEnter hands each one to disposeAgent. That
 * method tells the train's extension listeners first, then deletes every car, and uncouples the
 * cars before deleting them when the train belongs to a rail yard. The rest of the class builds
 * the block icon: an arrival counter, an oval that turns active once anything has left, and click
 * handlers that toggle the counter's visibility. Each construction path calls updateOwner to
 * create the sink and levels, and doCreate embeds and maps that sink before doStart starts it.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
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
import com.miremex.engine.presentation.ShapeRoundedRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.Sink;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * T is the agent type carried through the embedded sink; disposeAgent expects every arriving agent
 * to carry a TrainExtension.
 */
public class TrainDispose<T extends Agent> extends RailBlock_xjal {
   @MireMexInternalCodegenAPI
   private static Map<String, IElementDescriptor> elementDescriptors2 = createElementDescriptors(TrainDispose.class);
   @MireMexInternalCodegenAPI
   protected static final int defaultIndex = 0;
   /**
    * Replaced by updateOwner on each construction path; doCreate, doStart, count, toString,
    * doFinish and onDestroy all reach through it, so it must exist before any of them run.
    */
   public Sink<T> sink;
   @MireMexInternalCodegenAPI
   protected static final Font titleFont = new Font("SansSerif", 1, 14);
   @MireMexInternalCodegenAPI
   protected static final Font headerFont = new Font("SansSerif", 1, 16);
   /**
    * Set in the static block to the same Font object as headerFont, so both text shapes share one
    * font.
    */
   @MireMexInternalCodegenAPI
   protected static final Font headerFontAlias;
   @MireMexInternalCodegenAPI
   protected static final Font smallFont;
   /**
    * Fill for the hidden bodyRect panel.
    */
   protected static final Color panelColor;
   /**
    * Initial fill of counterOval; updateCounterOvalColor overwrites it each time the oval
    * refreshes its dynamic properties.
    */
   protected static final Color counterColor;
   @MireMexInternalCodegenAPI
   protected static final int slot2 = 2;
   @MireMexInternalCodegenAPI
   protected static final int slot3 = 3;
   @MireMexInternalCodegenAPI
   protected static final int slot4 = 4;
   @MireMexInternalCodegenAPI
   protected static final int slot5 = 5;
   @MireMexInternalCodegenAPI
   protected static final int slot6 = 6;
   @MireMexInternalCodegenAPI
   protected static final int slot7 = 7;
   @MireMexInternalCodegenAPI
   protected static final int slot8 = 8;
   @MireMexInternalCodegenAPI
   protected static final int slot9 = 9;
   @MireMexInternalCodegenAPI
   protected static final int slot10 = 10;
   @MireMexInternalCodegenAPI
   protected static final int slot11 = 11;
   @MireMexInternalCodegenAPI
   protected static final int slot12 = 12;
   @MireMexInternalCodegenAPI
   protected static final int slot13 = 13;
   @MireMexInternalCodegenAPI
   protected static final int slot14 = 14;
   @MireMexInternalCodegenAPI
   protected static final int slot15 = 15;
   protected ShapeRoundedRectangle headerRect;
   protected ShapeRoundedRectangle bodyRect;
   protected ShapeText titleText;
   protected ShapeGroup flowchartGroup;
   protected ShapeText parametersText;
   protected ShapeText functionsText;
   protected ShapeLine indicatorLine;
   protected ShapeText counterText;
   protected ShapeGroup counterGroup;
   protected ShapeOval counterOval;
   protected ShapeLine crossLineA;
   protected ShapeLine crossLineB;
   protected ShapeGroup crossGroup;
   /**
    * Created under the name "level1"; initLevels fills it with flowchartGroup, parametersText and
    * functionsText.
    */
   protected Level level2;
   /**
    * Holds the inherited levels followed by level2, and getLevels returns it as is.
    */
   private Level[] allLevels;
   /**
    * Outer port of the block; doCreate maps it onto sink.in, so agents sent here arrive at the
    * sink.
    */
   public FlowchartMappedPort in = new FlowchartMappedPort(this);

   /**
    * Called from disposeAgent after the moving-train check and before listeners run and cars are
    * removed, so an override sees each train while its cars still exist.
    */
   public void onEnter(T agent) {
      TrainDispose dispose = this;
   }

   public void setParametersToDefaultValues() {
      super.setParametersToDefaultValues();
   }

   @MireMexInternalCodegenAPI
   public Map<String, IElementDescriptor> getElementDesciptors() {
      return elementDescriptors2;
   }

   public String getNameOf(Agent agent) {
      // An identity comparison; only the embedded sink itself is reported as "sink".
      if (agent == this.sink) {
         return "sink";
      }
      return super.getNameOf(agent);
   }

   public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
      return super.getAnimationSettingsOf(agent);
   }

   public String getNameOf(AgentList<?> agentList) {
      return super.getNameOf(agentList);
   }

   public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentList) {
      return super.getAnimationSettingsOf(agentList);
   }

   /**
    * Builds the embedded sink with database logging turned off; its onEnter override forwards
    * every arriving agent to handleSinkEnter.
    */
   protected Sink<T> addLevelElements() {
      return new Sink<T>(this.getEngine(), this, null) {
         @MireMexInternalCodegenAPI
         public boolean isLoggingToDB(LoggingType t) {
            return false;
         }

         public void onEnter(T agent) {
            TrainDispose.this.handleSinkEnter(this, agent);
         }
      };
   }

   private void configureSink(Sink<T> obj, TableInput table) {
   }

   @MireMexInternalCodegenAPI
   private void setSinkSpeed(Sink<T> obj, TableInput table) {
      // Sets the sink's speed to a fixed 10 metres per second; the table argument is ignored.
      obj.setSpeed(10.0D, MPS);
   }

   private void handleSinkEnter(Sink<T> object, T agent) {
      disposeAgent(agent);
   }

   /**
    * Reports the count at the sink's in port, the same value count returns.
    */
   public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append(this.getFullName());
      buf.append(": ");
      buf.append("TrainDispose");
      buf.append('\n');
      buf.append("Trains exited: ");
      buf.append(this.sink.in.count());
      return buf.toString();
   }

   public long count() {
      return this.sink.in.count();
   }

   /**
    * Runs for every agent the sink receives, inside the sink's onEnter.
    */
   private void disposeAgent(T agent) {
      TrainExtension trainExt = TrainAgents.getExtension(agent);
      // A train that is still moving is highlighted before error is raised, so the offending train
      // stands out on screen.
      if (trainExt.isMoving()) {
         trainExt.highlight(true);
         this.error("INTERNAL ERROR: A moving train cannot be removed from a rail yard");
      }

      this.onEnter(agent);
      // Every implementation registered on the train's extension is told about the disposal before
      // any car is removed, so each one still sees the full train.
      agent.ext(TrainExtension.class).impls.stream().forEach((x) -> {
         x.onTrainDisposed(agent);
      });
      Agent car;
      // With no rail yard, cars are deleted without uncoupling; the loop runs until removeCar has
      // emptied the train, and each car's extension is disposed before the car deletes itself.
      if (trainExt.getRailYard() == null) {
         while(!trainExt.isEmpty()) {
            car = trainExt.removeCar();
            RailCarAccess.extensionOf(car).dispose();
            car.deleteSelf();
         }
      } else {
         // In a rail yard, each car is uncoupled on every side that still has a coupled car, the
         // true side first and then the false side, before its extension is disposed and the car
         // deleted.
         while(!trainExt.isEmpty()) {
            car = trainExt.removeCar();
            RailCarExtension carExt = RailCarAccess.extensionOf(car);
            if (carExt.getCoupledCar(true) != null) {
               carExt.uncouple(true);
            }

            if (carExt.getCoupledCar(false) != null) {
               carExt.uncouple(false);
            }

            carExt.dispose();
            car.deleteSelf();
         }

         // Cleared only after every car is gone, so the train no longer points at the rail yard.
         trainExt.setRailYardImpl((RailYard_xjal)null);
      }
   }

   @MireMexInternalCodegenAPI
   public boolean isPublicPresentationDefined() {
      return super.isPublicPresentationDefined();
   }

   @MireMexInternalCodegenAPI
   public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
      return super.isEmbeddedAgentPresentationVisible(agent);
   }

   @MireMexInternalCodegenAPI
   private void initLevels() {
      this.level2.addAll(new LevelElement[]{this.flowchartGroup, this.parametersText, this.functionsText});
   }

   @MireMexInternalCodegenAPI
   public boolean onShapeClick(int slot, int tag, double x, double y) {
      boolean result;
      switch(slot) {
      case 10:
         ShapeGroup counterGroup_onClick_this = this.counterGroup;
         this.setCountersVisible(false);
         this.indicatorLine.setColor(UtilitiesColor.red);
         result = false;
         break;
      case 11:
         ShapeOval counterOval_onClick_this = this.counterOval;
         this.setCountersVisible(!this.isCountersVisible());
         this.indicatorLine.setColor(this.isCountersVisible() ? UtilitiesColor.yellow : UtilitiesColor.red);
         result = false;
         break;
      default:
         result = super.onShapeClick(slot, tag, x, y);
      }

      return result;
   }

   @MireMexInternalCodegenAPI
   private void updateCounterText(ShapeText shape) {
      // Each refresh pins the text at fixed offsets inside its group and shows the in-port count.
      shape.setX(-1.0D);
      shape.setY(0.0D);
      shape.setText(this.in.count());
   }

   @MireMexInternalCodegenAPI
   private void updateCounterVisibility(ShapeGroup counterGroup) {
      counterGroup.setVisible(this.isCountersVisible());
   }

   @MireMexInternalCodegenAPI
   private void updateCounterOvalColor(ShapeOval counterOval) {
      // The oval turns active once at least one train has been counted; at zero it shows the
      // inactive colour.
      counterOval.setFillColor(RailPalette.activeOrInactiveColor(this.count() > 0L));
   }

   public Level[] getLevels() {
      return this.allLevels;
   }

   @MireMexInternalCodegenAPI
   private void initOther() {
      // Only leaf shapes are created here; finishCreate assembles the groups that contain them, so
      // it has to run afterwards.
      this.headerRect = new ShapeRoundedRectangle(true, -350.0D, -190.0D, 0.0D, null, UtilitiesColor.maroon, 250.0D, 30.0D, 10.0D, 1.0D, LINE_STYLE_SOLID);
      this.headerRect.setVisible(false);
      this.bodyRect = new ShapeRoundedRectangle(true, -350.0D, -190.0D, 0.0D, UtilitiesColor.black, panelColor, 250.0D, 230.0D, 10.0D, 1.0D, LINE_STYLE_SOLID);
      this.bodyRect.setVisible(false);
      this.titleText = new ShapeText(SHAPE_DRAW_2D, true, -340.0D, -184.0D, 0.0D, 0.0D, UtilitiesColor.white, "Flowchart", titleFont, ALIGNMENT_LEFT);
      this.titleText.setVisible(false);
      this.parametersText = new ShapeText(SHAPE_DRAW_2D, false, 70.0D, 60.0D, 0.0D, 0.0D, UtilitiesColor.gray, "Parameters", headerFont, ALIGNMENT_LEFT);
      this.functionsText = new ShapeText(SHAPE_DRAW_2D, false, 370.0D, 60.0D, 0.0D, 0.0D, UtilitiesColor.gray, "Functions", headerFontAlias, ALIGNMENT_LEFT);
      this.indicatorLine = new ShapeLine(SHAPE_DRAW_2D, true, 205.0D, -250.0D, 0.0D, UtilitiesColor.red, 14.0D, 0.0D, 0.0D, 2.0D, 0.0D, LINE_STYLE_SOLID);
      this.counterText = new ShapeText(SHAPE_DRAW_2D, true, 14.0D, -5.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", smallFont, ALIGNMENT_RIGHT) {
         public void updateDynamicProperties() {
            TrainDispose.this.updateCounterText(this);
            super.updateDynamicProperties();
         }
      };
      this.counterOval = new ShapeOval(SHAPE_DRAW_2D, true, 210.0D, -250.0D, 0.0D, 0.0D, null, counterColor, 12.0D, 12.0D, 10.0D, 1.0D, LINE_STYLE_SOLID) {
         public void updateDynamicProperties() {
            TrainDispose.this.updateCounterOvalColor(this);
            super.updateDynamicProperties();
         }

         @MireMexInternalCodegenAPI
         public boolean onClick(double clickX, double clickY) {
            return TrainDispose.this.onShapeClick(11, 0, clickX, clickY);
         }
      };
      this.crossLineA = new ShapeLine(SHAPE_DRAW_2D, true, -6.0D, -6.0D, 0.0D, UtilitiesColor.maroon, 10.0D, 10.0D, 0.0D, 2.0D, 0.0D, LINE_STYLE_SOLID);
      this.crossLineB = new ShapeLine(SHAPE_DRAW_2D, true, -6.0D, 4.0D, 0.0D, UtilitiesColor.maroon, 10.0D, -10.0D, 0.0D, 2.0D, 0.0D, LINE_STYLE_SOLID);
   }

   @MireMexInternalCodegenAPI
   private void finishCreate() {
      // The flowchart panel group stays hidden; it gathers the header, body and title shapes,
      // which are also hidden on their own.
      this.flowchartGroup = new ShapeGroup(this, SHAPE_DRAW_2D, false, 450.0D, -140.0D, 0.0D, 0.0D, new Object[]{this.headerRect, this.bodyRect, this.titleText});
      this.flowchartGroup.setVisible(false);
      // Visibility follows isCountersVisible on each refresh, and a click goes to onShapeClick
      // with slot 10.
      this.counterGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 200.0D, -250.0D, 0.0D, 0.0D, new Object[]{this.counterText}) {
         public void updateDynamicProperties() {
            TrainDispose.this.updateCounterVisibility(this);
            super.updateDynamicProperties();
         }

         @MireMexInternalCodegenAPI
         public boolean onClick(double clickX, double clickY) {
            return TrainDispose.this.onShapeClick(10, 0, clickX, clickY);
         }
      };
      this.crossGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 211.0D, -249.0D, 0.0D, 0.0D, new Object[]{this.crossLineA, this.crossLineB});
   }

   @MireMexInternalCodegenAPI
   private void createLevels() {
   }

   private void initStructure() {
      // level2 has to exist before it is appended to the inherited levels; initOther then creates
      // the shapes that initLevels later places in it.
      this.level2 = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0D, true, true);
      this.allLevels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{this.level2});
      this.initOther();
   }

   @MireMexInternalCodegenAPI
   public ShapeTopLevelPresentationGroup getPresentationShape() {
      return this.presentationShape;
   }

   @MireMexInternalCodegenAPI
   public ShapeModelElementsGroup getModelElementsShape() {
      return this.modelElementsShape;
   }

   public String getNameOf(Port<?, ?> port) {
      if (port == this.in) {
         return "in";
      } else {
         return super.getNameOf(port);
      }
   }

   public TrainDispose(Engine engine, Agent owner, AgentList<? extends TrainDispose> agentList) {
      super(engine, owner, agentList);
      // Builds the sink, levels and shapes at once, so they are ready before doCreate runs.
      this.updateOwner();
   }

   @MireMexInternalCodegenAPI
   public void onOwnerChanged_xjal() {
      super.onOwnerChanged_xjal();
      // After the owner changes, resetVariables runs again on top of the base class handling.
      this.resetVariables();
   }

   @MireMexInternalCodegenAPI
   public void instantiateBaseStructure_xjal() {
      super.instantiateBaseStructure_xjal();
      // Calls updateOwner again, which builds a fresh sink and a fresh set of levels and shapes in
      // place of any earlier ones.
      this.updateOwner();
   }

   @MireMexInternalCodegenAPI
   private void updateOwner() {
      this.sink = this.addLevelElements();
      this.initStructure();
      this.resetVariables();
   }

   @MireMexInternalCodegenAPI
   private void resetVariables() {
   }

   /**
    * Creates the in port but no sink, levels or shapes; those come later from
    * instantiateBaseStructure_xjal through updateOwner.
    */
   public TrainDispose() {
   }

   @MireMexInternalCodegenAPI
   private void getRootBlock() {
   }

   @MireMexInternalCodegenAPI
   public void doCreate() {
      // Order matters: finishCreate groups shapes made earlier, initLevels fills level2 before it
      // is initialised and given to the presentation, and the sink is configured and embedded
      // before in is mapped onto its port.
      super.doCreate();
      this.getRootBlock();
      this.setupVariables();
      this.finishCreate();
      this.initLevels();
      this.level2.initialize();
      this.presentationShape.initialize_xjal(false, false, new Object[]{this.level2});
      this.getRootBlock();
      // The icon consists of the indicator line, counter group, oval and cross, and its offsets of
      // 200 and -250 match the counter group's position.
      this.modelElementsShape.initialize_xjal((ModelElementDescriptor[])this.getElementProperty("com.miremex.libraries.rail.TrainDispose.icon", "modelElementDescriptors"), true, true, new Object[]{this.indicatorLine, this.counterGroup, this.counterOval, this.crossGroup});
      this.modelElementsShape.setIconOffsets(200.0D, -250.0D);
      this.configureSink(this.sink, (TableInput)null);
      this.setSinkSpeed(this.sink, null);
      this.sink.createAsEmbedded();
      this.in.map((Port)this.sink.in);
      this.setupInitialConditions_xjal(TrainDispose.class);
      this.createLevels();
   }

   @MireMexInternalCodegenAPI
   public void setupExt_xjal(AgentExtension ext) {
      // Sets a speed of 1/60 metre per second only when the new extension has spatial metrics and
      // a space type and the block's current spatial extension lacks a space type; if tryExt
      // yields null, instanceof is false and the speed is still set.
      if (ext instanceof ExtAgentWithSpatialMetrics && (Object)ext instanceof ExtWithSpaceType && !((Object)this.tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
         ((ExtAgentWithSpatialMetrics)ext).setSpeed(0.016666666666666666D, MPS);
      }

   }

   @MireMexInternalCodegenAPI
   public void doStart() {
      super.doStart();
      // The sink is started only after the base class has started.
      this.sink.startAsEmbedded();
   }

   @MireMexInternalCodegenAPI
   public void setupPlainVariables_xjal() {
      super.setupPlainVariables_xjal();
      this.setupVariables();
   }

   @MireMexInternalCodegenAPI
   private void setupVariables() {
   }

   public List<Object> getEmbeddedObjects() {
      // A null list from the base class is replaced with a new LinkedList; otherwise the returned
      // list is modified in place, and the sink is appended either way.
      List list = super.getEmbeddedObjects();
      if (list == null) {
         list = new LinkedList();
      }

      list.add(this.sink);
      return list;
   }

   public AgentList<? extends TrainDispose> getPopulation() {
      return (AgentList)super.getPopulation();
   }

   public List<? extends TrainDispose> agentsInRange(double distance) {
      return (List<? extends TrainDispose>)super.agentsInRange(distance);
   }

   @MireMexInternalCodegenAPI
   public void onDestroy() {
      // Teardown runs port first, then the sink, then the base class, the reverse of how doCreate
      // builds them.
      this.in.onDestroy();
      this.sink.onDestroy();
      super.onDestroy();
   }

   @MireMexInternalCodegenAPI
   public void doFinish() {
      super.doFinish();
      // The base class finishes first, and the embedded sink after it.
      this.sink.doFinish();
   }

   static {
      // The alias points at the same Font object as headerFont; both colours below are packed ARGB
      // ints with the alpha flag set, so their top byte sets transparency.
      headerFontAlias = headerFont;
      smallFont = new Font("SansSerif", 0, 10);
      panelColor = new Color(1845483264, true);
      counterColor = new Color(-84223, true);
   }
}
