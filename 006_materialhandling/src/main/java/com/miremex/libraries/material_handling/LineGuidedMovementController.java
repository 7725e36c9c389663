/*
 * Runs each simulation step for line-guided transporters. processMovement first syncs tugger
 * trailers, then filters the registered transporters into an active list. It runs the route,
 * motion and state phases over that list in that order, then clears the list. Motion can be split
 * across parallel tasks, while route and state always run one transporter at a time. Agents join
 * through onAgentAdded and leave through onAgentRemoved; transporters that need no work are
 * dropped from the set until reactivateTransporter adds them back. cacheMovementElements occupies
 * and releases network nodes and paths through the settings' level system as a transporter moves
 * from one movement to the next.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.MarkupPort;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PortMovement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The movement controller that handles behavior of line-guided Transporters
 * 
 */
class LineGuidedMovementController implements MovementController
{
  private static final long serialVersionUID = 1L;

  /**
   * Source of the settings and of the level grid that every active agent is added to each step.
   */
  @MireMexCustomSerialization
  private final transient LevelSystem levelSystem;

  LineGuidedMovementController(LevelSystem levelSystem)
  {
    this.levelSystem = levelSystem; 
  }

  /**
   * Trailers are synced first so that their level and network match their tugger before
   * needsProcessing and the level grid see them. Each phase finishes for all active transporters
   * before the next phase begins. Motion goes parallel only when the active count exceeds 1.5
   * times the per-thread minimum: with a minimum of 10, that means 16 or more transporters.
   */
  @Override
  public void processMovement()
  {
    //sync trailers of tuggers before collecting active transporters
    transporters.stream()
        .filter(transporter -> TuggerUtils.isTugger(transporter.getTransporterExt()))
        .flatMap(tugger -> tugger.getTransporterExt().getTrailers().stream())
        .map(trailer -> (TrailerDelegate)trailer.ext(TrailerDelegate.class))
        .forEach(trailer -> trailer.syncLevelAndNetwork());
    
    collectActiveTransporters();
    //nothing to process, return
    if (activeTransporters.isEmpty())
    {
      return;
    }
    //route
    activeTransporters.forEach(this::processRoute);
    
    //motion
    if (getSettings().isParallelEnabled() && activeTransporters.size() > getSettings().LINE_GUIDED_MIN_AGENTS_FOR_THREAD * 1.5)
    {
      initParallelTasks();
      getSettings().runParallel(this, parallelTasks, s -> !s.isBusy());
    }
    else
    {
      activeTransporters.forEach(this::processMotion);
    }
    
    //state
    activeTransporters.forEach(this::processState);
    
    // The set of transporters persists between steps, but the active list is rebuilt on every
    // call.
    clearActiveTransporters();
  }

  /**
   * Transporters are removed through the iterator so the set can shrink while it is walked. A
   * removed transporter returns only through reactivateTransporter or a new onAgentAdded.
   */
  private void collectActiveTransporters()
  {
    Iterator<LineGuidedTransporter> it = transporters.iterator();
    while (it.hasNext())
    {
      LineGuidedTransporter t = it.next();
      //if nothing to process we can remove them
      if (!needsProcessing(t))
      {
        it.remove();
        continue;
      }
      activeTransporters.add(t);
      //add the active transporter to the level grid
      levelSystem.getLevelGrid().add(t.getAgent());
    }
  }

  private void clearActiveTransporters()
  {
    activeTransporters.clear();
  }

  /**
   * Runs all three phases for one agent outside processMovement, without the needsProcessing
   * filter. Agents not registered through onAgentAdded are ignored.
   */
  void processAgent(Agent agent)
  {
    if (!agents.contains(agent))
    {
      return;
    }
    
    LineGuidedTransporter transporter = (LineGuidedTransporter)MovableExtension.get(agent).getTransporter();
    processRoute(transporter);
    processMotion(transporter);
    processState(transporter);
  }

  /**
   * beginCycle opens a cycle that processState closes with endCycle, so each transporter must go
   * through route, motion and state in that order. Any Throwable is logged and rethrown wrapped
   * together with the agent.
   */
  private void processRoute(LineGuidedTransporter transporter)
  {
    try
    {
      transporter.beginCycle();
      transporter.updateRoute();
      routeProcessor.processRoute(transporter);
    }
    catch (Throwable ex)
    {
      DoubleUtils.logError(ex);
      throw new TransporterFleet.TransporterLibraryException(ex, transporter.getAgent());
    }
  }

  private void processMotion(LineGuidedTransporter transporter)
  {
    try
    {
      visionProcessor.process(transporter);
      motionProcessor.process(transporter);
    }
    catch (Throwable ex)
    {
      DoubleUtils.logError(ex);
      throw new TransporterFleet.TransporterLibraryException(ex, transporter.getAgent());
    }
  }

  private void processState(LineGuidedTransporter transporter)
  {
    try
    {
      stateProcessor.handleVision(transporter);
      transporter.endCycle();
    }
    catch (Throwable ex)
    {
      DoubleUtils.logError(ex);
      throw new TransporterFleet.TransporterLibraryException(ex, transporter.getAgent());
    }
  }


  /**
   * The tasks are built on first use and then reused. Their supplier reads activeTransporters when
   * they run, so each step sees that step's list.
   */
  private void initParallelTasks()
  {
    if (parallelTasks == null)
    {
      parallelTasks = ParallelExecutor.createParallelTasks(getSettings().getThreadCount(),
          getSettings().LINE_GUIDED_MIN_AGENTS_FOR_THREAD,
          () -> activeTransporters,
          this::processMotion);
    }
  }

  private final LineGuidedRouteProcessor routeProcessor = new LineGuidedRouteProcessor(this);
  private final CollisionHandler stateProcessor = new CollisionHandler(this);
  private final LineGuidedMotionProcessor motionProcessor = new LineGuidedMotionProcessor(this);
  private final LineGuidedVisionProcessor visionProcessor = new LineGuidedVisionProcessor(this);

  /**
   * Insertion-ordered sets make sequential processing follow registration order.
   */
  @MireMexCustomSerialization
  private transient Set<Agent> agents = new LinkedHashSet<>();
  @MireMexCustomSerialization
  private transient Set<LineGuidedTransporter> transporters = new LinkedHashSet<>();
  @MireMexCustomSerialization
  private transient List<LineGuidedTransporter> activeTransporters = new ArrayList<>();
  private transient List<ParallelExecutor<LineGuidedTransporter>> parallelTasks;

  /**
   * The new transporter goes straight into the set, so needsProcessing evaluates it on the next
   * step.
   */
  @Override
  public void onAgentAdded(Agent agent)
  {
    agents.add(agent);
    LineGuidedTransporter transporter = new LineGuidedTransporter(this, agent);
    transporters.add(transporter);
  }

  /**
   * For a tugger, the agent's current network and movement data are copied into the tugger data
   * before the movement state is cleared.
   */
  @Override
  public void onAgentRemoved(Agent agent)
  {
    agents.remove(agent);
    MovableExtension movable = MovableExtension.get(agent);
    LineGuidedTransporter transporter = (LineGuidedTransporter)movable.getTransporter();
    final TransporterExtension ext = TransporterExtension.ext(agent); 
    if (TuggerUtils.isTugger(ext))
    {
      ext.tugger().setNetwork(agent.getNetwork());
      ext.tugger().setMovementData((ITransporterMovementData)ext.getMovementState().getMovementData());
    }
    transporters.remove(transporter);
    movable.setMovementState(null);
  }
  
  void onTransporterStarted(LineGuidedTransporter transporter)
  {
  }

  void onTransporterBlocked(LineGuidedTransporter transporter)
  {
  }

  void onTransporterStopped(LineGuidedTransporter transporter)
  {
  }

  void onTransporterSpeedChanged(LineGuidedTransporter transporter, double oldSpeed, SpeedUnits units)
  {
  }

  /**
   * The next element is the source port of a PortMovement when that port is a network element,
   * otherwise the next movement's network element, or null when there is no next movement. A
   * non-tugger releases the element it is leaving, occupies and then releases the target port
   * element, and locks the next element. A tugger releases nothing here and occupies only elements
   * not matched by its cached movements. Example: with no next movement, the next element is null
   * and differs from a non-null current element. A non-tugger then releases the current element,
   * and occupyElement(null) does nothing.
   */
  void cacheMovementElements(Agent agent, IMovement movement, IMovement nextMovement)
  {
    INetworkMarkupElement currentMovementElement = movement.getNetworkElement();
    
    //the next movement element is the source element of a port movement, otherwise its network element
    INetworkMarkupElement nextMovementElement;
    if (nextMovement == null)
    {
      nextMovementElement = null;
    }
    else
    {
      MarkupPort nextSourcePort = nextMovement instanceof PortMovement ? ((PortMovement)nextMovement).getSource() : null;
      nextMovementElement = nextSourcePort instanceof INetworkMarkupElement ? (INetworkMarkupElement)nextSourcePort : nextMovement.getNetworkElement();
    }
    final TransporterExtension transporterExt = (TransporterExtension)agent.ext(TransporterExtension.class);
    final boolean isTugger = TuggerUtils.hasTuggerData(transporterExt);
    
    if (nextMovementElement != currentMovementElement)
    {
      if (isTugger)
      {
        //occupy elements only if they are not held by cached movements
        if (movement instanceof PortMovement)
        {
          MarkupPort targetPort = ((PortMovement)movement).getTarget();
          if(targetPort instanceof INetworkMarkupElement)
          {
            INetworkMarkupElement targetElement = (INetworkMarkupElement)targetPort;
            if (!transporterExt.tugger().getCachedMovements().stream()
                .anyMatch(m -> DoubleUtils.matchesElement(m, nextMovementElement)))
            {
              occupyElement(targetElement, agent);
            }
          }
        }
        
        //same as above
        if (!transporterExt.tugger().getCachedMovements().stream()
            .anyMatch(m -> DoubleUtils.matchesElement(m, nextMovementElement)))
        {
          occupyElement(nextMovementElement, agent);
        }
      }
      else
      {
        if (movement instanceof PortMovement)
        {
          MarkupPort startPort = ((PortMovement)movement).getSource();
          if(startPort instanceof INetworkMarkupElement)
          {
            INetworkMarkupElement startElement = (INetworkMarkupElement)startPort;
            //release current locked path/node
            releaseElement(startElement, agent);

            //occupy and release the target element
            final MarkupPort targetPort = ((PortMovement)movement).getTarget();
            if (targetPort instanceof INetworkMarkupElement)
            {
              INetworkMarkupElement targetElement = (INetworkMarkupElement)targetPort;
              occupyElement(targetElement, agent);
              releaseElement(targetElement, agent);
            }
          }
          else
          {
            releaseElement(currentMovementElement, agent);
          }
        }
        else
        {
          releaseElement(currentMovementElement, agent);
        }
        
        //lock the very next movement element
        occupyElement(nextMovementElement, agent);
      }
    }
    if (isTugger) 
    {
      List<IMovement> cachedMovements = transporterExt.tugger().getCachedMovements();
      // Only a repeat of the last cached entry is skipped, so a movement cached earlier can still
      // be appended again.
      if (cachedMovements.isEmpty() || !(cachedMovements.get(cachedMovements.size() - 1)).equals(movement))
      {
        //if the list is empty or the last movement does not equal the current movement then add it to cached movements
        transporterExt.tugger().cacheMovement(movement);
      }
    }
  }

  /**
   * Elements that are neither Node nor Path, including null, are ignored. Release goes through the
   * settings' getLevelSystem2, not the levelSystem field.
   */
  void releaseElement(INetworkMarkupElement element, Agent agent)
  {
    if (element instanceof Node)
    {
      final Node node = (Node)element;
      getSettings().getLevelSystem2().releaseNode(agent, node);
    }
    else if(element instanceof Path)
    {
      final Path path = (Path)element;
      getSettings().getLevelSystem2().releasePath(agent, path);
    }
  }

  /**
   * Mirrors releaseElement: only a Node or a Path is occupied, and anything else, including null,
   * is skipped.
   */
  void occupyElement(INetworkMarkupElement element, Agent agent)
  {
    if (element instanceof Node)
    {
      final Node node = (Node)element;
      getSettings().getLevelSystem2().occupyNode(agent, node);
    }
    else if(element instanceof Path)
    {
      final Path path = (Path)element;
      getSettings().getLevelSystem2().occupyPath(agent, path);
    }
  }
  
  /**
   * A PROCESSING transporter is interrupted first, and needsProcessing then decides whether it
   * rejoins. Adding to a set never duplicates a transporter that is already present.
   */
  void reactivateTransporter(LineGuidedTransporter t)
  {
    //reactivate transporter if necessary
    if (t.getState() == TransporterState.PROCESSING)
    {
      t.interruptProcessing();
    }
    if (needsProcessing(t))
    {
      transporters.add(t);
    }
  }

  /**
   * Returns true when the transporter is suspended, when its state is outside
   * IDLE/PROCESSING/WAITING, or when its state differs from the previous one. Example: WAITING
   * after WAITING, not suspended, returns false and the transporter is dropped; WAITING after
   * PROCESSING returns true.
   */
  boolean needsProcessing(LineGuidedTransporter t)
  {
    Agent agent = t.getAgent();
    TransporterState state = t.getState();
    if (!t.getTransporterExt().isSuspended() && 
        (state == TransporterState.IDLE || state == TransporterState.PROCESSING || state == TransporterState.WAITING) &&
        state == t.getPreviousState())
    {
      //an idle, processing or waiting transporter whose state has not changed needs no processing
      return false;
    }
    return true;
  }
  
  double timeIn(TimeUnits units)
  {
    return getSettings().time(units);
  }
  
  MHLSettings getSettings()
  {
    return levelSystem.getSettings();
  }

  LevelSystem getLevelSystem()
  {
    return levelSystem;
  }
}
