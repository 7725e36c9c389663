/*
 * Models a flowchart gate that passes entities from an embedded input block to an embedded output
 * block while it is unblocked. Each accepted entity waits in enteredAgents until the output
 * reports its exit. Blocking withdraws the ready notice of each waiting entity, and unblocking
 * re-issues those notices. In BLOCK_AFTER_N_ENTITIES mode each exit counts down remainingEntities
 * and the block blocks itself at zero, while in CONDITIONAL mode entities matching condition are
 * parked in blockedAgents until recalculateConditions moves them. The rest builds the icon shapes,
 * maps the outer in and out ports onto the embedded blocks and forwards lifecycle calls to them.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeArc;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Font;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * T is the entity type carried through both embedded blocks and passed to condition and onEnter.
 */
public class Hold<T extends Agent> extends DEBlockResCompatible implements ResourceCompatibleBlock {

  // ------------------------------------------------
  // BEGIN: Properties
  //

  /**

   * Defines how the Hold block blocks/unblocks.
   * <br>
   * The following modes are supported:
   * <dl style="margin-top: 5px">
   * <dt>MANUAL</dt>
   * <dd>The Hold block is blocked/unblocked manually via API calls
   * to setBlocked(boolean)/unblock()/block().</dd>
   * <dt>BLOCK_AFTER_N_ENTITIES</dt>
   * <dd>The Hold block blocks when <b>nEntitiesForSelfBlock</b> entities have passed through it.</dd>
   * <dt>CONDITIONAL</dt>
   * <dd>The Hold block blocks all entities matching a block <b>condition</b>,
   * the condition is re-evaluated by calls to recalculateConditions().</dd>
   * </dl>


   */
  public Mode mode;
  /**
   * Aliases of the Mode constants, so code using a Hold can write Hold.MANUAL and the others
   * without naming the nested enum.
   */
  public static final Mode MANUAL = Mode.MANUAL;
  public static final Mode BLOCK_AFTER_N_ENTITIES = Mode.BLOCK_AFTER_N_ENTITIES;
  public static final Mode CONDITIONAL = Mode.CONDITIONAL;

  /**

   * Number of entities after which the Hold block is blocked automatically. (Minimum 0)


   */
  public int nEntitiesForSelfBlock;

  /**

   * Condition to be satisfied for the entity to be held at the hold block.
   * In the predicate you can access entity via the local variable agent.


   */
  public boolean condition(T agent) {
    // With this default no entity matches, so CONDITIONAL mode holds nothing until a subclass
    // overrides the predicate; recalculateConditions calls it again for held and for waiting
    // entities.
    return false;
  }

  /**

   * Whether the Hold block is initially blocked.
   * <br>
   * If this parameter is true, the block will be blocked until it is unblocked the first time.
   * This parameter has no effect when the block is in CONDITIONAL mode.


   */
  public boolean initiallyBlocked;


  /**

   * Called in the event that an entity has been released from the block.


   */
  public void onEnter(T agent) {
  }

  /**
   * After the superclass resets its own parameters, the three Hold parameters get the values of
   * the _DefaultValue_xjal methods: MANUAL, 1 and false.
   */
  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    mode = _mode_DefaultValue_xjal();
    nEntitiesForSelfBlock = _nEntitiesForSelfBlock_DefaultValue_xjal();
    initiallyBlocked = _initiallyBlocked_DefaultValue_xjal();
  }

  /**
   * Once the block is initialized the value goes through the matching set_ method so its change
   * handler runs; before that it is stored directly. Numbers are narrowed with intValue, so a Long
   * 5 or a Double 5.9 both give 5, and unknown names go to the superclass.
   */
  @Override
  public boolean setParameter(String parameterName, Object parameterValue, boolean isInitialized) {
    switch (parameterName) {
      case "mode":
        if (isInitialized) {
          set_mode((Mode) parameterValue);
        } else {
          mode = (Mode) parameterValue;
        }
        return true;
      case "nEntitiesForSelfBlock":
        if (isInitialized) {
          set_nEntitiesForSelfBlock(((Number) parameterValue).intValue());
        } else {
          nEntitiesForSelfBlock = ((Number) parameterValue).intValue();
        }
        return true;
      case "initiallyBlocked":
        if (isInitialized) {
          set_initiallyBlocked((Boolean) parameterValue);
        } else {
          initiallyBlocked = (Boolean) parameterValue;
        }
        return true;
      default:
        return super.setParameter(parameterName, parameterValue, isInitialized);
    }
  }

  /**
   * The cast to the caller's expected type is unchecked, so asking for the wrong type fails only
   * where the caller uses the result.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getParameter(String parameterName) {
    switch (parameterName) {
      case "mode":
        return (T) mode;
      case "nEntitiesForSelfBlock":
        return (T) Integer.valueOf(nEntitiesForSelfBlock);
      case "initiallyBlocked":
        return (T) Boolean.valueOf(initiallyBlocked);
      default:
        return (T) super.getParameter(parameterName);
    }
  }

  /**
   * Shared by all instances and filled on the first call to getParameterNames.
   */
  @MireMexInternalCodegenAPI
  private static String[] parameterNames;

  @Override
  public String[] getParameterNames() {
    // Built once: the superclass names come first, then the three Hold parameters, and later calls
    // return the same array.
    if (parameterNames == null) {
      List<String> parameterNamesList = new ArrayList<>(Arrays.asList(super.getParameterNames()));
      parameterNamesList.add("mode");
      parameterNamesList.add("nEntitiesForSelfBlock");
      parameterNamesList.add("initiallyBlocked");
      parameterNames = parameterNamesList.toArray(new String[parameterNamesList.size()]);
    }
    return parameterNames;
  }

  public enum Mode {

    /**

     * Blocking is controlled manually via API calls.


     */
    MANUAL,

    /**

     * The block blocks itself after N entities have passed through it.


     */
    BLOCK_AFTER_N_ENTITIES,

    /**

     * Conditional blocking is used.


     */
    CONDITIONAL
  }

  @MireMexInternalCodegenAPI
  public Mode _mode_DefaultValue_xjal() {
    return MANUAL;
  }

  /**
   * An equal mode returns early with no report; any other value is stored and then the change
   * handler reports that the mode can't be changed at run time.
   */
  public void set_mode(Mode mode) {
    if (mode == this.mode) {
      return;
    }
    Mode oldValue = this.mode;
    this.mode = mode;
    onChange_mode_xjal(oldValue);
    onChange();
  }

  /**
   * Passes the current mode as the old value, so the handler runs although nothing changed.
   */
  protected void onChange_mode() {
    onChange_mode_xjal(mode);
  }

  /**
   * The mode can't be changed at run-time.
   */
  @MireMexInternalCodegenAPI
  protected void onChange_mode_xjal(Mode oldValue) {
    error(Messages.get(Messages.PARAMETER_CHANGE_NOT_SUPPORTED, "mode"));
  }

  @MireMexInternalCodegenAPI
  public int _nEntitiesForSelfBlock_DefaultValue_xjal() {
    return 1;
  }

  /**
   * An equal value returns early, leaving the countdown untouched; otherwise the handler shifts
   * the countdown by the change.
   */
  public void set_nEntitiesForSelfBlock(int nEntitiesForSelfBlock) {
    if (nEntitiesForSelfBlock == this.nEntitiesForSelfBlock) {
      return;
    }
    int oldValue = this.nEntitiesForSelfBlock;
    this.nEntitiesForSelfBlock = nEntitiesForSelfBlock;
    onChange_nEntitiesForSelfBlock_xjal(oldValue);
    onChange();
  }

  /**
   * Old and new values are equal here, so the handler leaves the countdown as it is and only
   * rechecks whether it has reached zero.
   */
  protected void onChange_nEntitiesForSelfBlock() {
    onChange_nEntitiesForSelfBlock_xjal(nEntitiesForSelfBlock);
  }

  /**
   * Shifts the remaining entity count by the change of the limit.
   */
  @MireMexInternalCodegenAPI
  protected void onChange_nEntitiesForSelfBlock_xjal(int oldValue) {
    // A negative limit is reported as an invalid parameter value; the countdown is still shifted
    // below.
    if (nEntitiesForSelfBlock < 0) {
      error(Messages.get(Messages.INVALID_PARAMETER_VALUE, "nEntitiesForSelfBlock", nEntitiesForSelfBlock));
    }
    // The countdown moves by the difference between the new and old limit, keeping the exits
    // already counted. Example: limit 5 with 2 exits counted leaves remainingEntities 3; a new
    // limit of 2 gives 3 + (2 - 5) = 0, so in BLOCK_AFTER_N_ENTITIES mode the block blocks at
    // once.
    remainingEntities += nEntitiesForSelfBlock - oldValue;
    if (remainingEntities <= 0) {
      if (mode == BLOCK_AFTER_N_ENTITIES) {
        block();
      } else {
        // Outside BLOCK_AFTER_N_ENTITIES the countdown decides nothing, so it simply restarts at
        // the new limit.
        remainingEntities = nEntitiesForSelfBlock;
      }
    }
  }

  @MireMexInternalCodegenAPI
  public boolean _initiallyBlocked_DefaultValue_xjal() {
    return false;
  }

  /**
   * Only the flag is stored and the handler does nothing; initiallyBlocked is read only in
   * onStartup, so a later change does not alter the current blocked state.
   */
  public void set_initiallyBlocked(boolean initiallyBlocked) {
    if (initiallyBlocked == this.initiallyBlocked) {
      return;
    }
    boolean oldValue = this.initiallyBlocked;
    this.initiallyBlocked = initiallyBlocked;
    onChange_initiallyBlocked_xjal(oldValue);
    onChange();
  }

  protected void onChange_initiallyBlocked() {
    onChange_initiallyBlocked_xjal(initiallyBlocked);
  }

  @MireMexInternalCodegenAPI
  protected void onChange_initiallyBlocked_xjal(boolean oldValue) {
  }

  //
  // END: Properties
  // ------------------------------------------------


  // ------------------------------------------------
  // BEGIN: Internals
  //

  private boolean blocked;

  /**
   * Entities accepted by the input and not yet exited, in arrival order. While the block is
   * unblocked each of them has a ready notice on the output, which setBlocked and
   * recalculateConditions withdraw or re-issue.
   */
  private ArrayDeque<T> enteredAgents = new ArrayDeque<>();

  /**
   * Entities held by the CONDITIONAL predicate; they are kept out of enteredAgents and have no
   * ready notice. Insertion order sets the order in which recalculateConditions releases them, and
   * the set keeps an entity from being held twice.
   */
  private LinkedHashSet<T> blockedAgents = new LinkedHashSet<>();

  /**
   * Created once for the class and returned to all instances.
   */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors =
    createElementDescriptors(Hold.class);

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  /**
   * The two embedded blocks are named input and output; any other agent is named by the
   * superclass.
   */
  @Override
  public String getNameOf(Agent element) {
    if (element == input) {
      return "input";
    } else if (element == output) {
      return "output";
    } else {
      return super.getNameOf(element);
    }
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(Agent element) {
    return super.getAnimationSettingsOf(element);
  }

  @Override
  public String getNameOf(AgentList<?> population) {
    return super.getNameOf(population);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> population) {
    return super.getAnimationSettingsOf(population);
  }

  /**
   * Created in createBaseStructure, so it is null in a block made by a no-argument constructor
   * until instantiateBaseStructure_xjal runs.
   */
  @MireMexInternalAPI
  public InputBlock<T> input;

  /**
   * Entering input port.
   *
   * @see Port
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this);

  /**
   * Exit output port.
   *
   * @see Port
   */
  public FlowchartMappedPort out = new FlowchartMappedPort(this);

  @MireMexInternalAPI
  public OutputBlock<T> output;

  /**
   * Each hook of the returned input block delegates to this Hold. Acceptance decides whether an
   * entity may go straight to the output, every entity is routed to the single output,
   * cancellation undoes the registration, and entities are refused while blocked. Logging to the
   * database is switched off.
   */
  protected InputBlock<T> createInputBlock() {
    return new InputBlock<T>(getEngine(), this, null) {
      @MireMexInternalCodegenAPI
      @Override
      public boolean isLoggingToDB(LoggingType type) {
        return false;
      }

      @Override
      public boolean forwardImmediatelyToOutput(T agent, boolean isMoveTest) {
        return Hold.this.acceptEntity(this, agent, isMoveTest);
      }

      @Override
      public OutputBlock outputBlock(T agent,
          boolean isMoveTest) {
        return Hold.this.outputForEntity(this, agent, isMoveTest);
      }

      @Override
      public void onCancelEnter(T agent, boolean isMoveTest) {
        Hold.this.cancelEntityEnter(this, agent, isMoveTest);
      }

      @Override
      public boolean isCannotAccept() {
        return Hold.this.isInputBlocked(this);
      }
    };
  }

  private void configureInput(InputBlock<T> inputBlock, TableInput dbInput) {

  }

  @MireMexInternalCodegenAPI
  private void setInputSpeed(InputBlock<T> inputBlock, TableInput dbInput) {
    inputBlock.setSpeed(10, MPS);
  }

  /**
   * Instant transmission from the input is allowed only while unblocked, the paired input is this
   * Hold's input, and a completed exit is handed to releaseEntity.
   */
  protected OutputBlock<T> createOutputBlock() {
    return new OutputBlock<T>(getEngine(), this, null) {
      @MireMexInternalCodegenAPI
      @Override
      public boolean isLoggingToDB(LoggingType type) {
        return false;
      }

      @Override
      public boolean instantTransmissionFromInput() {
        return Hold.this.allowsInstantTransmission(this);
      }

      @Override
      public InputBlock inputBlock() {
        return Hold.this.getInputBlock(this);
      }

      @Override
      public void onCancelExit(T agent, boolean isMoveTest) {
        Hold.this.onExitCancelled(this, agent, isMoveTest);
      }

      @Override
      public void onExit(T agent) {
        Hold.this.releaseEntity(this, agent);
      }
    };
  }

  /**
   * The output block's own defaults for the push protocol and for a disconnected out port are
   * applied.
   */
  private void configureOutput(OutputBlock<T> outputBlock, TableInput dbInput) {
    outputBlock.pushProtocol = outputBlock._pushProtocol_DefaultValue_xjal();
    outputBlock.allowDisconnectedOutPort = outputBlock._allowDisconnectedOutPort_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void setOutputSpeed(OutputBlock<T> outputBlock, TableInput dbInput) {
    outputBlock.setSpeed(10, MPS);
  }

  /**
   * Registers an arriving entity and returns whether it may pass to the output at once. In
   * CONDITIONAL mode an entity matching condition goes to blockedAgents and is refused immediate
   * passage. A non-matching entity falls through to the common case, where it is queued in
   * enteredAgents and passes at once only if the block is unblocked; a false result still leaves
   * it queued.
   */
  private boolean acceptEntity(InputBlock<T> inputBlock, T agent, boolean isMoveTest) {
    boolean result;
    switch (mode) {
      case CONDITIONAL:
        if (condition(agent)) {
          blockedAgents.add(agent);
          result = false;
          break;
        }
      // Also reached by fall-through from CONDITIONAL when the predicate is false.
      case BLOCK_AFTER_N_ENTITIES:
      case MANUAL:
      default:
        result = !blocked;
        enteredAgents.addLast(agent);
        break;
    }
    return result;
  }

  private OutputBlock outputForEntity(InputBlock<T> inputBlock, T agent,
      boolean isMoveTest) {
    return output;
  }

  /**
   * Undoes the registration made by acceptEntity. On a move test in CONDITIONAL mode the entity
   * must be in blockedAgents or the entered queue, otherwise this is an internal error.
   */
  private void cancelEntityEnter(InputBlock<T> inputBlock, T agent,
      boolean isMoveTest) {
    if (isMoveTest) {
      switch (mode) {
        case CONDITIONAL:
          if (blockedAgents.remove(agent)) {
            break;
          }
          if (!enteredAgents.contains(agent)) {
            throw new IllegalStateException(
                String.format(
                    "Internal error: Entity %s at blocked Hold %s hasn't registered in it.",
                    agent, getFullName()));
          }
          // An accepted entity is in the entered queue with a ready notice, handled as below.
        case BLOCK_AFTER_N_ENTITIES:
        case MANUAL:
        default:
          // From here on the entity is expected in enteredAgents, and removeEnteredAgent throws if
          // it is missing. While unblocked the entity also holds a ready notice, which is
          // withdrawn only after checking that it carries the ready-notification lock of the
          // output port.
          removeEnteredAgent(agent);
          if (!blocked) {
            if (!agent.ext(Utils.ENTITY_CLASS)
                .hasReadyNotificationLock(output.out)) {
              throw new IllegalStateException(
                  String.format(
                      "Internal error: %s received cancel notification for %s without readyNotification lock",
                      getFullName(),
                      agent));
            }
            output.cancelReady(agent);
          }
          break;
      }

    } else {
      // Outside a move test only the queue entry is removed and no ready notice is withdrawn; an
      // entity missing from enteredAgents makes removeEnteredAgent throw.
      removeEnteredAgent(agent);
    }
  }

  /**
   * The input refuses entities whenever the flag is set, whatever the mode.
   */
  private boolean isInputBlocked(InputBlock<T> inputBlock) {
    return blocked;
  }

  private boolean allowsInstantTransmission(OutputBlock<T> outputBlock) {
    return !blocked;
  }

  private InputBlock getInputBlock(OutputBlock<T> outputBlock) {
    return input;
  }

  private void onExitCancelled(OutputBlock<T> outputBlock, T agent, boolean isMoveTest) {
  }

  /**
   * Runs after an entity has left through the output: it is dequeued, onEnter runs, and in
   * BLOCK_AFTER_N_ENTITIES mode the countdown drops by one. Example: with limit 3 the count goes
   * 2, 1, 0 over three exits and the third exit blocks the Hold; unblocking restarts it at 3.
   */
  private void releaseEntity(OutputBlock<T> outputBlock, T agent) {
    removeEnteredAgent(agent);
    onEnter(agent);

    if (mode == BLOCK_AFTER_N_ENTITIES) {
      if (--remainingEntities == 0) {
        block();
      }
    }
  }

  /**
   * Changes whether the block is currently blocked.
   * <p/>
   * Only valid in MANUAL and BLOCK_AFTER_N_ENTITIES mode.
   *
   * @param blocked {@code true} to block, {@code false} to unblock
   */
  public void setBlocked(boolean blocked) {
    // In CONDITIONAL mode holding depends only on the predicate, so manual control is rejected.
    if (mode == CONDITIONAL) {
      throw error("Hold block doesn't support manual blocking when in Conditional mode");
    }

    // Setting the current state again sends no notifications and leaves the countdown as it is.
    if (blocked == this.blocked) {
      return;
    }

    // The flag changes before the notifications go out, so isInputBlocked and
    // allowsInstantTransmission already report the new state while they run. Blocking withdraws
    // the ready notice of each queued entity, and the entities stay in enteredAgents.
    if (blocked) {
      this.blocked = true;
      for (Agent anEntered : enteredAgents) {
        //noinspection unchecked
        ((OutputBlock) output).cancelReady(anEntered);
      }

    } else {
      // Unblocking restarts the self-block countdown at the full limit and re-issues a ready
      // notice for each queued entity in arrival order.
      this.blocked = false;
      remainingEntities = nEntitiesForSelfBlock;
      for (Agent anEntered : enteredAgents) {
        //noinspection unchecked
        ((OutputBlock) output).notifyReady(anEntered);
      }
    }
  }

  public boolean isBlocked() {
    return blocked;
  }

  /**
   * Returns a string representation of this block.
   *
   * @return a string containing block name and its current state.
   */
  @Override
  public String toString() {
    // In CONDITIONAL mode the state line shows a fixed placeholder instead of blocked or
    // unblocked, and the count of waiting entities is appended only while the flag is set.
    String ret = getFullName() + ": Hold\n";
    ret += Messages.get(Messages.IN_PORT_LABEL) + in + "\n";
    ret += Messages.get(Messages.OUT_PORT_LABEL) + out + "\n";

    String blockStatus =
        (mode == CONDITIONAL
            ? "<conditional blocking>"
            : (blocked ? Messages.get(Messages.BLOCKED_STATE) : Messages.get(Messages.UNBLOCKED_STATE)));
    blockStatus += "\n";

    ret += Messages.get(Messages.STATE_LABEL) + blockStatus;

    if (blocked) {
      ret += "Number of blocked entities: " + enteredAgents.size();
    }

    return ret;
  }

  /**
   * Blocks the Hold block.
   *
   * @see #setBlocked(boolean)
   */
  public void block() {
    setBlocked(true);
  }

  /**
   * Unblocks the Hold block.
   *
   * @see #setBlocked(boolean)
   */
  public void unblock() {
    setBlocked(false);
  }

  /**
   * The predicate is retested in three passes, with each entity tested once per call. First, held
   * entities that no longer match are removed from blockedAgents and collected. Second, queued
   * entities that now match move to blockedAgents and lose their ready notice. Last, the collected
   * entities join the end of the queue with a ready notice; doing this last keeps the second pass
   * from testing them again.
   */
  public void recalculateConditions() {
    if (mode != CONDITIONAL) {
      throw error("Conditional mode isn't set: %s", mode);
    }
    List<T> newlyUnblockedAgents = new ArrayList<>();
    for (Iterator<T> iterator = blockedAgents.iterator(); iterator.hasNext(); ) {
      T blockedAgent = iterator.next();
      if (!condition(blockedAgent)) {
        // Removal goes through the iterator, because removing from the set directly during the
        // loop would throw ConcurrentModificationException.
        iterator.remove();
        newlyUnblockedAgents.add(blockedAgent);
      }
    }
    for (Iterator<T> iterator = enteredAgents.iterator(); iterator.hasNext(); ) {
      T enteredAgent = iterator.next();
      if (condition(enteredAgent)) {
        blockedAgents.add(enteredAgent);
        //noinspection unchecked
        output.cancelReady(enteredAgent);
        iterator.remove();
      }
    }
    // Example: held A no longer matches and queued B now matches. A is collected, B moves to
    // blockedAgents with its notice withdrawn, and A is queued behind the remaining entities and
    // announced ready.
    for (T unblockedAgent : newlyUnblockedAgents) {
      enteredAgents.addLast(unblockedAgent);
      //noinspection unchecked
      output.notifyReady(unblockedAgent);
    }
  }

  /**
   * Pairs the embedded output port with the embedded input port; any other port has no paired in
   * port here and gets null.
   */
  @MireMexInternalAPI
  @Override
  public InPort getInPort(Port<?, ?> outPort) {
    if (outPort == output.out) {
      return input.in;
    } else {
      return null;
    }
  }

  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(Port<?, ?> port) {
    if (port == in) {
      return "in";
    } else if (port == out) {
      return "out";
    } else {
      return super.getNameOf(port);
    }
  }

  //
  // END: Internals
  // ------------------------------------------------


  // ------------------------------------------------
  // BEGIN: Actions
  //

  /**
   * Toggles the block: if the block is blocked then it will be unblocked, if it's unblocked then it
   * will be blocked. Return the new state.
   *
   * @return the new state
   */
  public boolean toggleBlock() {
    // Inverts the current state through setBlocked, so the same rejection in CONDITIONAL mode
    // applies.
    boolean newBlockedState = !isBlocked();
    setBlocked(newBlockedState);
    return newBlockedState;
  }

  //
  // END: Actions
  // ------------------------------------------------


  // ------------------------------------------------
  // BEGIN: Presentation
  //

  int remainingEntities;

  /**
   * Removes one registration of the entity from the queue. The head is checked first as a
   * constant-time case; otherwise the deque is searched from the tail. An entity that is not in
   * the queue causes an IllegalStateException.
   */
  private void removeEnteredAgent(T agent) {
    if (!enteredAgents.isEmpty() && enteredAgents.getFirst() == agent) {
      enteredAgents.removeFirst();
    } else if (!enteredAgents.removeLastOccurrence(agent)) {
      throw new IllegalStateException(
          String.format(
              "Internal error: Entity %s passing through Hold block %s hasn't registered in it.",
              agent, getFullName()));
    }
  }

  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return false;
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
    return super.isEmbeddedAgentPresentationVisible(agent);
  }

  /**
   * Identifiers passed to onShapeClick to tell which icon shape was clicked; onShapeClick itself
   * handles only the arc, group and polyline ids.
   */
  @MireMexInternalCodegenAPI
  protected static final int iconIdNone = 0;

  @MireMexInternalCodegenAPI
  protected static final int iconIdArc = 1;

  @MireMexInternalCodegenAPI
  protected static final int iconIdText = 2;

  @MireMexInternalCodegenAPI
  protected static final int iconIdGroup = 3;

  @MireMexInternalCodegenAPI
  protected static final int iconIdOval = 4;

  @MireMexInternalCodegenAPI
  protected static final int iconIdPolyLine = 5;

  @MireMexInternalCodegenAPI
  protected static final int iconIdArrow = 6;

  @MireMexInternalCodegenAPI
  protected static final int iconIdRectangle = 7;

  @MireMexInternalCodegenAPI
  protected static final int iconIdCondition = 8;

  @MireMexInternalCodegenAPI
  protected static final int iconIdCounter = 9;

  @MireMexInternalCodegenAPI
  protected static final int iconIdToggle = 10;

  /**
   * Used by the counter text; largeFont is used by the condition mark.
   */
  @MireMexInternalCodegenAPI
  protected static final Font smallFont = new Font("SansSerif", Font.PLAIN, 10);

  @MireMexInternalCodegenAPI
  protected static final Font largeFont = new Font("SansSerif", Font.PLAIN, 16);

  /**
   * Six points of the toggle arrow as offsets from the shape's position, all with z zero, matching
   * the point count given to ShapePolyLine. Each call returns a new array.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] xPointsOfArrow() {
    return new double[]{0, 8, 6.625, 4.5, 2, 0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] yPointsOfArrow() {
    return new double[]{0, 0, -2.5, -4.25, -5.625, -6};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] zPointsOfArrow() {
    return new double[]{0, 0, 0, 0, 0, 0};
  }

  /**
   * Three points of the bar drawn by arrowLine next to the arrow.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] xPointsOfBar() {
    return new double[]{0, -8, -8};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] yPointsOfBar() {
    return new double[]{0, 0, -6};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] zPointsOfBar() {
    return new double[]{0, 0, 0};
  }

  /**  Arc. */
  protected ShapeArc arcShape;
  /**  Text. */
  protected ShapeText counterText;
  /**  Counter. */
  protected ShapeGroup counterGroup;
  /**  State. */
  protected ShapeOval stateOval;
  /**  Toggle. */
  protected ShapePolyLine toggleShape;
  /**  Arrow. */
  protected ShapePolyLine arrowLine;
  /**  Rectangle. */
  protected ShapeRectangle blockedRectangle;
  /**  Text (condition). */
  protected ShapeText conditionText;
  /**  Condition. */
  protected ShapeGroup conditionGroup;

  /**
   * The main level gets no elements; the icon shapes go into modelElementsGroup in doCreate.
   */
  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    mainLevel.addAll(
        new LevelElement[]{

        }
    );
  }

  /**
   * A click on the arc is consumed and returns true with no other effect. A click on the counter
   * group hides the counters, and a click on the toggle arrow flips their visibility; both return
   * false. Other ids go to the superclass.
   */
  @Override
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int shapeId, int subId, double x, double y) {
    switch (shapeId) {
      case iconIdArc:
        return true;
      case iconIdGroup: {
        setCountersVisible(false);
        break;
      }
      case iconIdPolyLine: {
        if (!isCountersVisible()) {
          setCountersVisible(true);
          break;
        }
        setCountersVisible(false);
        break;
      }
      default:
        return super.onShapeClick(shapeId, subId, x, y);
    }
    return false;
  }

  /**
   * Places the counter at a fixed offset and shows the current value of out.count().
   */
  @MireMexInternalCodegenAPI
  private void updateCounterText(ShapeText shapeObject) {
    shapeObject.setX(21);
    shapeObject.setY(0);
    shapeObject.setText(out.count());
  }

  @MireMexInternalCodegenAPI
  private void updateCounterVisibility(ShapeGroup shapeObject) {
    shapeObject.setVisible(isCountersVisible());
  }

  /**
   * Recolors the state indicator from isBlocked on each dynamic update.
   */
  @MireMexInternalCodegenAPI
  private void updateStateColor(ShapeOval shapeObject) {
    shapeObject.setFillColor(isBlocked() ? ShapeColors.BLOCKED_COLOR : ShapeColors.UNBLOCKED_COLOR);
  }

  @MireMexInternalCodegenAPI
  private void updateArrowFill(ShapePolyLine shapeObject) {
    shapeObject.setFillColor(UtilitiesColor.orange);
  }

  @MireMexInternalCodegenAPI
  private void updateArrowLine(ShapePolyLine shapeObject) {
    shapeObject.setLineColor(UtilitiesColor.white);
  }

  /**
   * The white bar is shown only while blocked outside CONDITIONAL mode; in CONDITIONAL mode the
   * question mark of conditionText is shown instead.
   */
  @MireMexInternalCodegenAPI
  private void updateBlockedRectangle(ShapeRectangle shapeObject) {
    shapeObject.setVisible(mode != CONDITIONAL && isBlocked());
  }

  @MireMexInternalCodegenAPI
  private void updateConditionText(ShapeText shapeObject) {
    boolean conditional = mode == CONDITIONAL;
    shapeObject.setVisible(conditional);
    if (conditional) {
      shapeObject.setColor(UtilitiesColor.white);
    }
  }

  /**
   * Default level.
   *
   * @see Level
   */
  protected Level mainLevel;

  private Level[] levels;

  /**
   * Returns an array of agent levels.
   *
   * @see Level
   */
  public Level[] getLevels() {
    return levels;
  }

  /**
   * Each shape that changes at run time overrides updateDynamicProperties to apply this Hold's
   * current state before the normal update. The clickable ones forward clicks to onShapeClick with
   * their icon id. These shapes must exist before createShapeGroups wraps some of them.
   */
  @MireMexInternalCodegenAPI
  private void createShapes() {
    arcShape = new ShapeArc(SHAPE_DRAW_2D, true, 60.0, 50.0, 0.0, 0.0, null, null, 9.5, 9.5, 10.0, 0.0,
        0.0, 4.71238898038469, 1.0, LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return Hold.this.onShapeClick(iconIdArc, 0, x, y);
      }
    };
    counterText = new ShapeText(SHAPE_DRAW_2D, true, 7.0, -2.0, 0.0, 0.0, UtilitiesColor.blue, "0", smallFont,
        ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        Hold.this.updateCounterText(this);
        super.updateDynamicProperties();
      }
    };
    stateOval = new ShapeOval(SHAPE_DRAW_2D, true, 60.0, 50.0, 0.0, 0.0, null, UtilitiesColor.tomato, 10.0,
        10.0, 10.0, 1.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        Hold.this.updateStateColor(this);
        super.updateDynamicProperties();
      }
    };
    toggleShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 61.0, 46.0, 0.0, null, null, 6,
        xPointsOfArrow(), yPointsOfArrow(), zPointsOfArrow(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        Hold.this.updateArrowFill(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return Hold.this.onShapeClick(iconIdPolyLine, 0, x, y);
      }
    };
    arrowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 69.0, 46.0, 0.0, null, null, 3, xPointsOfBar(),
        yPointsOfBar(), zPointsOfBar(), false, 10.0, 1.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        Hold.this.updateArrowLine(this);
        super.updateDynamicProperties();
      }
    };
    blockedRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, -5.0, -2.0, 0.0, 0.0, null,
        UtilitiesColor.white, 10.0, 4.0, 10.0, 1.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        Hold.this.updateBlockedRectangle(this);
        super.updateDynamicProperties();
      }
    };
    conditionText = new ShapeText(SHAPE_DRAW_2D, true, 0.0, -9.0, 0.0, 0.0, null, "?", largeFont,
        ALIGNMENT_CENTER) {
      @Override
      public void updateDynamicProperties() {
        Hold.this.updateConditionText(this);
        super.updateDynamicProperties();
      }
    };
  }

  /**
   * One group holds the counter text and hides the counters when clicked; the other holds the
   * blocked bar and the condition mark. Both take shapes built earlier by createShapes.
   */
  @MireMexInternalCodegenAPI
  private void createShapeGroups() {
    counterGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0, 0.0,
        new Object[]{counterText}) {
      @Override
      public void updateDynamicProperties() {
        Hold.this.updateCounterVisibility(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return Hold.this.onShapeClick(iconIdGroup, 0, x, y);
      }
    };
    conditionGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 60.0, 50.0, 0.0, 0.0,
        new Object[]{blockedRectangle, conditionText});
  }

  /**  Top level presentation group shape. */
  protected ShapeTopLevelPresentationGroup presentationGroup;
  /**  Model elements group shape. */
  protected ShapeModelElementsGroup modelElementsGroup;

  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentationGroup;
  }

  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return modelElementsGroup;
  }

  @MireMexInternalCodegenAPI
  private void initPresentationHook() {
  }

  /**
   * The single level is created before the shapes, and getLevels returns an array holding only it.
   */
  private void createLevels() {
    mainLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
    levels = new Level[]{mainLevel};
    createShapes();
  }

  //
  // END: Presentation
  // ------------------------------------------------


  // ------------------------------------------------
  // BEGIN: Constructors
  //

  public Hold(Engine engine, Agent owner, AgentList<? extends Hold> population) {
    // Builds the embedded blocks, level and shapes at construction time.
    super(engine, owner, population);
    createBaseStructure();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    refreshOwnerState();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    createBaseStructure();
  }

  /**
   * Input and output are created before the levels and shapes, and doCreate relies on all of them
   * already existing.
   */
  @MireMexInternalCodegenAPI
  private void createBaseStructure() {
    input = createInputBlock();
    output = createOutputBlock();
    createLevels();
    refreshOwnerState();
  }

  @MireMexInternalCodegenAPI
  private void refreshOwnerState() {
  }

  //
  // END: Constructors
  // ------------------------------------------------


  // ------------------------------------------------
  // BEGIN: Create and start
  //

  public Hold() {
  }

  /**
   * Parameters are stored directly, without their change handlers, and marked as set; this
   * constructor builds no embedded blocks or shapes itself.
   */
  public Hold(Mode mode, int nEntitiesForSelfBlock, boolean initiallyBlocked) {
    markParametersAreSet();
    this.mode = mode;
    this.nEntitiesForSelfBlock = nEntitiesForSelfBlock;
    this.initiallyBlocked = initiallyBlocked;
  }

  @MireMexInternalCodegenAPI
  private void prepareCreate() {
  }

  /**
   * Creation follows a fixed order. Plain state is reset, the shape groups and level are built,
   * and then the top-level group and the icon group holding the shapes. Both embedded blocks are
   * then configured and created, and the outer ports are mapped onto theirs.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    prepareCreate();
    resetPlainVariables();
    createShapeGroups();
    addLevelElements();
    mainLevel.initialize();
    presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0,
        new Object[]{mainLevel});
    prepareCreate();
    modelElementsGroup = new ShapeModelElementsGroup(this,
        (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.processmodeling.Hold.icon",
            "modelElementDescriptors"), new Object[]{arcShape, counterGroup, stateOval, toggleShape,
                arrowLine, conditionGroup});
    modelElementsGroup.setIconOffsets(50.0, 40.0);
    configureInput(input, null);
    setInputSpeed(input, null);
    input.createAsEmbedded();
    configureOutput(output, (TableInput) null);
    setOutputSpeed(output, null);
    output.createAsEmbedded();
    // Entities arriving at in reach the embedded input, and entities leaving the embedded output
    // appear at out; both embedded blocks have been created just above.
    this.in.map(input.in);
    this.out.map(output.out);
    setupInitialConditions_xjal(Hold.class);
    initPresentationHook();
  }

  /**
   * When a spatial extension that also carries a space type is attached and the existing spatial
   * extension does not, its speed is set to 1 / 60.0 in MPS units.
   */
  @MireMexInternalCodegenAPI
  public void setupExt_xjal(final AgentExtension ext) {
    if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType && !(tryExt(
        ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
      ((ExtAgentWithSpatialMetrics) ext).setSpeed(1 / 60.0, MPS);
    }
  }

  /**
   * The embedded blocks are started after the superclass start.
   */
  @MireMexInternalCodegenAPI
  @Override
  public void doStart() {
    super.doStart();
    input.startAsEmbedded();
    output.startAsEmbedded();
  }

  /**
   * In BLOCK_AFTER_N_ENTITIES mode a limit of 0 blocks at once; CONDITIONAL ignores both the limit
   * and initiallyBlocked. The countdown is set to the limit in every mode. Example: limit 2 with
   * initiallyBlocked true starts blocked, and after the first unblock two exits are counted.
   */
  @MireMexInternalCodegenAPI
  @Override
  public void onStartup() {
    super.onStartup();

    switch (mode) {
      case CONDITIONAL:
        break;
      case BLOCK_AFTER_N_ENTITIES:
        if (nEntitiesForSelfBlock < 0) {
          error(Messages.get(Messages.INVALID_PARAMETER_VALUE, "nEntitiesForSelfBlock", nEntitiesForSelfBlock));
        }
        blocked = nEntitiesForSelfBlock == 0;
      // Falls through from BLOCK_AFTER_N_ENTITIES, so initiallyBlocked applies to both modes; the
      // or keeps a block already set by a zero limit.
      case MANUAL:
        blocked |= initiallyBlocked;
        break;
      default:
        error(Messages.get(Messages.INVALID_PARAMETER_VALUE, "mode", mode));
        break;
    }
    remainingEntities = nEntitiesForSelfBlock;
  }

  //
  // END: Create and start
  // ------------------------------------------------


  // ------------------------------------------------
  // BEGIN: Status
  //

  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    resetPlainVariables();
  }

  /**
   * Clears the blocked flag and the countdown; onStartup is where they get their values from the
   * parameters.
   */
  @MireMexInternalCodegenAPI
  private void resetPlainVariables() {
    blocked = false;
    remainingEntities = 0;
  }

  /**
   * Each of these four getters returns the owner cast to the named type, or null when the owner is
   * absent or of another type.
   */
  public Batch get_Batch() {
    Agent owner = getOwner();
    return owner instanceof Batch ? (Batch) owner : null;
  }

  public RestrictedAreaStart get_RestrictedAreaStart() {
    Agent owner = getOwner();
    return owner instanceof RestrictedAreaStart ? (RestrictedAreaStart) owner : null;
  }

  public Assembler get_Assembler() {
    Agent owner = getOwner();
    return owner instanceof Assembler ? (Assembler) owner : null;
  }

  public Conveyor get_Conveyor() {
    Agent owner = getOwner();
    return owner instanceof Conveyor ? (Conveyor) owner : null;
  }

  //
  // END: Status
  // ------------------------------------------------


  // ------------------------------------------------
  // BEGIN: Common
  //

  @Override
  public List<Object> getEmbeddedObjects() {
    // The two embedded blocks are added to whatever the superclass reports, and a new list is
    // created when it reports null.
    List<Object> embeddedObjects = super.getEmbeddedObjects();
    if (embeddedObjects == null) {
      embeddedObjects = new LinkedList<>();
    }
    embeddedObjects.add(this.input);
    embeddedObjects.add(this.output);
    return embeddedObjects;
  }

  @Override
  public AgentList<? extends Hold> getPopulation() {
    return (AgentList<? extends Hold>) super.getPopulation();
  }

  @Override
  public List<? extends Hold> agentsInRange(double range) {
    return (List<? extends Hold>) super.agentsInRange(range);
  }

  /**
   * Tells MireMex that the references to this agent could be removed.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    // The outer ports are released first, then the embedded blocks, and the superclass last.
    in.onDestroy();
    out.onDestroy();
    input.onDestroy();
    output.onDestroy();
    super.onDestroy();
  }

  //
  // END: Common
  // ------------------------------------------------


  @Override
  @MireMexInternalCodegenAPI
  public void doFinish() {
    // The embedded blocks are finished after the superclass.
    super.doFinish();
    input.doFinish();
    output.doFinish();
  }
}
