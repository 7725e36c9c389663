/*
 * Passes pedestrian agents through an embedded PlainTransfer and, when an entering agent is the
 * leader of its pedestrian group, has the group manager disassemble that group and counts it. The
 * outer in and out ports are mapped onto processBlock's ports in doCreate, so agents travel in,
 * then processBlock, then out. processBlock's onEnter override calls processEnteringAgent, which
 * runs the onEnter hook, the leader check and the onExit hook in that order. Construction builds
 * processBlock, the levels and the leaf shapes through initStructure; doCreate then assembles the
 * shape groups, initializes presentation and icon, sets the transfer speed and maps the ports;
 * doStart starts processBlock.
 */
package com.miremex.libraries.pedestrian;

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
import com.miremex.engine.presentation.ShapeRoundedRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PedGroupDisassemble<T extends Agent> extends PedBlock_xjal implements ResourceCompatibleBlock {

  /**
   * Built once per class from PedGroupDisassemble.class and shared by all instances;
   * getElementDesciptors returns this map.
   */
  @MireMexInternalCodegenAPI
  static private Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(PedGroupDisassemble.class);

  @MireMexInternalCodegenAPI
  protected static final int _STATECHART_COUNT_xjal = 0;

  /**
   * Number of groups disassembled here. It is incremented only in disassembleIfLeader and set back
   * to zero by getRootBlock, which runs from both setupPlainVariables_xjal and doCreate.
   */
  private long groupCount;

  /**
   * Embedded block that does the actual moving. It is created in initStructure, created as
   * embedded in doCreate and started in doStart, and its ports stand behind the outer in and out
   * ports.
   */
  public PlainTransfer<T> processBlock;


  /**
   * Empty table-input hook; doCreate calls it once with a null input.
   */
  private void onTableInput(PlainTransfer<T> block, TableInput input) {

  }


  @MireMexInternalCodegenAPI
  private void setTransferSpeed(PlainTransfer<T> block, TableInput input) {
    // Ignores the input and fixes the transfer speed at 10 metres per second; doCreate calls it
    // with null before processBlock.createAsEmbedded.
    block.setSpeed(10.0, MPS);
  }

  /**
   * Hook run first for every agent entering processBlock, before the leader check, so a leader
   * still belongs to its group here.
   */
  public void onEnter(T agent) {

  }

  /**
   * Hook run right after the leader check, still inside processBlock's entry callback rather than
   * when the agent leaves through out.
   */
  public void onExit(T agent) {

  }

  /**
   * Hook run only when an entering agent leads a group, just before the group manager's
   * disassemble call on that group.
   */
  public void onBeforeDisassemble(PedGroup group) {

  }

  /**
   * Anonymous subclass that switches off database logging for every logging type and sends each
   * entering agent to processEnteringAgent; the third constructor argument is null.
   */
  protected PlainTransfer<T> instantiate_processBlock_xjal() {
    return new PlainTransfer<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType type) {
        return false;
      }


      @Override
      public void onEnter(T agent) {
        // Here this is the anonymous PlainTransfer, not the outer block.
        processEnteringAgent(this, agent);
      }
    };
  }

  /**
   * Outer ports; until doCreate maps them onto processBlock.out and processBlock.in they lead
   * nowhere, and the icon counters read their counts.
   */
  public FlowchartMappedPort out = new FlowchartMappedPort(this);
  public FlowchartMappedPort in = new FlowchartMappedPort(this);

  /**
   * The order matters: onEnter sees the intact group, disassembleIfLeader may dissolve it, and
   * onExit sees the result.
   */
  private void processEnteringAgent(PlainTransfer<T> block, T agent) {
    onEnter(agent);
    disassembleIfLeader(agent);
    onExit(agent);
  }

  /**
   * Agents without a group, and group members that are not the leader, pass through unchanged. For
   * example, if the leader of a three-person group enters, disassemble is called once and
   * groupCount goes from 0 to 1, so the counter rises once per leader arrival, not once per
   * pedestrian.
   */
  void disassembleIfLeader(T agent) {
    PedGroup group = PedAgentAccess.getGroup(agent);
    if (group != null) {
      // Reference identity: only the exact leader object triggers disassembly.
      if (group.getLeader() == agent) {
        onBeforeDisassemble(group);
        getSettings().getGroupManager().disassemble(group);
        groupCount++;
      }
    }
  }

  /**
   * Counts pedestrians that have passed processBlock's out port, not the number of groups.
   */
  public long countPeds() {
    return processBlock.out.count();
  }

  public long countGroups() {
    return groupCount;
  }

  @Override
  public String toString() {
    // Message built from the full name, processBlock's in and out counts, and the group count.
    return Messages.BlockName.GROUP_DISASSEMBLE.formatMessage(getFullName(), processBlock.in.count(),
            processBlock.out.count(), countGroups());
  }

  @MireMexInternalAPI
  public InPort getInPort(Port<?, ?> port) {
    // Both the outer out port and any port processBlock recognizes resolve to the InPort attached
    // to processBlock.out; any other port gives null.
    if(port == out || processBlock.getInPort(port) != null){
      return processBlock.getInPort(processBlock.out);
    }
    return null;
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

  /* Presentation definitions */
  // indices of presentation elements
  @MireMexInternalCodegenAPI
  protected static final int _ParametersLabel = 2;
  @MireMexInternalCodegenAPI
  protected static final int _FunctionsLabel = 3;
  @MireMexInternalCodegenAPI
  protected static final int _roundRectangle1 = 4;
  @MireMexInternalCodegenAPI
  protected static final int _roundRectangle = 5;
  @MireMexInternalCodegenAPI
  protected static final int _text = 6;
  @MireMexInternalCodegenAPI
  protected static final int _group2 = 7;
  /**
   * Shape IDs such as this one are the keys that onShapeClick switches on; the click overrides
   * pass them in.
   */
  @MireMexInternalCodegenAPI
  protected static final int _iconClickSensor = 8;
  @MireMexInternalCodegenAPI
  protected static final int _iconInfoOut = 9;
  @MireMexInternalCodegenAPI
  protected static final int _iconInfoIn = 10;
  @MireMexInternalCodegenAPI
  protected static final int _iconInfoGroups = 11;
  @MireMexInternalCodegenAPI
  protected static final int _iconInfo = 12;
  @MireMexInternalCodegenAPI
  protected static final int _iconBackground = 13;
  @MireMexInternalCodegenAPI
  protected static final int _iconInfoButton = 14;
  @MireMexInternalCodegenAPI
  protected static final int _iconInfoButtonLine = 15;
  @MireMexInternalCodegenAPI
  protected static final int _oval = 16;
  @MireMexInternalCodegenAPI
  protected static final int _oval1 = 17;
  @MireMexInternalCodegenAPI
  protected static final int _oval2 = 18;
  @MireMexInternalCodegenAPI
  protected static final int _oval3 = 19;
  @MireMexInternalCodegenAPI
  protected static final int _oval4 = 20;
  @MireMexInternalCodegenAPI
  protected static final int _oval7 = 21;
  @MireMexInternalCodegenAPI
  protected static final int _oval5 = 22;
  @MireMexInternalCodegenAPI
  protected static final int _oval9 = 23;
  @MireMexInternalCodegenAPI
  protected static final int _curve = 24;
  @MireMexInternalCodegenAPI
  protected static final int _polyline4 = 25;
  @MireMexInternalCodegenAPI
  protected static final int _oval8 = 26;
  @MireMexInternalCodegenAPI
  protected static final int _polyline5 = 27;
  @MireMexInternalCodegenAPI
  protected static final int _curve1 = 28;
  @MireMexInternalCodegenAPI
  protected static final int _oval10 = 29;
  @MireMexInternalCodegenAPI
  protected static final int _iconMnemonic = 30;
  /**
   * Next index after the last one used above (30).
   */
  @MireMexInternalCodegenAPI
  protected static final int _SHAPE_NEXT_ID_xjal = 31;

  // shapes
  protected ShapeText ParametersLabel;
  /**
   * Leaf shapes are created in afterLevelsCreated and groups in afterPlainVariables, so until both
   * have run these fields are null.
   */
  protected ShapeText FunctionsLabel;
  protected ShapeRoundedRectangle roundRectangle1;
  protected ShapeRoundedRectangle roundRectangle;
  protected ShapeText text;
  protected ShapeGroup group2;

  protected ShapePolyLine iconClickSensor;

  protected ShapeText iconInfoOut;

  protected ShapeText iconInfoIn;

  protected ShapeText iconInfoGroups;

  protected ShapeGroup iconInfo;

  protected ShapeRectangle iconBackground;

  protected ShapePolyLine iconInfoButton;

  protected ShapeLine iconInfoButtonLine;

  protected ShapeOval oval;

  protected ShapeOval oval1;

  protected ShapeOval oval2;

  protected ShapeOval oval3;

  protected ShapeOval oval4;

  protected ShapeOval oval7;

  protected ShapeOval oval5;

  protected ShapeOval oval9;

  protected ShapeCurve curve;

  protected ShapePolyLine polyline4;

  protected ShapeOval oval8;

  protected ShapePolyLine polyline5;

  protected ShapeCurve curve1;

  protected ShapeOval oval10;

  protected ShapeGroup iconMnemonic;

  /**
   * Created in createLevels; addLabels fills it with the two labels and group2.
   */
  protected Level level1;

  /**
   * super.getLevels() followed by level1; getLevels returns this array, which is null until
   * createLevels runs.
   */
  private Level[] levels4;


  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
  }

  @MireMexInternalCodegenAPI
  protected static final java.awt.Font _ParametersLabel_Font = new java.awt.Font("SansSerif", java.awt.Font.BOLD, 16);

  @MireMexInternalCodegenAPI
  protected static final java.awt.Font _FunctionsLabel_Font = _ParametersLabel_Font;

  @MireMexInternalCodegenAPI
  protected static final java.awt.Font _text_Font = new java.awt.Font("SansSerif", java.awt.Font.BOLD, 14);

  @MireMexInternalCodegenAPI
  protected static final java.awt.Font _iconInfoOut_Font = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10);

  @MireMexInternalCodegenAPI
  protected static final java.awt.Font _iconInfoIn_Font = _iconInfoOut_Font;

  @MireMexInternalCodegenAPI
  protected static final java.awt.Font _iconInfoGroups_Font = _iconInfoOut_Font;

  /**
   * Built with hasalpha set to true, so the top byte of the int is used as alpha instead of being
   * forced opaque.
   */
  protected static final Color _roundRectangle_Fill_Color = new Color(0x6D9ACD32, true);

  protected static final Color _iconBackground_Fill_Color = new Color(0xFF2EBB2E, true);

  /**
   * Point offsets relative to the shape's own position; each call returns a new array, and the
   * all-zero DZ arrays keep the shapes flat.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] _iconClickSensor_pointsDX_xjal() {
    return new double[] {0, 0, 38, 38, 30};
  }
  @MireMexInternalCodegenAPI
  protected static final double[]  _iconClickSensor_pointsDY_xjal() {
    return new double[] {0, 28, 28, 8, 0};
  }
  @MireMexInternalCodegenAPI
  protected static final double[]  _iconClickSensor_pointsDZ_xjal() {
    return new double[] {0, 0, 0, 0, 0};
  }
  @MireMexInternalCodegenAPI
  protected static final double[] _iconInfoButton_pointsDX_xjal() {
    return new double[] {0, 10, 10};
  }
  @MireMexInternalCodegenAPI
  protected static final double[]  _iconInfoButton_pointsDY_xjal() {
    return new double[] {0, 10, 0};
  }
  @MireMexInternalCodegenAPI
  protected static final double[]  _iconInfoButton_pointsDZ_xjal() {
    return new double[] {0, 0, 0};
  }
  @MireMexInternalCodegenAPI
  protected static final double[] _curve_pointsDX_xjal() {
    return new double[] {0, 5.375, 10.875};
  }
  @MireMexInternalCodegenAPI
  protected static final double[]  _curve_pointsDY_xjal() {
    return new double[] {0, 0.5, -0.125};
  }
  @MireMexInternalCodegenAPI
  protected static final double[]  _curve_pointsDZ_xjal() {
    return new double[] {0, 0, 0};
  }
  @MireMexInternalCodegenAPI
  protected static final double[] _polyline4_pointsDX_xjal() {
    return new double[] {0, 3.818352024847031, -0.25};
  }
  @MireMexInternalCodegenAPI
  protected static final double[]  _polyline4_pointsDY_xjal() {
    return new double[] {0, -2.054189970404596, -3};
  }
  @MireMexInternalCodegenAPI
  protected static final double[]  _polyline4_pointsDZ_xjal() {
    return new double[] {0, 0, 0};
  }
  @MireMexInternalCodegenAPI
  protected static final double[] _polyline5_pointsDX_xjal() {
    return new double[] {0, 3.5, 3};
  }
  @MireMexInternalCodegenAPI
  protected static final double[]  _polyline5_pointsDY_xjal() {
    return new double[] {0, 2.375, -1.625};
  }
  @MireMexInternalCodegenAPI
  protected static final double[]  _polyline5_pointsDZ_xjal() {
    return new double[] {0, 0, 0};
  }
  @MireMexInternalCodegenAPI
  protected static final double[] _curve1_pointsDX_xjal() {
    return new double[] {0, 5.125, 8.25};
  }
  @MireMexInternalCodegenAPI
  protected static final double[]  _curve1_pointsDY_xjal() {
    return new double[] {0, 2.5, 5.75};
  }
  @MireMexInternalCodegenAPI
  protected static final double[]  _curve1_pointsDZ_xjal() {
    return new double[] {0, 0, 0};
  }

  @MireMexInternalCodegenAPI
  private void addLabels() {
    // Has to run after afterPlainVariables, because group2 is only created there.
    level1.addAll(new LevelElement[] {ParametersLabel, FunctionsLabel, group2});
  }

  //event handlers

  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int shapeID, int button, double absX, double absY) {
    // The sensor case consumes the click and returns true without changing anything. The info
    // group hides the counters and turns the sensor red, the button toggles the counters, and any
    // other ID goes to super; both toggling cases return false.
    switch (shapeID) {
      case _iconInfo: {
        ShapeGroup el = iconInfo;
        setCountersVisible(false);
        iconClickSensor.setFillColor(UtilitiesColor.red);
        break;
      }
      case _iconClickSensor: {
        ShapePolyLine el = iconClickSensor;
        return true;
      }
      case _iconInfoButton: {
        ShapePolyLine el = iconInfoButton;
        setCountersVisible(!isCountersVisible());
        // Reads the state after the toggle, so the colour follows the new state: hidden, then a
        // click, gives visible and gold.
        iconClickSensor.setFillColor(isCountersVisible() ? UtilitiesColor.gold : UtilitiesColor.red);
        break;
      }
      default: {
        return super.onShapeClick(shapeID, button, absX, absY);
      }
    }

    return false;
  }

  @MireMexInternalCodegenAPI
  private void updateOutCountText(ShapeText el) {
    // Called on every refresh, so it overrides the (22, 1) position given in the constructor with
    // (41, 0) and shows the outer out port's count.
    el.setX(41);
    el.setY(0);
    el.setText(out.count());
  }

  @MireMexInternalCodegenAPI
  private void updateInCountText(ShapeText el) {
    el.setX(-1);
    el.setY(0);
    // Shows the outer in port's count, which can differ from processBlock.in's count used for the
    // background colour.
    el.setText(in.count());
  }

  @MireMexInternalCodegenAPI
  private void updateGroupCountText(ShapeText el) {
    el.setX(-1);
    // Placed 13 units above the in and out counts.
    el.setY(-13);
    el.setText(countGroups());
  }

  @MireMexInternalCodegenAPI
  private void updateIconInfoVisibility(ShapeGroup el) {
    // Hiding the whole iconInfo group hides all three counter texts at once.
    el.setVisible(isCountersVisible());
  }

  @MireMexInternalCodegenAPI
  private void updateIconBackgroundColor(ShapeRectangle el) {
    // Passes whether processBlock.in has counted any agent yet, so the colour changes once the
    // first agent arrives and stays that way.
    el.setFillColor(PedColors.pickGreenOrSilver(processBlock.in.count() > 0));
  }

  @MireMexInternalCodegenAPI
  private void updateIconButtonColor(ShapePolyLine el) {
    el.setFillColor(PedColors.royalBlueColor);
  }

  @MireMexInternalCodegenAPI
  private void updateIconButtonLineColor(ShapeLine el) {
    el.setColor(UtilitiesColor.white);
  }

  @Override
  public Level[] getLevels() {
    // Returns null until createLevels has run.
    return levels4;
  }

  @MireMexInternalCodegenAPI
  private void afterLevelsCreated() {
    // Runs at the end of createLevels, from the constructor or instantiateBaseStructure_xjal, so
    // every leaf shape exists before doCreate builds groups from them.
    ParametersLabel = new ShapeText(SHAPE_DRAW_2D, false, 70, 60, 0, 0, UtilitiesColor.gray, "Parameters", _ParametersLabel_Font, ALIGNMENT_LEFT);
    FunctionsLabel = new ShapeText(SHAPE_DRAW_2D, false, 370, 60, 0, 0, UtilitiesColor.gray, "Functions", _FunctionsLabel_Font, ALIGNMENT_LEFT);
    roundRectangle1 = new ShapeRoundedRectangle(true, -350, -190, 0, null, UtilitiesColor.oliveDrab, 250, 30, 10, 1, LINE_STYLE_SOLID);
    // The flowchart frame, its background and its title are all created hidden.
    roundRectangle1.setVisible(false);
    roundRectangle = new ShapeRoundedRectangle(true, -350, -190, 0, UtilitiesColor.black, _roundRectangle_Fill_Color, 250, 230, 10, 1, LINE_STYLE_SOLID);
    roundRectangle.setVisible(false);
    text = new ShapeText(SHAPE_DRAW_2D, true, -340, -184, 0, 0, UtilitiesColor.white, "Flowchart", _text_Font, ALIGNMENT_LEFT);
    text.setVisible(false);
    // Clicks on the sensor go back to onShapeClick with its ID and button 0.
    iconClickSensor = new ShapePolyLine(SHAPE_DRAW_2D, true, 151, -214, 0, null, UtilitiesColor.red, 5, _iconClickSensor_pointsDX_xjal(), _iconClickSensor_pointsDY_xjal(), _iconClickSensor_pointsDZ_xjal(), true, 10, 1, LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI
      public boolean onClick(double absX, double absY) {
        return PedGroupDisassemble.this.onShapeClick(_iconClickSensor, 0, absX, absY);
      }
    };
    // Each counter text starts as "0". On every refresh the update helper runs first and then
    // super, so the new text and position take effect in the same pass.
    iconInfoOut = new ShapeText(SHAPE_DRAW_2D, true, 22, 1, 0, 0, UtilitiesColor.blue, "0", _iconInfoOut_Font, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        updateOutCountText(this);
        super.updateDynamicProperties();
      }

    };
    iconInfoIn = new ShapeText(SHAPE_DRAW_2D, true, 8, 1, 0, 0, UtilitiesColor.blue, "0", _iconInfoIn_Font, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        updateInCountText(this);
        super.updateDynamicProperties();
      }

    };
    iconInfoGroups = new ShapeText(SHAPE_DRAW_2D, true, 30, -13, 0, 0, UtilitiesColor.blue, "0", _iconInfoGroups_Font, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        updateGroupCountText(this);
        super.updateDynamicProperties();
      }

    };
    // Fill is recomputed on every refresh from processBlock's in count, replacing the
    // constructor's fill colour.
    iconBackground = new ShapeRectangle(SHAPE_DRAW_2D, true, 150, -215, 0, 0, null, _iconBackground_Fill_Color, 40, 30, 10, 1, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateIconBackgroundColor(this);
        super.updateDynamicProperties();
      }

    };
    // The button both recolours itself on refresh and forwards clicks with its own ID, which
    // onShapeClick uses to toggle the counters.
    iconInfoButton = new ShapePolyLine(SHAPE_DRAW_2D, true, 180, -215, 0, null, null, 3, _iconInfoButton_pointsDX_xjal(), _iconInfoButton_pointsDY_xjal(), _iconInfoButton_pointsDZ_xjal(), true, 10, 1, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateIconButtonColor(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double absX, double absY) {
        return PedGroupDisassemble.this.onShapeClick(_iconInfoButton, 0, absX, absY);
      }
    };
    iconInfoButtonLine = new ShapeLine(SHAPE_DRAW_2D, true, 180, -215, 0, null, 10, 10, 0, 1, 10, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateIconButtonLineColor(this);
        super.updateDynamicProperties();
      }

    };
    oval = new ShapeOval(SHAPE_DRAW_2D, true, -5, 3, 0, 0, null, UtilitiesColor.white, 2.5, 2.5, 10, 1, LINE_STYLE_SOLID);
    oval1 = new ShapeOval(SHAPE_DRAW_2D, true, -7, 13, 0, 0, null, UtilitiesColor.white, 2.5, 2.5, 10, 1, LINE_STYLE_SOLID);
    oval2 = new ShapeOval(SHAPE_DRAW_2D, true, -9, 7, 0, 0, null, UtilitiesColor.white, 2.5, 2.5, 10, 1, LINE_STYLE_SOLID);
    oval3 = new ShapeOval(SHAPE_DRAW_2D, true, 1, 4, 0, 0, null, UtilitiesColor.white, 2.5, 2.5, 10, 1, LINE_STYLE_SOLID);
    oval4 = new ShapeOval(SHAPE_DRAW_2D, true, -3, 9, 0, 0, null, UtilitiesColor.red, 2.5, 2.5, 10, 1, LINE_STYLE_SOLID);
    oval7 = new ShapeOval(SHAPE_DRAW_2D, true, 17, 7, 0, 0, null, UtilitiesColor.white, 2.5, 2.5, 10, 1, LINE_STYLE_SOLID);
    oval5 = new ShapeOval(SHAPE_DRAW_2D, true, 17, 15, 0, 0, null, UtilitiesColor.white, 2.5, 2.5, 10, 1, LINE_STYLE_SOLID);
    oval9 = new ShapeOval(SHAPE_DRAW_2D, true, 12, 24, 0, 0, null, UtilitiesColor.white, 2.5, 2.5, 10, 1, LINE_STYLE_SOLID);
    curve = new ShapeCurve(true, 1.125, 10.125, UtilitiesColor.white, null, 3, false, _curve_pointsDX_xjal(), _curve_pointsDY_xjal(), false, 1, LINE_STYLE_SOLID);
    polyline4 = new ShapePolyLine(SHAPE_DRAW_2D, true, 9.75, 11.875, 0, null, UtilitiesColor.white, 3, _polyline4_pointsDX_xjal(), _polyline4_pointsDY_xjal(), _polyline4_pointsDZ_xjal(), false, 10, 2, LINE_STYLE_SOLID);
    oval8 = new ShapeOval(SHAPE_DRAW_2D, true, 4, 23, 0, 0, null, UtilitiesColor.white, 2.5, 2.5, 10, 1, LINE_STYLE_SOLID);
    polyline5 = new ShapePolyLine(SHAPE_DRAW_2D, true, 5.875, 18, 0, null, UtilitiesColor.white, 3, _polyline5_pointsDX_xjal(), _polyline5_pointsDY_xjal(), _polyline5_pointsDZ_xjal(), false, 10, 2, LINE_STYLE_SOLID);
    curve1 = new ShapeCurve(true, -0.25, 12.25, UtilitiesColor.white, null, 3, false, _curve1_pointsDX_xjal(), _curve1_pointsDY_xjal(), false, 1, LINE_STYLE_SOLID);
    oval10 = new ShapeOval(SHAPE_DRAW_2D, true, 18.375, 21.875, 0, 0, null, UtilitiesColor.white, 2.5, 2.5, 10, 1, LINE_STYLE_SOLID);
  }

  @MireMexInternalCodegenAPI
  private void afterPlainVariables() {
    // Groups take already-built children, so this has to follow afterLevelsCreated; group2 is
    // hidden along with its hidden members.
    group2 = new ShapeGroup(this, SHAPE_DRAW_2D, false, 400, -90, 0, 0, new Object[] {roundRectangle1, roundRectangle, text});
    group2.setVisible(false);
    // The group overrides both its visibility refresh and its click, so clicking the visible
    // counters hides them.
    iconInfo = new ShapeGroup(this, SHAPE_DRAW_2D, true, 150, -200, 0, 0, new Object[] {iconInfoOut, iconInfoIn, iconInfoGroups}) {
      @Override
      public void updateDynamicProperties() {
        updateIconInfoVisibility(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double absX, double absY) {
        return PedGroupDisassemble.this.onShapeClick(_iconInfo, 0, absX, absY);
      }
    };
    // Static mnemonic picture with no refresh or click handling.
    iconMnemonic = new ShapeGroup(this, SHAPE_DRAW_2D, true, 165, -213, 0, 0, new Object[] {oval, oval1, oval2, oval3, oval4, oval7, oval5, oval9, curve, polyline4, oval8, polyline5, curve1, oval10});
  }

  @MireMexInternalCodegenAPI
  private void afterCreate() {


  }

  private void createLevels() {
    level1 = new Level(this, "level1", SHAPE_DRAW_2D3D, 0, true, true);

    // Keeps the inherited levels first and appends level1.
    levels4 = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{ //
            level1});

    // Shapes are built only after level1 and levels4 exist.
    afterLevelsCreated();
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

  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(Port<?, ?> port) {
    // Ports are matched by identity; unknown ports fall back to super.
    if (port == this.out) {
      return "out";
    }
    if (port == this.in) {
      return "in";
    }
    return super.getNameOf(port);
  }
  @Override
  public String getNameOf(Agent agent) {
    // Lets the engine report the embedded block under the name processBlock.
    if (agent == processBlock) {
      return "processBlock";
    }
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
   * Builds the structure at once; the no-arg constructor leaves that to
   * instantiateBaseStructure_xjal.
   */
  public PedGroupDisassemble(Engine engine, Agent owner, AgentList<? extends PedGroupDisassemble> ownerPopulation) {
    super(engine, owner, ownerPopulation);
    initStructure();
  }

  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    onOwnerUpdate();
  }

  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    initStructure();
  }

  @MireMexInternalCodegenAPI
  private void initStructure() {
    // processBlock is built before the levels and shapes, whose refresh code reads its ports.
    processBlock = instantiate_processBlock_xjal();
    createLevels();
    onOwnerUpdate();
  }

  @MireMexInternalCodegenAPI
  private void onOwnerUpdate () {

  }

  /**
   * Leaves processBlock, the levels and the shapes null until instantiateBaseStructure_xjal calls
   * initStructure.
   */
  public PedGroupDisassemble() {
    super();
  }

  @SuppressWarnings("unused")
  @MireMexInternalCodegenAPI
  private void resetVariables() {

  }

  @MireMexInternalCodegenAPI
  @Override
  public void doCreate() {
    // Order: reset groupCount, build groups, fill and initialize level1, initialize presentation
    // and icon, set speed, create processBlock as embedded, map ports, apply initial conditions.
    super.doCreate();
    resetVariables();
    // getRootBlock sets groupCount to zero here as well as in setupPlainVariables_xjal.
    getRootBlock();

    afterPlainVariables();
    addLabels();
    level1.initialize();
    presentation.initialize_xjal( false, false, new Object[] {level1});
    resetVariables();
    // The icon receives the top-level icon shapes; its descriptors are read through
    // getElementProperty with this class's icon key.
    icon.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.pedestrian.PedGroupDisassemble.icon", "modelElementDescriptors"), true, true, new Object[] {iconClickSensor, iconInfo, iconBackground, iconInfoButton, iconInfoButtonLine, iconMnemonic});
    icon.setIconOffsets(150, -210);

    // Setting-up table connection
    onTableInput(processBlock, null);


    // Setting-up table connection
    setTransferSpeed(processBlock, null);


    // processBlock has to be created as embedded before its ports are mapped onto the outer in and
    // out.
    processBlock.createAsEmbedded();
    in.map(processBlock.in);
    out.map(processBlock.out);

    setupInitialConditions_xjal(PedGroupDisassemble.class);

    afterCreate();
  }

  /**
   * A speed of 1.0 / 60 metres per second is one metre per minute.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void setupExt_xjal(AgentExtension ext) {
    // default speed, applied only when no other spatial extension defines the space type
    if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
      ((ExtAgentWithSpatialMetrics)ext).setSpeed(1.0 / 60, MPS);
    }
  }


  @MireMexInternalCodegenAPI
  @Override
  public void doStart() {
    // The outer block starts first, then processBlock.
    super.doStart();
    processBlock.startAsEmbedded();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    // Resets groupCount through getRootBlock after the inherited setup.
    super.setupPlainVariables_xjal();
    getRootBlock();
  }

  @MireMexInternalCodegenAPI
  private void getRootBlock() {
    groupCount = 0L;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //helper methods and additional module content


  @Override
  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  /**
   * Returns list of embedded objects of the activeobject.
   * @return list of embedded objects
   */
  @Override
  public List<Object> getEmbeddedObjects() {
    // super may return null, in which case a new list is created; processBlock is always appended
    // last.
    List res  = super.getEmbeddedObjects();
    if (res == null) {
      res = new LinkedList();
    }
    res.add(processBlock);
    return res;
  }

  @Override
  public AgentList<? extends PedGroupDisassemble> getPopulation() {
    return (AgentList<? extends PedGroupDisassemble>)super.getPopulation();
  }

  @Override
  public List<? extends PedGroupDisassemble> agentsInRange(double range) {
    return (List<? extends PedGroupDisassemble>)super.agentsInRange(range);
  }

  /**
   * Destroys the ports and the embedded block, then the block itself.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    // The outer ports are destroyed before processBlock, whose ports they map onto.
    out.onDestroy();
    in.onDestroy();
    processBlock.onDestroy();
    super.onDestroy();
  }

  /**
   * Finishes the block and then its embedded block.
   *
   * @see #onDestroy()
   */
  @MireMexInternalCodegenAPI
  @Override
  public void doFinish() {
    super.doFinish();
    processBlock.doFinish();
  }


  @MireMexInternalLibraryAPI
  public boolean isPortStateAnimated() {
    // Always false for this block.
    return false;
  }
}
