/*
 * Draws debug overlays for a pedestrian level: dashed link lines per agent, circular point markers
 * and a settings shape, all added to the presentation of the agent that owns the level's inner
 * level object. Each helper reaches the drawing surface, the settings and the meter-to-pixel scale
 * through the level field, so that field must be set before any add or remove call. addLink and
 * addPoint store the shape group they create in a map, and removeLink and removePoint use that map
 * to take the same group back off the presentation. The remaining members handle the single
 * "level" parameter, three hidden labels on one label layer, and the presentation and icon groups
 * built in doCreate.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.Presentable;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PedLevelAnimator_xjal extends Agent {
    public PedLevel_xjal level;

    /**
     * Created on the first addBuilderShape call from the level's settings and reused afterwards,
     * so later calls add the same shape again.
     */
    private SettingsShapeBuilder shapeBuilder;
    /**
     * Keyed by agent, so each agent has at most one stored link group; a new addLink for the same
     * agent overwrites the stored entry.
     */
    private LinkedHashMap<com.miremex.engine.Agent, ShapeGroup> agentShapes; 
    private LinkedHashMap<Coordinate, ShapeGroup> pointShapes;
    /**
     * Shared by every line and marker: red with alpha 100 of 255, so overlays stay partly
     * see-through.
     */
    private static final Color markerColor = new Color(255, 0, 0, 100); 
    @MireMexInternalCodegenAPI
    private static java.util.Map<String, IElementDescriptor> elementDescriptors;
    @MireMexInternalCodegenAPI
    protected static final int _STATECHART_COUNT_xjal;
    @MireMexInternalCodegenAPI
    protected static final java.awt.Font _ParametersLabel_Font;
    @MireMexInternalCodegenAPI
    protected static final java.awt.Font _FunctionsLabel_Font;
    @MireMexInternalCodegenAPI
    protected static final java.awt.Font _VariablesLabel_Font;
    @MireMexInternalCodegenAPI
    protected static final int _ParametersLabel;
    @MireMexInternalCodegenAPI
    protected static final int _FunctionsLabel;
    @MireMexInternalCodegenAPI
    protected static final int _VariablesLabel;
    @MireMexInternalCodegenAPI
    protected static final int _SHAPE_NEXT_ID_xjal;
    protected ShapeText ParametersLabel;
    protected ShapeText FunctionsLabel;
    protected ShapeText VariablesLabel;
    protected Level labelLayer;
    private Level[] levels;
    protected ShapeTopLevelPresentationGroup presentation;
    protected ShapeModelElementsGroup icon;
    @MireMexInternalCodegenAPI
    private static final long serialVersionUID = 189190124612569912L;
    @MireMexInternalCodegenAPI
    private static String[] parameterNames;

    @MireMexInternalCodegenAPI
    public PedLevel_xjal _level_DefaultValue_xjal() {
       return null;
    }

    /**
     * Returns early when the same reference is passed, so change handlers run only on a real
     * change, first the level-specific one with the previous value and then the general onChange.
     */
    public void set_level(PedLevel_xjal level_xjal) {
       if (level_xjal == this.level) {
          return;
       } else {
          final PedLevel_xjal __oldValue = this.level;
          this.level = level_xjal;
          this.onChange_level_xjal(__oldValue);
          this.onChange();
       }
    }

    protected void onChange_level() {
       this.onChange_level_xjal(this.level);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_level_xjal(final PedLevel_xjal oldValue) {
    }

    public void setParametersToDefaultValues() {
       super.setParametersToDefaultValues();
       this.level = this._level_DefaultValue_xjal();
    }

    /**
     * Switches on the hash first and confirms with equals, because different strings can share a
     * hash; names other than "level" go to the superclass. With onChange false the field is set
     * directly and no change handler runs.
     */
    public boolean setParameter(String parameter, Object value, boolean onChange) {
       switch(parameter.hashCode()) {
       case 102865796:
          if (!parameter.equals("level")) {
             break;
          }
          if (onChange) {
             this.set_level((PedLevel_xjal)value);
          } else {
             this.level = (PedLevel_xjal)value;
          }

          return true;
       default:
          break;
       }

       return super.setParameter(parameter, value, onChange);
    }

    public <T> T getParameter(String parameter) {
       switch(parameter.hashCode()) {
       case 102865796:
          if (!parameter.equals("level")) {
             break;
          }
          return (T)this.level;
       default:
          break;
       }

       return super.getParameter(parameter);
    }

    /**
     * Builds the list once from the superclass names plus "level" and caches it in a static field
     * shared by all instances; later calls return that same array.
     */
    public String[] getParameterNames() {
       String[] names = parameterNames;
       if (parameterNames == null) {
          java.util.List<String> list = new ArrayList(Arrays.asList(super.getParameterNames()));
          list.add("level");
          names = (String[])list.toArray(new String[list.size()]);
          parameterNames = names;
       }

       return names;
    }

    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
       return elementDescriptors;
    }

    private PedSettings settings() {
       return this.level.getSettings();
    }

    private double toPixels(double meters) {
       return this.level.metersToPixels(meters);
    }

    /**
     * Overlays go on the owner's top-level presentation, not on this agent's own presentation
     * group.
     */
    private ShapeTopLevelPresentationGroup presentationGroup() {
       Presentable container = this.owner();
       return container.getPresentationShape();
    }

    private Presentable owner() {
       return (Presentable)this.level.level.getOwner();
    }

    /**
     * Draws two dashed segments, from the agent's current position to the link's first coordinate
     * and from there to the second, and keeps them in one group so removeLink can take both off
     * together.
     */
    void addLink(Agent agent, AgentLink link) {
       Shape startLine = this.createLinkLine(AgentPositions.getPosition(agent), link.getFirst());
       Shape endLine = this.createLinkLine(link.getFirst(), link.getSecond());
       ShapeGroup group = new ShapeGroup(this.owner());
       group.add(startLine);
       group.add(endLine);
       this.presentationGroup().add(group);
       this.agentShapes.put(agent, group);
    }

    /**
     * Does nothing when the agent has no stored group, so a repeated call is harmless.
     */
    void removeLink(Agent agent) {
       ShapeGroup group = (ShapeGroup)this.agentShapes.get(agent);
       if (group != null) {
          this.presentationGroup().remove(group);
          this.agentShapes.remove(agent);
       }

    }

    /**
     * Positions are given in meters and each coordinate and offset goes through toPixels
     * separately. Example: start (2, 3) and end (5, 7) give a line at toPixels(2), toPixels(3)
     * with dx toPixels(3) and dy toPixels(4).
     */
    private Shape createLinkLine(Coordinate start, Coordinate end) {
       ShapeLine line = new ShapeLine();
       line.setColor(markerColor);
       line.setLineStyle(LINE_STYLE_DASHED);
       line.setLineWidth(this.toPixels(0.25D));
       line.setX(this.toPixels(start.getX()));
       line.setY(this.toPixels(start.getY()));
       line.setDx(this.toPixels(end.getX() - start.getX()));
       line.setDy(this.toPixels(end.getY() - start.getY()));
       return line;
    }

    /**
     * Filled disc of the given radius inside an unfilled ring of fixed 0.5 m radius, both centered
     * on the point.
     */
    private Shape createMarker(Coordinate point, double size) {
       ShapeGroup group = new ShapeGroup(this.owner());
       ShapeOval inner = new ShapeOval();
       inner.setLineColor((Color)null);
       inner.setFillColor(markerColor);
       inner.setX(this.toPixels(point.getX()));
       inner.setY(this.toPixels(point.getY()));
       inner.setRadius(this.toPixels(size));
       group.add(inner);
       ShapeOval outer = new ShapeOval();
       outer.setLineColor(markerColor);
       outer.setFillColor((Color)null);
       outer.setX(this.toPixels(point.getX()));
       outer.setY(this.toPixels(point.getY()));
       outer.setRadius(this.toPixels(0.5D));
       group.add(outer);
       return group;
    }

    /**
     * The builder is created lazily; it needs settings from the level, so the level must be set
     * first.
     */
    void addBuilderShape() {
       if (this.shapeBuilder == null) {
          this.shapeBuilder = new SettingsShapeBuilder(this.settings());
       }

       this.presentationGroup().add(this.shapeBuilder.getShape());
    }

    void removeBuilderShape(Agent agent) {
       this.presentationGroup().remove(this.shapeBuilder.getShape());
    }

    /**
     * Switching point markers on in the level happens on every add, and removePoint switches them
     * off only once the map is empty.
     */
    void addPoint(Coordinate point) {
       Shape p = this.createPointShape(point);
       ShapeGroup group = new ShapeGroup(this.owner());
       group.add(p);
       this.presentationGroup().add(group);
       this.pointShapes.put(point, group);
       this.level.setPointMarkersShown(true);
    }

    /**
     * Does nothing for a coordinate with no stored group; the marker flag is cleared only when
     * this call empties the map.
     */
    void removePoint(Coordinate point) {
       ShapeGroup shape = (ShapeGroup)this.pointShapes.get(point);
       if (shape != null) {
          this.presentationGroup().remove(shape);
          this.pointShapes.remove(point);
          if (this.pointShapes.isEmpty()) {
             this.level.setPointMarkersShown(false);
          }
       }

    }

    /**
     * Same two-circle layout as createMarker but with a fixed 0.25 m inner radius.
     */
    private Shape createPointShape(Coordinate point) {
       ShapeGroup group = new ShapeGroup(this.owner());
       ShapeOval inner = new ShapeOval();
       inner.setLineColor((Color)null);
       inner.setFillColor(markerColor);
       inner.setX(this.toPixels(point.getX()));
       inner.setY(this.toPixels(point.getY()));
       inner.setRadius(this.toPixels(0.25D));
       group.add(inner);
       ShapeOval outer = new ShapeOval();
       outer.setLineColor(markerColor);
       outer.setFillColor((Color)null);
       outer.setX(this.toPixels(point.getX()));
       outer.setY(this.toPixels(point.getY()));
       outer.setRadius(this.toPixels(0.5D));
       group.add(outer);
       return group;
    }

    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
       return false;
    }

    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent agentEmbedded) {
       return super.isEmbeddedAgentPresentationVisible(agentEmbedded);
    }

    /**
     * Must run before labelLayer.initialize in doCreate so the three labels are part of the layer
     * when it is set up.
     */
    @MireMexInternalCodegenAPI
    private void addLabelsToLayer() {
       this.labelLayer.addAll(new LevelElement[]{this.ParametersLabel, this.FunctionsLabel, this.VariablesLabel});
    }

    public Level[] getLevels() {
       return this.levels;
    }

    /**
     * All three labels are gray, left-aligned, start hidden and sit on one row at y = 60, with x
     * at 70, 370 and 670.
     */
    @MireMexInternalCodegenAPI
    private void createLabels() {
       this.ParametersLabel = new ShapeText(SHAPE_DRAW_2D, false, 70.0D, 60.0D, 0.0D, 0.0D, UtilitiesColor.gray, "Parameters", _ParametersLabel_Font, ALIGNMENT_LEFT);
       this.ParametersLabel.setVisible(false);
       this.FunctionsLabel = new ShapeText(SHAPE_DRAW_2D, false, 670.0D, 60.0D, 0.0D, 0.0D, UtilitiesColor.gray, "Functions", _FunctionsLabel_Font, ALIGNMENT_LEFT);
       this.FunctionsLabel.setVisible(false);
       this.VariablesLabel = new ShapeText(SHAPE_DRAW_2D, false, 370.0D, 60.0D, 0.0D, 0.0D, UtilitiesColor.gray, "Variables", _VariablesLabel_Font, ALIGNMENT_LEFT);
       this.VariablesLabel.setVisible(false);
    }

    @MireMexInternalCodegenAPI
    private void preInit() {
    }

    @MireMexInternalCodegenAPI
    private void postInit() {
    }

    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
       return this.presentation;
    }

    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
       return this.icon;
    }

    /**
     * Sets up the label layer, both shape maps and the labels before initPresentation runs.
     */
    public PedLevelAnimator_xjal(Engine engine, com.miremex.engine.Agent owner, AgentList<? extends PedLevelAnimator_xjal> population) {
       super(engine, owner, population);
       this.labelLayer = new Level(this, "labelLayer", SHAPE_DRAW_2D3D, 0.0D, true, true);
       this.levels = new Level[]{this.labelLayer};
       this.agentShapes = new LinkedHashMap();
       this.pointShapes = new LinkedHashMap();
       this.createLabels();
       this.initPresentation();
    }

    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
       super.onOwnerChanged_xjal();
       this.initOwnerPresentation();
    }

    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
       super.instantiateBaseStructure_xjal();
       this.initPresentation();
    }

    @MireMexInternalCodegenAPI
    private void initPresentation() {
       this.initOwnerPresentation();
    }

    @MireMexInternalCodegenAPI
    private void initOwnerPresentation() {
    }

    /**
     * Unlike the engine constructor, this one does not call initPresentation.
     */
    public PedLevelAnimator_xjal() {
       this.labelLayer = new Level(this, "labelLayer", SHAPE_DRAW_2D3D, 0.0D, true, true);
       this.levels = new Level[]{this.labelLayer};
       this.agentShapes = new LinkedHashMap();
       this.pointShapes = new LinkedHashMap();
       this.createLabels();
    }

    /**
     * Marks parameters as set and assigns the level directly, so no change handler runs for it.
     */
    public PedLevelAnimator_xjal(PedLevel_xjal level_xjal) {
       this.labelLayer = new Level(this, "labelLayer", SHAPE_DRAW_2D3D, 0.0D, true, true);
       this.levels = new Level[]{this.labelLayer};
       this.agentShapes = new LinkedHashMap();
       this.pointShapes = new LinkedHashMap();
       this.createLabels();
       this.markParametersAreSet();
       this.level = level_xjal;
    }

    /**
     * Order matters: labels are added and the layer initialized before the top-level presentation
     * group is built around that layer, and the icon group is read from the element property for
     * this class.
     */
    @MireMexInternalCodegenAPI
    public void doCreate() {
       super.doCreate();
       this.initPlainVariables();
       this.preInit();
       this.addLabelsToLayer();
       this.labelLayer.initialize();
       this.presentation = new ShapeTopLevelPresentationGroup(this, true, 0.0D, 0.0D, 0.0D, 0.0D, new Object[]{this.labelLayer});
       this.icon = new ShapeModelElementsGroup(this, (ModelElementDescriptor[])this.getElementProperty("com.miremex.libraries.pedestrian.PedLevelAnimator_xjal.icon", "modelElementDescriptors"), new Object[0]);
       this.icon.setIconOffsets(0.0D, 0.0D);
       this.setupInitialConditions_xjal(PedLevelAnimator_xjal.class);
       this.postInit();
    }

    /**
     * Sets the speed only when the extension has both interfaces and the extension this agent
     * already holds for spatial metrics is not also a space-type extension.
     */
    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension ext) {
       if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType && !(this.tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
          ((ExtAgentWithSpatialMetrics)ext).setSpeed(0.016666666666666666D, MPS);
       }

    }

    @MireMexInternalCodegenAPI
    public void doStart() {
       super.doStart();
    }

    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
       this.initPlainVariables();
    }

    @MireMexInternalCodegenAPI
    private void initPlainVariables() {
    }

    /**
     * Returns null when the owner is missing or is not a PedLevel_xjal.
     */
    public PedLevel_xjal get_PedLevel_xjal() {
       com.miremex.engine.Agent owner = this.getOwner();
       return owner instanceof PedLevel_xjal ? (PedLevel_xjal)owner : null;
    }

    /**
     * Returns null when there is no owning level or that level reports no settings; otherwise the
     * owner's settings.
     */
    public PedSettings get_PedSettings() {
       PedLevel_xjal owner = this.get_PedLevel_xjal();
       if (owner != null) {
          PedSettings that = owner.get_PedSettings();
          if (that != null) {
             return that;
          }
       }

       return null;
    }

    public AgentList<? extends PedLevelAnimator_xjal> getPopulation() {
       return super.getPopulation();
    }

    public List<? extends PedLevelAnimator_xjal> agentsInRange(double range) {
       return super.agentsInRange(range);
    }

    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType requestedLogging) {
       return false;
    }

    static {
       elementDescriptors = createElementDescriptors(PedLevelAnimator_xjal.class);
       _STATECHART_COUNT_xjal = 0;
       _ParametersLabel_Font = new Font("SansSerif", 1, 16);
       _FunctionsLabel_Font = _ParametersLabel_Font;
       _VariablesLabel_Font = _ParametersLabel_Font;
       _ParametersLabel = 1;
       _FunctionsLabel = 2;
       _VariablesLabel = 3;
       _SHAPE_NEXT_ID_xjal = 4;
    }
}
