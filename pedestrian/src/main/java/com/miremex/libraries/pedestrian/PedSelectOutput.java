/*
 * Routes each pedestrian that reaches the block to one of five exits. The exit is picked by
 * ordered conditions, by weighted chance or by an explicit exit number, depending on the type
 * parameter. Agents go from the in port into the enter transfer, then into inBlock, whose choice
 * callback picks one of outBlock1 to outBlock5; each exit block's out port is mapped to the
 * matching out1 to out5 port. For agents that belong to a group, the exit is prepared through
 * groupChoiceManager when enter accepts them and is read back at inBlock, not drawn again.
 * Sub-blocks and shapes are built by refreshOwner before doCreate configures, creates and wires
 * them, and doStart then starts them.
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
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.UtilitiesCollection;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRoundedRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Extension of the "Select output" flowchart block that is specialized for pedestrians
 *
 * @see PedBlock_xjal
 */
@SuppressWarnings({"unused", "cast"})
public class PedSelectOutput<T extends Agent> extends PedBlock_xjal implements ResourceCompatibleBlock {

  // Built once when the class loads and shared by every instance; getElementDesciptors returns
  // this same map rather than a per-instance one.
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor>  elementDescriptors4 = createElementDescriptors(PedSelectOutput.class);

  @MireMexInternalCodegenAPI
  protected static final int _STATECHART_COUNT_xjal = 0;

  // Decision block: agents arrive here from enter.out, and its choice callback decides which exit
  // block receives each one. A new instance is made on every refreshOwner call.
  public SelectOutputIn<T> inBlock;
  // First of five exit blocks. configureOutBlockN points each one's selectOutputIn at inBlock, and
  // doCreate maps its out port to the public outN port with the same number.
  public SelectOutputOut<T> outBlock1;
  public SelectOutputOut<T> outBlock2;
  public SelectOutputOut<T> outBlock3;
  public SelectOutputOut<T> outBlock4;
  public SelectOutputOut<T> outBlock5;
  // Entry stage in front of inBlock: the public in port is mapped to its in port and its out port
  // feeds inBlock.in. Its accept and cancel callbacks add and drop group choices in
  // groupChoiceManager.
  public PlainTransfer<T> enter;

  /**
   * Enumeration values of method for choosing output
   *
   * @see #type
   */
  public enum Type {
    /**
     * Alternative out ports are evaluated till one of them returns <code>true</code>.
     * Output branch is chosen based upon this value
     */
    TYPE_CONDITIONS,

    /**
     * Output branch is chosen randomly based upon given probability values.
     * The values are scaled by their sum.
     */
    TYPE_PROBABILITIES,

    /**
     * Output branch to choose is selected based upon return value of selection function.
     * If number is out of range of output branches, then runtime error rises.
     */
    TYPE_EXIT_NUMBER;
  }

  // Class-level aliases of the enum values, so callers can write
  // PedSelectOutput.TYPE_PROBABILITIES without the Type prefix; they are the same instances as the
  // Type constants, so == comparisons hold.
  public static final Type TYPE_CONDITIONS = Type.TYPE_CONDITIONS;
  public static final Type TYPE_PROBABILITIES = Type.TYPE_PROBABILITIES;
  public static final Type TYPE_EXIT_NUMBER = Type.TYPE_EXIT_NUMBER;

  /**
   * Branch selection logic
   * <p>
   * {@link #TYPE_CONDITIONS}
   * <p>
   * Use this option if you want to select branch using boolean function that is
   * evaluated for each agent in these block.
   * <p>
   * <blockquote><pre>
   * public boolean <b>condition1</b>(T agent)
   * return true;
   * }
   * </pre></blockquote>
   * </li>
   * </ul>
   * <p>
   * {@link #TYPE_PROBABILITIES}
   * <p>
   * Use this option if you want to calculate branch using random number multiplied to weights
   * (interpreted as probabilities).
   * <p>
   * <blockquote><pre>
   * public double <b>probability1</b>(T agent)
   * return 5;
   * }
   * </pre></blockquote>
   * </li>
   * </ul>
   * <p>
   * {@link #TYPE_EXIT_NUMBER}
   * <p>
   * Use this option if you want to calculate branch number explicitly.
   * <p>
   * <blockquote><pre>
   * public int <b>exitNumber</b>(T agent)
   * return uniform_discr(1,5);
   * }
   * </pre></blockquote>
   * </li>
   * </ul>
   */
  public PedSelectOutput.Type type;
  /** Default value for parameter {@link #type}, do not override. @exclude */
  @MireMexInternalCodegenAPI
  public PedSelectOutput.Type _type_DefaultValue_xjal() {
    // Weighted chance is the default method; setParametersToDefaultValues writes it straight into
    // the field without firing change hooks.
    return TYPE_PROBABILITIES;
  }

  /** @exclude */
  @MireMexInternalCodegenAPI
  protected void onChange_type_xjal(PedSelectOutput.Type oldValue) {
  }

  /**
   * Sets {@link #type} to given value.
   * <p>
   * See static enumeration constants for explanation of their effect.
   *
   */
  public void set_type(PedSelectOutput.Type value) {
    // Reference comparison is enough for enum constants; setting the current value again returns
    // at once and fires neither hook.
    if (value == this.type)
      return;
    PedSelectOutput.Type oldValue = this.type;
    this.type = value;
    // The type hook receives the previous value, then the general onChange() runs, so every real
    // change fires both, in this order.
    onChange_type_xjal(oldValue);
    onChange();
  }

  /** @exclude */
  protected void onChange_type() {
    onChange_type_xjal(type);
  }

  /**
   * First condition to choose output of
   *
   * @param agent current agent
   * @return {@code randomTrue(0.2)}
   * @see #condition1(T)
   * @see #condition2(T)
   * @see #condition3(T)
   * @see #condition4(T)
   * @see PedSelectOutput.Type#TYPE_CONDITIONS
   */
  public boolean condition1(T agent) {
    // Conditions are tried in order 1 to 4, so this chance applies to every agent, while each
    // later condition only sees agents that all earlier ones rejected.
    return randomTrue(0.2);
  }

  /**
   * Second condition to choose output of
   *
   * @param agent current agent
   * @return {@code randomTrue(0.25)}
   * @see #condition1(T)
   * @see #condition2(T)
   * @see #condition3(T)
   * @see #condition4(T)
   * @see PedSelectOutput.Type#TYPE_CONDITIONS
   */
  public boolean condition2(T agent) {
    return randomTrue(0.25);
  }

  /**
   * Third condition to choose output of
   *
   * @param agent current agent
   * @return {@code randomTrue(1/3)}
   * @see #condition1(T)
   * @see #condition2(T)
   * @see #condition3(T)
   * @see #condition4(T)
   * @see PedSelectOutput.Type#TYPE_CONDITIONS
   */
  public boolean condition3(T agent) {
    // The literal is the double nearest to 1/3, matching the documented randomTrue(1/3); writing
    // 1/3 in Java integer arithmetic would give 0.
    return randomTrue(0.3333333333333333);
  }

  /**
   * Fourth condition to choose output of
   *
   * @param agent current agent
   * @return {@code randomTrue(0.5)}
   * @see #condition1(T)
   * @see #condition2(T)
   * @see #condition3(T)
   * @see #condition4(T)
   * @see PedSelectOutput.Type#TYPE_CONDITIONS
   */
  public boolean condition4(T agent) {
    return randomTrue(0.5);
  }

  /**
   * First probability weight
   *
   * @param agent current agent
   * @return 0.2
   * @see #probability1(T)
   * @see #probability2(T)
   * @see #probability3(T)
   * @see #probability4(T)
   * @see #probability5(T)
   * @see #type
   */
  public double probability1(T agent) {
    // Weights need not add up to 1, because selectOutput compares the draw against running sums of
    // all five. With every default at 0.2 the total is 1.0 and each exit gets an equal share.
    return 0.2;
  }

  /**
   * Second probability weight
   *
   * @param agent current agent
   * @return 0.2
   * @see #probability1(T)
   * @see #probability2(T)
   * @see #probability3(T)
   * @see #probability4(T)
   * @see #probability5(T)
   * @see #type
   */
  public double probability2(T agent) {
    return 0.2;
  }

  /**
   * Third probability weight
   *
   * @param agent current agent
   * @return 0.2
   * @see #probability1(T)
   * @see #probability2(T)
   * @see #probability3(T)
   * @see #probability4(T)
   * @see #probability5(T)
   * @see #type
   */
  public double probability3(T agent) {
    return 0.2;
  }

  /**
   * Fourth probability weight
   *
   * @param agent current agent
   * @return 0.2
   * @see #probability1(T)
   * @see #probability2(T)
   * @see #probability3(T)
   * @see #probability4(T)
   * @see #probability5(T)
   * @see #type
   */
  public double probability4(T agent) {
    return 0.2;
  }

  /**
   * Fifth probability weight
   *
   * @param agent current agent
   * @return 0.2
   * @see #probability1(T)
   * @see #probability2(T)
   * @see #probability3(T)
   * @see #probability4(T)
   * @see #probability5(T)
   * @see #type
   */
  public double probability5(T agent) {
    return 0.2;
  }

  /**
   * Exit number for an agent.
   *
   * @param agent to choose output of
   * @see #type
   */
  public int exitNumber(T agent) {
    // selectOutput accepts only 1 to 5 and turns the value into a zero-based index into outBlocks,
    // so 1 selects outBlock1 and 5 selects outBlock5.
    return uniform_discr(1, 5); // generate random number from 1 to 5 including both edges
  }

  /**
   * Code to be executed when the input agent enters the block
   *
   * @param agent current agent
   */
  public void onEnter(T agent) {
  }

  /**
   * Action executed at the moment an agent leaves the block from out1 port.
   *
   * @param agent current agent
   */
  public void onExit1(T agent) {
  }

  /**
   * Action executed at the moment an agent leaves the block from out2 port.
   *
   * @param agent current agent
   */
  public void onExit2(T agent) {
  }

  /**
   * Action executed at the moment an agent leaves the block from out3 port.
   *
   * @param agent current agent
   */
  public void onExit3(T agent) {
  }

  /**
   * Action executed at the moment an agent leaves the block from out4 port.
   *
   * @param agent current agent
   */
  public void onExit4(T agent) {
  }

  /**
   * Action executed at the moment an agent leaves the block from out5 port.
   *
   * @param agent current agent
   */
  public void onExit5(T agent) {
  }

  /** @exclude */
  @Override
  public void setParametersToDefaultValues() {
    // Superclass parameters are reset first, then this block's own type parameter.
    super.setParametersToDefaultValues();
    type = _type_DefaultValue_xjal();
  }

  /** @exclude */
  @Override
  @SuppressWarnings("unchecked")
  public boolean setParameter(String id, Object value, boolean isDefault) {
    switch (id) {
      case "type":
        // With isDefault the value goes through set_type, so the change hooks fire unless the
        // value is unchanged. Otherwise the field is written directly and no hook runs. A value
        // that is not a Type fails the cast with ClassCastException.
        if (isDefault) {
          this.set_type((Type) value);
        } else {
          this.type = (Type) value;
        }
        return true;

    }

    // Ids other than "type" are passed to the superclass, and its answer is returned unchanged.
    return super.setParameter(id, value, isDefault);
  }

  /** @exclude */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getParameter(String id) {
    // The method's own type parameter T hides the class's T, so the caller's expected type drives
    // this unchecked cast. A mismatch surfaces as ClassCastException where the caller uses the
    // result.
    switch (id) {
      case "type":
        return (T) this.type;
    }
    return super.getParameter(id);
  }

  // Shared by all instances and filled lazily by getParameterNames; null means the array has not
  // been built yet.
  @MireMexInternalCodegenAPI
  private static String parameterNames[] = null;

  @Override
  public String[] getParameterNames() {
    // The first call copies the superclass names, appends "type" and caches the array. For
    // example, superclass names [a, b] give a cache of [a, b, type]. Later calls return that same
    // array object without rebuilding it.
    if (parameterNames == null) {
      List<String> allParameterNames = new ArrayList<>(Arrays.asList(super.getParameterNames()));
      allParameterNames.add("type");
      String[] parameterNames = allParameterNames.toArray(new String[allParameterNames.size()]);
      PedSelectOutput.parameterNames = parameterNames;
      return parameterNames;
    } else {
      return parameterNames;
    }
  }

  @Override
  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    // Returns the class-wide map built at load time, so every instance reports the same
    // descriptors.
    return elementDescriptors4;
  }

  /**
   * @documentation_toc GENERATED
   *                    <ul><li>
   *                    {@link PedSelectOutput#inBlock}
   *                    </li><li>
   *                    {@link PedSelectOutput#outBlock1}
   *                    </li><li>
   *                    {@link PedSelectOutput#outBlock2}
   *                    </li><li>
   *                    {@link PedSelectOutput#outBlock3}
   *                    </li><li>
   *                    {@link PedSelectOutput#outBlock4}
   *                    </li><li>
   *                    {@link PedSelectOutput#outBlock5}
   *                    </li><li>
   *                    {@link PedSelectOutput#enter}
   *                    </li></ul>
   */
  @Override
  public String getNameOf(Agent agent) {
    // Matching is by identity, so only these exact sub-block instances get these names. After
    // refreshOwner replaces them, older instances fall through to the superclass.
    if (agent == inBlock)
      return "inBlock";
    if (agent == outBlock1)
      return "outBlock1";
    if (agent == outBlock2)
      return "outBlock2";
    if (agent == outBlock3)
      return "outBlock3";
    if (agent == outBlock4)
      return "outBlock4";
    if (agent == outBlock5)
      return "outBlock5";
    if (agent == enter)
      return "enter";
    return super.getNameOf(agent);
  }

  /**
   * @documentation_toc GENERATED
   *                    <ul><li>
   *                    {@link PedSelectOutput#inBlock}
   *                    </li><li>
   *                    {@link PedSelectOutput#outBlock1}
   *                    </li><li>
   *                    {@link PedSelectOutput#outBlock2}
   *                    </li><li>
   *                    {@link PedSelectOutput#outBlock3}
   *                    </li><li>
   *                    {@link PedSelectOutput#outBlock4}
   *                    </li><li>
   *                    {@link PedSelectOutput#outBlock5}
   *                    </li><li>
   *                    {@link PedSelectOutput#enter}
   *                    </li></ul>
   */
  @Override
  public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
    return super.getAnimationSettingsOf(agent);
  }

  /** @exclude */
  @Override
  public String getNameOf(AgentList<?> list) {
    return super.getNameOf(list);
  }

  /** @exclude */
  @Override
  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agent) {
    return super.getAnimationSettingsOf(agent);
  }

  protected SelectOutputIn<T> instantiate_inBlock_xjal() {
    // The anonymous subclass sends the block's callbacks to the enclosing object. choice goes to
    // chooseOutput and onEnter to onInBlockEnter, so all branch logic stays in PedSelectOutput.
    return new SelectOutputIn<T>(getEngine(), this, null) {
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType type) {
        // Database logging is turned off for every LoggingType on this sub-block; each exit block
        // below does the same.
        return false;
      }

      public SelectOutputOut choice(T agent) {
        return PedSelectOutput.this.chooseOutput(this, agent);
      }


      public void onEnter(T agent) {
        PedSelectOutput.this.onInBlockEnter(this, agent);
      }
    };
  }

  private void configureInBlock(SelectOutputIn<T> block, TableInput input) {
    // Runs in doCreate before inBlock.createAsEmbedded, so the flag is already in place when the
    // block is created. The input table argument is not read.
    block.conditionIsProbabilistic = false;
  }


  @MireMexInternalCodegenAPI
  private void setInBlockSpeed(SelectOutputIn<T> _owner, TableInput __agent) {
    // Each sub-block that has a speed setter here gets 10 m/s; enter gets none, because
    // setupEnterSpeed is empty.
    _owner.setSpeed(10.0, MPS);
  }

  protected SelectOutputOut<T> instantiate_outBlock1_xjal() {
    // Only onExit is overridden, forwarding to onOutBlock1Exit and from there to the overridable
    // hook onExit1. The other four exit blocks follow the same pattern with their own numbers.
    return new SelectOutputOut<T>(getEngine(), this, null) {
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType type) {
        return false;
      }


      public void onExit(T agent) {
        PedSelectOutput.this.onOutBlock1Exit(this, agent);
      }
    };
  }

  private void configureOutBlock1(SelectOutputOut<T> block, TableInput input) {
    // Links this exit to the shared decision block. It reads the current inBlock field, so it must
    // run after refreshOwner has created inBlock, which doCreate ensures.
    block.selectOutputIn = inBlock;
  }


  @MireMexInternalCodegenAPI
  private void setOutBlock1Speed(SelectOutputOut<T> _owner, TableInput __agent) {
    _owner.setSpeed(10.0, MPS);
  }

  protected SelectOutputOut<T> instantiate_outBlock2_xjal() {
    return new SelectOutputOut<T>(getEngine(), this, null) {
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType type) {
        return false;
      }


      public void onExit(T agent) {
        PedSelectOutput.this.onOutBlock2Exit(this, agent);
      }
    };
  }

  private void configureOutBlock2(SelectOutputOut<T> block, TableInput input) {
    block.selectOutputIn = inBlock;
  }


  @MireMexInternalCodegenAPI
  private void setOutBlock2Speed(SelectOutputOut<T> _owner, TableInput __agent) {
    _owner.setSpeed(10.0, MPS);
  }

  protected SelectOutputOut<T> instantiate_outBlock3_xjal() {
    return new SelectOutputOut<T>(getEngine(), this, null) {
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType type) {
        return false;
      }


      public void onExit(T agent) {
        PedSelectOutput.this.onOutBlock3Exit(this, agent);
      }
    };
  }

  private void configureOutBlock3(SelectOutputOut<T> block, TableInput input) {
    block.selectOutputIn = inBlock;
  }


  @MireMexInternalCodegenAPI
  private void setOutBlock3Speed(SelectOutputOut<T> _owner, TableInput __agent) {
    _owner.setSpeed(10.0, MPS);
  }

  protected SelectOutputOut<T> instantiate_outBlock4_xjal() {
    return new SelectOutputOut<T>(getEngine(), this, null) {
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType type) {
        return false;
      }


      public void onExit(T agent) {
        PedSelectOutput.this.onOutBlock4Exit(this, agent);
      }
    };
  }

  private void configureOutBlock4(SelectOutputOut<T> block, TableInput input) {
    block.selectOutputIn = inBlock;
  }


  @MireMexInternalCodegenAPI
  private void setOutBlock4Speed(SelectOutputOut<T> _owner, TableInput __agent) {
    _owner.setSpeed(10.0, MPS);
  }

  protected SelectOutputOut<T> instantiate_outBlock5_xjal() {
    return new SelectOutputOut<T>(getEngine(), this, null) {
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType type) {
        return false;
      }


      public void onExit(T agent) {
        PedSelectOutput.this.onOutBlock5Exit(this, agent);
      }
    };
  }

  private void configureOutBlock5(SelectOutputOut<T> block, TableInput input) {
    block.selectOutputIn = inBlock;
  }


  @MireMexInternalCodegenAPI
  private void setOutBlock5Speed(SelectOutputOut<T> _owner, TableInput __agent) {
    _owner.setSpeed(10.0, MPS);
  }

  protected PlainTransfer<T> instantiate_enter_xjal() {
    // Acceptance goes to onAtEnter2, which prepares a group choice; cancellation goes to
    // onCancelEnter2, which drops it.
    return new PlainTransfer<T>(getEngine(), this, null) {

      public void onAtEnter(T agent) {
        PedSelectOutput.this.onAtEnter2(this, agent);
      }

      public void onCancelEnter(T agent) {
        PedSelectOutput.this.onCancelEnter2(this, agent);
      }
    };
  }

  // Empty: enter needs no settings, and both arguments are ignored.
  private void configureEnter(PlainTransfer<T> block, TableInput input) {
  }


  @MireMexInternalCodegenAPI
  private void setupEnterSpeed(PlainTransfer<T> _owner, TableInput __agent) {
  }

  // The SelectOutputIn argument is ignored; the outcome depends only on the agent, its group and
  // the current type.
  private SelectOutputOut chooseOutput(SelectOutputIn<T> block, T agent) {
    return chooseOutputBlock(agent);
  }

  // Order matters here. The overridable onEnter hook runs first, then the manager is updated for
  // this agent, and only then is its pending choice removed. For agents without a group, the last
  // two steps do nothing.
  private void onInBlockEnter(SelectOutputIn<T> block, T agent) {
    onEnter(agent);
    onChoiceReleased(agent);
    onExitChoice(agent);
  }

  private void onOutBlock1Exit(SelectOutputOut<T> block, T agent) {
    onExit1(agent);
  }

  private void onOutBlock2Exit(SelectOutputOut<T> block, T agent) {
    onExit2(agent);
  }

  private void onOutBlock3Exit(SelectOutputOut<T> block, T agent) {
    onExit3(agent);
  }

  private void onOutBlock4Exit(SelectOutputOut<T> block, T agent) {
    onExit4(agent);
  }

  private void onOutBlock5Exit(SelectOutputOut<T> block, T agent) {
    onExit5(agent);
  }

  private void onAtEnter2(PlainTransfer<T> _source, T agent) {
    onEnterChoice(agent);
  }

  // A cancelled entry removes any group choice that onEnterChoice stored, so the manager keeps no
  // entry for an agent that never reached inBlock.
  private void onCancelEnter2(PlainTransfer<T> _source, T agent) {
    onExitChoice(agent);
  }

  // type must be non-null, because switching on a null enum throws NullPointerException before any
  // case runs.
  private SelectOutputOut selectOutput(T agent) {
    SelectOutputOut out = null;
    switch (type) {
      case TYPE_CONDITIONS:
        // The first true condition wins, and outBlock5 takes the agent if none holds. With the
        // defaults, and assuming randomTrue(p) is true with chance p, every exit gets 0.2: exit 1
        // gets 0.2, exit 2 0.8×0.25, exit 3 0.6×1/3, exit 4 0.4×0.5, and exit 5 the remaining 0.2.
        if (condition1(agent))
          out = outBlock1;
        else if (condition2(agent))
          out = outBlock2;
        else if (condition3(agent))
          out = outBlock3;
        else if (condition4(agent))
          out = outBlock4;
        else
          out = outBlock5;
        break;
      case TYPE_PROBABILITIES:
        double p1 = probability1(agent);
        double p2 = probability2(agent);
        double p3 = probability3(agent);
        double p4 = probability4(agent);
        double p5 = probability5(agent);

        // The draw is compared against running sums of the weights, and the first sum that exceeds
        // it picks the exit. For weights 1, 3, 0, 0, 0 the total is 4; a draw of 2.5 is not below
        // 1 but is below 4, so outBlock2 is chosen. A zero weight gives its exit an empty
        // interval, so that exit is never picked.
        double scaledU = uniform(p1 + p2 + p3 + p4 + p5);
        if (scaledU < p1)
          out = outBlock1;
        else if (scaledU < p1 + p2)
          out = outBlock2;
        else if (scaledU < p1 + p2 + p3)
          out = outBlock3;
        else if (scaledU < p1 + p2 + p3 + p4)
          out = outBlock4;
        else
          out = outBlock5;
        break;
      case TYPE_EXIT_NUMBER:
        int outputNumber = exitNumber(agent);
        // Values outside 1 to 5 are reported through error with the parameter name exitNumber and
        // the bounds 1 and 5.
        if (outputNumber < 1 || outputNumber > 5) {
          error(Messages.ValidationMessage.PARAMETER_SHOULD_BE_IN_RANGE.formatMessage("exitNumber", "1", "5"));
        }
        // Subtracting 1 maps exit numbers 1 to 5 onto indices 0 to 4. outBlocks is filled in
        // doCreate, so this case relies on doCreate having run.
        out = outBlocks.get(outputNumber - 1);
        break;
    }
    return out;
  }

  // One manager per block. It holds per-agent choices between enter and inBlock, is registered as
  // a group-manager listener in loadSettings and is removed in dispose.
  private final PedGroupChoiceManager<T, SelectOutputOut> groupChoiceManager = new PedGroupChoiceManager<>();

  // Exit blocks in exit order, filled once in doCreate so that index i holds outBlock(i+1) for the
  // exit-number case.
  private ArrayList<SelectOutputOut> outBlocks = new ArrayList<>();

  /** @exclude */
  @Override
  void loadSettings() {
    super.loadSettings();
    // Registration runs after super.loadSettings and is paired with the removal in dispose, so the
    // listener lives only while the settings are loaded.
    getSettings().getGroupManager().addListener(groupChoiceManager);
  }

  @Override
  protected void dispose() {
    // Unregisters before super.dispose runs, mirroring the registration in loadSettings.
    getSettings().getGroupManager().removeListener(groupChoiceManager);
    super.dispose();
  }

  public long countPeds() {
    // Sums count() over the five exit blocks' out ports; counts of 3, 0, 2, 1 and 4 give 10.
    return outBlock1.out.count() + outBlock2.out.count() + outBlock3.out.count() + outBlock4.out.count() + outBlock5.out.count();
  }

  @MireMexInternalAPI
  public InPort getInPort(Port<?, ?> port) {
    // Any port that one of the exit blocks resolves maps to inBlock's input port, otherwise the
    // result is null. The checks stop at the first exit block that returns non-null.
    return outBlock1.getInPort(port) != null || outBlock2.getInPort(port) != null || outBlock3.getInPort(port) != null
            || outBlock4.getInPort(port) != null || outBlock5.getInPort(port) != null ? inBlock.input.in : null;
  }

  // Called from enter's onAtEnter. For agents with a non-null getGroup, this hands selectOutput
  // to groupChoiceManager so a choice is prepared before the agent reaches inBlock.
  private void onEnterChoice(T agent) {
    if (PedAgentAccess.getGroup(agent) != null) {
      groupChoiceManager.add(agent, this::selectOutput);
    }
  }

  private void onExitChoice(T agent) {
    // Only agents with a group are ever added in onEnterChoice, so only they need removing; others
    // skip the manager entirely.
    if (PedAgentAccess.getGroup(agent) != null) {
      groupChoiceManager.remove(agent);
    }
  }

  // When PedAgentAccess.getGroup returns non-null for the agent, the branch comes from
  // groupChoiceManager rather than from a fresh selectOutput call. That branch was prepared when
  // enter accepted the agent. Agents without it get a new selectOutput result on every call.
  private SelectOutputOut chooseOutputBlock(T agent) {
    if (PedAgentAccess.getGroup(agent) != null) {
      return groupChoiceManager.get(agent);
    }
    return selectOutput(agent);
  }

  // Does nothing for agents whose getGroup is null; only agents with it go through
  // groupChoiceManager.
  private void onChoiceReleased(T agent) {
    if (PedAgentAccess.getGroup(agent) != null) {
      groupChoiceManager.update(agent);
    }
  }

  private double getCurrentTime() {
    return time();
  }

  @MireMexInternalCodegenAPI
  @Override
  public boolean isPublicPresentationDefined() {
    return super.isPublicPresentationDefined();
  }

  @MireMexInternalCodegenAPI
  @Override
  public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
    return super.isEmbeddedAgentPresentationVisible(agent);
  }

  @MireMexInternalCodegenAPI
  protected static final double[] _iconLine1_pointsDX_xjal() {
    // Offsets from iconLine1's position: a vertical run of 70 followed by a horizontal run of 8.
    // All z offsets are zero.
    return new double[]{0.0, 0.0, 8.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] _iconLine1_pointsDY_xjal() {
    return new double[]{0.0, 70.0, 70.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] _iconLine1_pointsDZ_xjal() {
    return new double[]{0.0, 0.0, 0.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] _iconBackground_pointsDX_xjal() {
    // Four corners of a diamond 26 wide and 26 tall: left tip, top, right tip and bottom, relative
    // to the shape's position.
    return new double[]{0.0, 13.0, 26.0, 13.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] _iconBackground_pointsDY_xjal() {
    return new double[]{0.0, -13.0, 0.0, 13.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] _iconBackground_pointsDZ_xjal() {
    return new double[]{0.0, 0.0, 0.0, 0.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] _polyline_pointsDX_xjal() {
    // Points for one of the white strokes grouped with oval inside iconMnemonic; the other
    // polyline arrays below follow the same layout, and all z offsets are zero, so the figure is
    // flat.
    return new double[]{0.0, 1.25, 3.625, 3.125, 5.5, 7.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] _polyline_pointsDY_xjal() {
    return new double[]{0.0, -2.75, -3.875, 0.0, 1.75, 5.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] _polyline_pointsDZ_xjal() {
    return new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] _polyline1_pointsDX_xjal() {
    return new double[]{0.0, -0.5, -2.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] _polyline1_pointsDY_xjal() {
    return new double[]{0.0, 2.75, 5.125};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] _polyline1_pointsDZ_xjal() {
    return new double[]{0.0, 0.0, 0.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] _polyline2_pointsDX_xjal() {
    return new double[]{0.0, 2.5, 5.375};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] _polyline2_pointsDY_xjal() {
    return new double[]{0.0, 1.125, 1.375};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] _polyline2_pointsDZ_xjal() {
    return new double[]{0.0, 0.0, 0.0};
  }


  // Shape ids: each presentation element has its own int. onShapeClick switches on the ids that
  // the click handlers pass in.
  @MireMexInternalCodegenAPI
  protected static final int _ParametersLabel1 = 2;

  @MireMexInternalCodegenAPI
  protected static final Font _ParametersLabel1_Font = new Font("SansSerif", Font.BOLD, 16);

  @MireMexInternalCodegenAPI
  protected static final int _FunctionsLabel1 = 3;

  // The same Font instance as the parameters label, not a separate copy; the variables label below
  // shares it too.
  @MireMexInternalCodegenAPI
  protected static final Font _FunctionsLabel1_Font = _ParametersLabel1_Font;

  @MireMexInternalCodegenAPI
  protected static final int _VariablesLabel1 = 4;

  @MireMexInternalCodegenAPI
  protected static final Font _VariablesLabel1_Font = _ParametersLabel1_Font;

  @MireMexInternalCodegenAPI
  protected static final int _roundRectangle1 = 5;

  @MireMexInternalCodegenAPI
  protected static final int _roundRectangle = 6;

  protected static final Color _roundRectangle_Fill_Color = new Color(1838861618, true);

  @MireMexInternalCodegenAPI
  protected static final int _text5 = 7;

  @MireMexInternalCodegenAPI
  protected static final Font _text5_Font = new Font("SansSerif", Font.BOLD, 14);

  @MireMexInternalCodegenAPI
  protected static final int _iconFakeShape = 9;

  @MireMexInternalCodegenAPI
  protected static final int _iconInfoIn = 10;

  @MireMexInternalCodegenAPI
  protected static final Font _iconInfoIn_Font = new Font("SansSerif", Font.PLAIN, 10);

  @MireMexInternalCodegenAPI
  protected static final int _iconInfoOut1 = 11;

  // The same Font instance as iconInfoIn, shared by all five exit counters.
  @MireMexInternalCodegenAPI
  protected static final Font _iconInfoOut1_Font = _iconInfoIn_Font;

  @MireMexInternalCodegenAPI
  protected static final int _iconInfoOut2 = 12;

  @MireMexInternalCodegenAPI
  protected static final Font _iconInfoOut2_Font = _iconInfoIn_Font;

  @MireMexInternalCodegenAPI
  protected static final int _iconInfoOut3 = 13;

  @MireMexInternalCodegenAPI
  protected static final Font _iconInfoOut3_Font = _iconInfoIn_Font;

  @MireMexInternalCodegenAPI
  protected static final int _iconInfoOut4 = 14;

  @MireMexInternalCodegenAPI
  protected static final Font _iconInfoOut4_Font = _iconInfoIn_Font;

  @MireMexInternalCodegenAPI
  protected static final int _iconInfoOut5 = 15;

  @MireMexInternalCodegenAPI
  protected static final Font _iconInfoOut5_Font = _iconInfoIn_Font;

  @MireMexInternalCodegenAPI
  protected static final int _iconBackground = 21;

  protected static final Color _iconBackground_Fill_Color = new Color(-13714642, true);

  protected ShapeText ParametersLabel1;

  protected ShapeText FunctionsLabel1;

  protected ShapeText VariablesLabel1;

  protected ShapeRoundedRectangle roundRectangle1;

  protected ShapeRoundedRectangle roundRectangle;

  protected ShapeText text5;

  @MireMexInternalCodegenAPI
  protected static final int _group2 = 8;

  protected ShapeGroup group2;

  protected ShapeLine iconFakeShape;

  protected ShapeText iconInfoIn;

  protected ShapeText iconInfoOut1;

  protected ShapeText iconInfoOut2;

  protected ShapeText iconInfoOut3;

  protected ShapeText iconInfoOut4;

  protected ShapeText iconInfoOut5;

  @MireMexInternalCodegenAPI
  protected static final int _iconInfo = 16;

  @MireMexInternalCodegenAPI
  protected static final int _iconLine1 = 17;

  @MireMexInternalCodegenAPI
  protected static final int _iconLine2 = 18;

  @MireMexInternalCodegenAPI
  protected static final int _iconLine3 = 19;

  @MireMexInternalCodegenAPI
  protected static final int _iconLine4 = 20;

  @MireMexInternalCodegenAPI
  protected static final int _oval = 22;

  @MireMexInternalCodegenAPI
  protected static final int _polyline = 23;

  @MireMexInternalCodegenAPI
  protected static final int _polyline1 = 24;

  @MireMexInternalCodegenAPI
  protected static final int _polyline2 = 25;

  @MireMexInternalCodegenAPI
  protected static final int _iconMnemonic = 26;

  // One past the highest shape id used here, which is 26.
  @MireMexInternalCodegenAPI
  protected static final int _SHAPE_NEXT_ID_xjal = 27;

  protected ShapeGroup iconInfo;

  protected ShapePolyLine iconLine1;

  protected ShapeLine iconLine2;

  protected ShapeLine iconLine3;

  protected ShapeLine iconLine4;

  protected ShapePolyLine iconBackground;

  protected ShapeOval oval;

  protected ShapePolyLine polyline;

  protected ShapePolyLine polyline1;

  protected ShapePolyLine polyline2;

  protected ShapeGroup iconMnemonic;

  @MireMexInternalCodegenAPI
  private void updateInCountText(ShapeText textElement) {
    // The in counter is reset to the group origin on every update and shows the mapped in port's
    // count.
    textElement.setX(0.0);
    textElement.setY(0.0);
    textElement.setText(in.count());
  }

  @MireMexInternalCodegenAPI
  private void updateOut1CountText(ShapeText textElement) {
    // Exit counters sit at x 20, stepping 20 units down per exit: y 0, 20, 40, 60 and 80 for out1
    // to out5.
    textElement.setX(20.0);
    textElement.setY(0.0);
    textElement.setText(out1.count());
  }

  @MireMexInternalCodegenAPI
  private void updateOut2CountText(ShapeText textElement) {
    textElement.setX(20.0);
    textElement.setY(20.0);
    textElement.setText(out2.count());
  }

  @MireMexInternalCodegenAPI
  private void updateOut3CountText(ShapeText textElement) {
    textElement.setX(20.0);
    textElement.setY(40.0);
    textElement.setText(out3.count());
  }

  @MireMexInternalCodegenAPI
  private void updateOut4CountText(ShapeText textElement) {
    textElement.setX(20.0);
    textElement.setY(60.0);
    textElement.setText(out4.count());
  }

  @MireMexInternalCodegenAPI
  private void updateOut5CountText(ShapeText textElement) {
    textElement.setX(20.0);
    textElement.setY(80.0);
    textElement.setText(out5.count());
  }

  @MireMexInternalCodegenAPI
  private void updateCountersVisibility(ShapeGroup shapeElement) {
    // Reads the shared visibility flag on every update, so a toggle from onShapeClick shows on the
    // next redraw.
    shapeElement.setVisible(isCountersVisible());
  }

  @MireMexInternalCodegenAPI
  private void updateInLineColor(ShapePolyLine shapeElement) {
    // The colour depends on whether the mapped in port's count is positive; iconLine2 to iconLine4
    // use the same test.
    shapeElement.setLineColor(PedColors.pickForestGreenOrSilver(in.count() > 0));
  }

  @MireMexInternalCodegenAPI
  private void updateIconLine2Color(ShapeLine shapeElement) {
    shapeElement.setColor(PedColors.pickForestGreenOrSilver(in.count() > 0));
  }

  @MireMexInternalCodegenAPI
  private void updateIconLine3Color(ShapeLine shapeElement) {
    shapeElement.setColor(PedColors.pickForestGreenOrSilver(in.count() > 0));
  }

  @MireMexInternalCodegenAPI
  private void updateIconLine4Color(ShapeLine shapeElement) {
    shapeElement.setColor(PedColors.pickForestGreenOrSilver(in.count() > 0));
  }

  @MireMexInternalCodegenAPI
  private void updateIconBackgroundFill(ShapePolyLine shapeElement) {
    // The fill reads inBlock's own in port count, whereas the line colours read the mapped in
    // port.
    shapeElement.setFillColor(PedColors.pickGreenOrSilver(inBlock.in.count() > 0));
  }

  protected Level level1;

  @MireMexInternalCodegenAPI
  private void onLevelsCreated() {
    // group2 must already exist, so doCreate calls onCreated before this method.
    level1.addAll(new LevelElement[]{ParametersLabel1,
                  FunctionsLabel1,
                  VariablesLabel1,
                  group2});
  }

  private Level[] levels4;

  @Override
  public Level[] getLevels() {
    // Null until initializeLevels runs; afterwards the superclass levels come first and level1
    // last.
    return levels4;
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(final int id, int instanceId, double x, double y) {
    switch (id) {
      case _iconBackground: {
        ShapePolyLine root = iconBackground;

        // Clicking the background flips counter visibility, and iconFakeShape turns yellow when
        // the counters show and red when they are hidden.
        setCountersVisible(!isCountersVisible());
        iconFakeShape.setColor(isCountersVisible() ? ColorConstants.yellow : ColorConstants.red);
        return false;
      }
      case _iconInfo: {
        ShapeGroup root = iconInfo;

        // Clicking the counters always hides them and marks iconFakeShape red, whatever their
        // previous state.
        setCountersVisible(false);
        iconFakeShape.setColor(ColorConstants.red);
        return false;
      }
    }
    return super.onShapeClick(id, instanceId, x, y);
  }

  @MireMexInternalCodegenAPI
  private void prepareLabels() {
    // The editor labels sit at y 60 with x 70, 370 and 670. The flowchart frame shapes below are
    // created hidden and later grouped into group2, which is also hidden.
    ParametersLabel1 = new ShapeText(SHAPE_DRAW_2D, false, 70.0, 60.0, 0.0, 0.0, ColorConstants.gray, "Parameters", _ParametersLabel1_Font, ALIGNMENT_LEFT);
    FunctionsLabel1 = new ShapeText(SHAPE_DRAW_2D, false, 670.0, 60.0, 0.0, 0.0, ColorConstants.gray, "Functions", _FunctionsLabel1_Font, ALIGNMENT_LEFT);
    VariablesLabel1 = new ShapeText(SHAPE_DRAW_2D, false, 370.0, 60.0, 0.0, 0.0, ColorConstants.gray, "Variables", _VariablesLabel1_Font, ALIGNMENT_LEFT);
    roundRectangle1 = new ShapeRoundedRectangle(true, -350.0, -190.0, 0.0, null, ColorConstants.oliveDrab, 400.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID);
    roundRectangle1.setVisible(false);
    roundRectangle = new ShapeRoundedRectangle(true, -350.0, -190.0, 0.0, ColorConstants.black, _roundRectangle_Fill_Color, 400.0, 480.0, 10.0, 1.0, LINE_STYLE_SOLID);
    roundRectangle.setVisible(false);
    text5 = new ShapeText(SHAPE_DRAW_2D, true, -340.0, -184.0, 0.0, 0.0, ColorConstants.white, "Flowchart", _text5_Font, ALIGNMENT_LEFT);
    text5.setVisible(false);
    iconFakeShape = new ShapeLine(SHAPE_DRAW_2D, true, 213.0, -450.0, 0.0, ColorConstants.red, 14.0, 0.0, 0.0, 2.0, 0.0, LINE_STYLE_SOLID);
    // Each counter overrides updateDynamicProperties to refresh its position and text before the
    // base update runs.
    iconInfoIn = new ShapeText(SHAPE_DRAW_2D, true, 10.0, -6.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoIn_Font, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        updateInCountText(this);
        super.updateDynamicProperties();
      }
    };
    iconInfoOut1 = new ShapeText(SHAPE_DRAW_2D, true, 8.0, -3.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoOut1_Font, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        updateOut1CountText(this);
        super.updateDynamicProperties();
      }
    };
    iconInfoOut2 = new ShapeText(SHAPE_DRAW_2D, true, 7.0, -3.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoOut2_Font, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        updateOut2CountText(this);
        super.updateDynamicProperties();
      }
    };
    iconInfoOut3 = new ShapeText(SHAPE_DRAW_2D, true, 7.0, -3.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoOut3_Font, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        updateOut3CountText(this);
        super.updateDynamicProperties();
      }
    };
    iconInfoOut4 = new ShapeText(SHAPE_DRAW_2D, true, 7.0, -3.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoOut4_Font, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        updateOut4CountText(this);
        super.updateDynamicProperties();
      }
    };
    iconInfoOut5 = new ShapeText(SHAPE_DRAW_2D, true, 7.0, -3.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoOut5_Font, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        updateOut5CountText(this);
        super.updateDynamicProperties();
      }
    };
    // The point count 3 matches the three entries in each _iconLine1 array; the other polylines
    // keep count and array length equal in the same way.
    iconLine1 = new ShapePolyLine(SHAPE_DRAW_2D, true, 220.0, -440.0, 0.0, ColorConstants.forestGreen, null, 3, _iconLine1_pointsDX_xjal(), _iconLine1_pointsDY_xjal(), _iconLine1_pointsDZ_xjal(), false, 10.0, 2.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateInLineColor(this);
        super.updateDynamicProperties();
      }
    };
    iconLine2 = new ShapeLine(SHAPE_DRAW_2D, true, 221.0, -430.0, 0.0, ColorConstants.forestGreen, 7.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateIconLine2Color(this);
        super.updateDynamicProperties();
      }
    };
    iconLine3 = new ShapeLine(SHAPE_DRAW_2D, true, 221.0, -410.0, 0.0, ColorConstants.forestGreen, 7.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateIconLine3Color(this);
        super.updateDynamicProperties();
      }
    };
    iconLine4 = new ShapeLine(SHAPE_DRAW_2D, true, 221.0, -390.0, 0.0, ColorConstants.forestGreen, 7.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateIconLine4Color(this);
        super.updateDynamicProperties();
      }
    };
    iconBackground = new ShapePolyLine(SHAPE_DRAW_2D, true, 207.0, -450.0, 0.0, null, _iconBackground_Fill_Color, 4, _iconBackground_pointsDX_xjal(), _iconBackground_pointsDY_xjal(), _iconBackground_pointsDZ_xjal(), false, 10.0, 1.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateIconBackgroundFill(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        // Forwards the click to onShapeClick with the _iconBackground id and instance 0, so
        // toggling is handled there.
        return PedSelectOutput.this.onShapeClick(_iconBackground, 0, x, y);
      }
    };
    oval = new ShapeOval(SHAPE_DRAW_2D, true, -1.125, -8.5, 0.0, 0.0, null, ColorConstants.white, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID);
    polyline = new ShapePolyLine(SHAPE_DRAW_2D, true, -5.375, -1.125, 0.0, ColorConstants.white, null, 6, _polyline_pointsDX_xjal(), _polyline_pointsDY_xjal(), _polyline_pointsDZ_xjal(), false, 10.0, 2.0, LINE_STYLE_SOLID);
    polyline1 = new ShapePolyLine(SHAPE_DRAW_2D, true, -2.25, -1.125, 0.0, ColorConstants.white, null, 3, _polyline1_pointsDX_xjal(), _polyline1_pointsDY_xjal(), _polyline1_pointsDZ_xjal(), false, 10.0, 2.0, LINE_STYLE_SOLID);
    polyline2 = new ShapePolyLine(SHAPE_DRAW_2D, true, -2.0, -4.625, 0.0, ColorConstants.white, null, 3, _polyline2_pointsDX_xjal(), _polyline2_pointsDY_xjal(), _polyline2_pointsDZ_xjal(), false, 10.0, 2.0, LINE_STYLE_SOLID);
  }

  @MireMexInternalCodegenAPI
  private void onCreated() {
    // Uses shapes from prepareLabels, so initializeLevels must have run through refreshOwner
    // before doCreate.
    group2 = new ShapeGroup(this, SHAPE_DRAW_2D, false, 400.0, -340.0, 0.0, 0.0, roundRectangle1, roundRectangle, text5);
    group2.setVisible(false);
    iconInfo = new ShapeGroup(this, SHAPE_DRAW_2D, true, 210.0, -450.0, 0.0, 0.0, iconInfoIn, iconInfoOut1, iconInfoOut2, iconInfoOut3, iconInfoOut4, iconInfoOut5) {
      @Override
      public void updateDynamicProperties() {
        updateCountersVisibility(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return PedSelectOutput.this.onShapeClick(_iconInfo, 0, x, y);
      }
    };
    iconMnemonic = new ShapeGroup(this, SHAPE_DRAW_2D, true, 221.0, -448.0, 0.0, 0.0, oval, polyline, polyline1, polyline2);
  }

  // Public ports of the block: doCreate maps in to enter.in and each outN to outBlockN.out.
  public FlowchartMappedPort in = new FlowchartMappedPort(this);

  public FlowchartMappedPort out5 = new FlowchartMappedPort(this);

  public FlowchartMappedPort out1 = new FlowchartMappedPort(this);

  public FlowchartMappedPort out3 = new FlowchartMappedPort(this);

  public FlowchartMappedPort out2 = new FlowchartMappedPort(this);

  public FlowchartMappedPort out4 = new FlowchartMappedPort(this);

  @Override
  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentation;
  }

  @Override
  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return icon;
  }

  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(Port<?, ?> port) {
    if (port == in)
      return "in";
    if (port == out5)
      return "out5";
    if (port == out1)
      return "out1";
    if (port == out3)
      return "out3";
    if (port == out2)
      return "out2";
    if (port == out4)
      return "out4";
    return super.getNameOf(port);
  }

  public PedSelectOutput(Engine engine, Agent owner, AgentList<? extends PedSelectOutput> pl) {
    super(engine, owner, pl);
    // Builds sub-blocks, levels and shapes at once, so this constructor leaves the block ready for
    // doCreate.
    refreshOwner();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    resetState();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    // Recreates every sub-block and shape, replacing any made earlier, so references held to older
    // instances no longer match getNameOf.
    refreshOwner();
  }

  @MireMexInternalCodegenAPI
  private void refreshOwner() {
    // Fresh instances on every call; initializeLevels then builds level1 and all presentation
    // shapes, and resetState runs last.
    inBlock = instantiate_inBlock_xjal();
    outBlock1 = instantiate_outBlock1_xjal();
    outBlock2 = instantiate_outBlock2_xjal();
    outBlock3 = instantiate_outBlock3_xjal();
    outBlock4 = instantiate_outBlock4_xjal();
    outBlock5 = instantiate_outBlock5_xjal();
    enter = instantiate_enter_xjal();
    initializeLevels();
    resetState();
  }

  @MireMexInternalCodegenAPI
  private void resetState() {
  }

  private void initializeLevels() {
    this.level1 = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true);
    // The superclass levels come first and level1 is appended last, in a new array.
    levels4 = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{level1});
    prepareLabels();
  }

  // Builds nothing; sub-blocks and shapes appear only once instantiateBaseStructure_xjal runs.
  public PedSelectOutput() {
  }

  public PedSelectOutput(PedSelectOutput.Type type) {
    // Marks the parameters as set, then stores type directly without firing change hooks.
    markParametersAreSet();
    this.type = type;
  }

  @MireMexInternalCodegenAPI
  private void createHook() {
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    createHook();
    setupVariables();
    Map<Object, Object> usdAgentsLookup = (Map<Object, Object>) ((ExtRootModelAgent) getRootAgent().ext(ExtRootModelAgent.class)).getCustomObject("UsdCollections", () -> new LinkedHashMap<Object, Object>());
    // The shape groups come first, then level membership, then level and presentation
    // initialization, since each step uses what the one before built.
    onCreated();
    onLevelsCreated();
    level1.initialize();
    presentation.initialize_xjal(false, false, level1);
    // Fills outBlocks in exit order, which the exit-number branch relies on when it indexes by
    // number minus 1.
    UtilitiesCollection.addAll(outBlocks, outBlock1, outBlock2, outBlock3, outBlock4, outBlock5);
    createHook();
    // The icon is initialised with the top-level icon shapes, then offset to 200, -450.
    icon.initialize_xjal((ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.pedestrian.PedSelectOutput.icon", "modelElementDescriptors"), true, true, iconFakeShape, iconInfo, iconLine1, iconLine2, iconLine3, iconLine4, iconBackground, iconMnemonic);
    icon.setIconOffsets(200.0, -450.0);
    // Each sub-block is configured and given its speed before createAsEmbedded. The ports are
    // wired only after all seven have been created.
    configureInBlock(inBlock, null);
    setInBlockSpeed(inBlock, null);
    inBlock.createAsEmbedded();
    configureOutBlock1(outBlock1, null);
    setOutBlock1Speed(outBlock1, null);
    outBlock1.createAsEmbedded();
    configureOutBlock2(outBlock2, null);
    setOutBlock2Speed(outBlock2, null);
    outBlock2.createAsEmbedded();
    configureOutBlock3(outBlock3, null);
    setOutBlock3Speed(outBlock3, null);
    outBlock3.createAsEmbedded();
    configureOutBlock4(outBlock4, null);
    setOutBlock4Speed(outBlock4, null);
    outBlock4.createAsEmbedded();
    configureOutBlock5(outBlock5, null);
    setOutBlock5Speed(outBlock5, null);
    outBlock5.createAsEmbedded();
    configureEnter(enter, null);
    setupEnterSpeed(enter, null);
    enter.createAsEmbedded();
    // The outN ports map to the exit blocks and in maps to enter. enter's out then feeds inBlock,
    // completing the path in, enter, inBlock, outBlockN, outN.
    out1.map(outBlock1.out);
    out2.map(outBlock2.out);
    out3.map(outBlock3.out);
    out4.map(outBlock4.out);
    out5.map(outBlock5.out);
    in.map(enter.in);
    enter.out.connect(inBlock.in);
    setupInitialConditions_xjal(PedSelectOutput.class);
    afterCreate();
  }

  @MireMexInternalCodegenAPI
  private void afterCreate() {
  }

  @MireMexInternalCodegenAPI
  @Override
  public void setupExt_xjal(AgentExtension ext) {
    // Applies only when the new extension is both spatial-metrics and space-type and the current
    // spatial-metrics extension is not a space type. The speed of 1/60 m/s equals one metre per
    // minute.
    if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
      ((ExtAgentWithSpatialMetrics) ext).setSpeed(1.0 / 60.0, MPS);
    }
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    // Sub-blocks start after the superclass, in the same order they were created.
    inBlock.startAsEmbedded();
    outBlock1.startAsEmbedded();
    outBlock2.startAsEmbedded();
    outBlock3.startAsEmbedded();
    outBlock4.startAsEmbedded();
    outBlock5.startAsEmbedded();
    enter.startAsEmbedded();
  }

  @MireMexInternalCodegenAPI
  @Override
  public void setupPlainVariables_xjal() {
    super.setupPlainVariables_xjal();
    setupVariables();
  }

  @MireMexInternalCodegenAPI
  private void setupVariables() {
  }

  @Override
  public List<Object> getEmbeddedObjects() {
    List<Object> embeddedObjects = super.getEmbeddedObjects();
    // The superclass may return null, in which case a new list is used. Otherwise the seven
    // sub-blocks are appended to the returned list itself.
    if (embeddedObjects == null) {
      embeddedObjects = new LinkedList<>();
    }
    embeddedObjects.add(inBlock);
    embeddedObjects.add(outBlock1);
    embeddedObjects.add(outBlock2);
    embeddedObjects.add(outBlock3);
    embeddedObjects.add(outBlock4);
    embeddedObjects.add(outBlock5);
    embeddedObjects.add(enter);
    return embeddedObjects;
  }

  @Override
  public AgentList<? extends PedSelectOutput> getPopulation() {
    // Unchecked narrowing of the superclass result to this block's population type.
    return (AgentList<? extends PedSelectOutput>) super.getPopulation();
  }

  @Override
  public List<? extends PedSelectOutput> agentsInRange(double distance) {
    return (List<? extends PedSelectOutput>) super.agentsInRange(distance);
  }

  @MireMexInternalLibraryAPI
  public boolean isPortStateAnimated() {
    return false;
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    // Ports are torn down first, then sub-blocks, and the superclass last.
    in.onDestroy();
    out5.onDestroy();
    out1.onDestroy();
    out3.onDestroy();
    out2.onDestroy();
    out4.onDestroy();
    inBlock.onDestroy();
    outBlock1.onDestroy();
    outBlock2.onDestroy();
    outBlock3.onDestroy();
    outBlock4.onDestroy();
    outBlock5.onDestroy();
    enter.onDestroy();
    super.onDestroy();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doFinish() {
    // The superclass finishes before the sub-blocks, the reverse of the order used in onDestroy.
    super.doFinish();
    inBlock.doFinish();
    outBlock1.doFinish();
    outBlock2.doFinish();
    outBlock3.doFinish();
    outBlock4.doFinish();
    outBlock5.doFinish();
    enter.doFinish();
  }
}
