/*
 * Supplies Chinese text for the material handling library's error and warning messages as a
 * ListResourceBundle whose keys come from getKey() on the message enum constants. When the class
 * initializes, it resolves one shared bundle from the MHLResourceBundle family for the default
 * locale. If that fails, it substitutes an anonymous bundle that echoes each key inside angle
 * brackets. The static helpers read from that shared bundle: lookup returns the raw pattern and
 * formatMessage fills its placeholders. Which locale member answers depends on the locale chosen
 * at initialization, so it is not necessarily this class. getContents serves the row table when an
 * instance of this class is used as a bundle member.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexInternalAPI;

import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Contains Chinese error and warning messages for the MireMex Material Handling Library.
 */
@MireMexInternalAPI
public class MHLResourceBundle_zh extends ListResourceBundle {

  /**
   * Each row is one {key, value} pair that ListResourceBundle turns into a lookup map on first
   * use. Neither element may be null, or loading the bundle throws NullPointerException. If two
   * rows ever yield the same key string, the later row wins. Values are String.format patterns, so
   * the count and types of arguments passed to formatMessage must match the placeholders. For
   * example, the "%d" in the storage-index message needs an integer argument; a string there
   * throws IllegalFormatConversionException. The two general errors (licence and time limit) have no
   * row in this copy, so their lookup falls back to the base bundle.
   */
  private Object[][] contents = {
      {MaterialHandlingMessages.ErrorMessage.IMPOSSIBLE_TO_CALCULATE_DOWNTIME_METRIC_FOR_BLOCK.getKey(), "无法基于模块%s装备%s计算平均修复时间、平均无故障时间指标：只有\"故障/修理\"类型的Downtime模块用于计算平均修复时间、平均无故障时间指标。"},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_SUSPEND_AGENT_HAS_NO_RESOURCE.getKey(), "无法挂起无资源的智能体[%s]。"},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_RESUME_AGENT_HAS_NO_RESOURCE.getKey(), "无法恢复无资源的智能体[%s]。"},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_RECALCULATE_RESOURCE_CHOICE_CONDITION_NO_RESOURCE.getKey(), "无法重新计算资源选择条件因为智能体独立移动。"},
      {MaterialHandlingMessages.ErrorMessage.PRIORITY_RECALCULATION_AVAILBLE_ONLY_FOR_PML_RESOURCE.getKey(), "只有智能体被流程建模库资源移动才可以重新计算优先级。"},
      {MaterialHandlingMessages.ErrorMessage.CELL_IS_NOT_ACCESSIBLE_REMOVE.getKey(), "无法到达单元格[%s]以从存储中移除智能体[%s]。"},
      {MaterialHandlingMessages.ErrorMessage.NO_AVAILABLE_CELLS_IN_RANGE.getKey(), "[%s]中无可用的单元格。"},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_REMOVE_AGENT_BEING_DELIVERED.getKey(), "无法移除正在被发送的智能体'%s'。"},
      {MaterialHandlingMessages.ErrorMessage.FAILED_TO_REMOVE_AGENT_NOT_IN_STORAGE.getKey(), "Exception during retrieval: agent [%s] does not belong to any storage."},
      {MaterialHandlingMessages.ErrorMessage.FAILED_TO_STORE_AGENT_NO_NETWORK.getKey(), "未能存储智能体%s在存储%s中。无网络接近间隔%s在存储%s中。"},
      {MaterialHandlingMessages.ErrorMessage.FAILED_TO_RETRIEVE_AGENT_NO_NETWORK.getKey(), "未能取出智能体%s在存储%s中。无网络接近间隔%s在存储%s中。"},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_STORE_AGENT_WITH_RESERVATION_DUE_TO_SLOTTING_POLICY.getKey(), "智能体[%s]无法存储在预定的范围[%s]因为块[%s]的分槽策略。考虑在这个块使用特定插槽策略。（您应该根据预定选择插槽。）"},
      {MaterialHandlingMessages.ErrorMessage.ARGUMENT_IS_NULL.getKey(), "参数%s为空。"},
      {MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getKey(), "参数%s未指定（null/空）。"},
      {MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getKey(), "参数'%s'必须大于%s！"},
      {MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getKey(), "参数'%s'无法动态改变！"},
      {MaterialHandlingMessages.ErrorMessage.PARAMETER_SHOULD_BE_IN_RANGE.getKey(), "参数'%s'应该在范围[%s, %s]中！"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_IN_THE_CONVEYOR.getKey(), "智能体不在输送带上。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_IN_THE_TRANSPORTER_NETWORK.getKey(), "智能体不在运输车网络中。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_ALREADY_SEIZED_TRANSPORTER.getKey(), "智能体'%s'已经获取运输车。您只能为智能体获取一个运输车。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_DOES_NOT_HAVE_SEIZED_TRANSPORTER.getKey(), "智能体'%s'没有获取的运输车。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_LENGTH_MUST_BE_LESS_CONVEYOR_CELL_SIZE.getKey(), "智能体'%s'无法进入输送带'%s'。智能体长度必须小于输送带的单元格大小。"},
      {MaterialHandlingMessages.ErrorMessage.CONVEYOR_PATH_NOT_FOUND.getKey(), "路径未找到\n-从%s\n-到%s"},
      {MaterialHandlingMessages.ErrorMessage.TARGET_LOCATION_INSIDE_STATION.getKey(), "抱歉，您无法在输送站内指定目标位置。"},
      {MaterialHandlingMessages.ErrorMessage.TRANSPORTER_PATH_NOT_FOUND.getKey(), "路径未找到从%s到%s。"},
      {MaterialHandlingMessages.ErrorMessage.INCORRECT_ROUTE.getKey(), "不正确的路线。"},
      {MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getKey(), "不支持的%s。"},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_FIND_FREE_HOME_LOCATION.getKey(), "无法为运输车找到空闲的归属地位置。"},
      {MaterialHandlingMessages.ErrorMessage.COLLISION_DETECTED.getKey(), "检测到碰撞{node=%s, transporterId=%s}。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_SHOULD_BE_LOCATED_IN_CONVEY_BLOCK.getKey(), "智能体应该位于输送模块中。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_ACCESSIBLE.getKey(), "智能体%s无法被吊车{position=%s}接近。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_AND_CRANE_HAVE_DIFFERENT_SPACES.getKey(), "智能体%s和吊车%s有不同的空间。"},
      {MaterialHandlingMessages.ErrorMessage.DESTINATION_IS_NOT_ACCESSIBLE.getKey(), "智能体%s的目的地无法被吊车{destination=%s}接近。"},
      {MaterialHandlingMessages.ErrorMessage.DESTINATION_AGENT_SPACE_CANNOT_BE_NULL.getKey(), "智能体[%s]的空间，吊车[%s]移动的目标不能为空。检查Source模块中的到达位置和流程图的其他前序模块。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_SHOULD_BE_LOCATED_IN_SPACE.getKey(), "智能体'%s'应该位于空间。"},
      {MaterialHandlingMessages.ErrorMessage.OVERHEAD_CRANE_INVALID_DIMENSIONS.getKey(), "桥式起重机%s有无效的参数组合：safetyGap、numberOfBridges、bridgeWidth、runwayLength。"},
      {MaterialHandlingMessages.ErrorMessage.OVERHEAD_BRIDGE_INVALID_PARKING_POSITION.getKey(), "桥式起重机桥架%s无法到达指定的位置由于吊车参数：safetyGap、numberOfBridges、bridgeWidth、runwayLength。"},
      {MaterialHandlingMessages.ErrorMessage.BRIDGES_CANNOT_REACH_BOTH_LOCATIONS.getKey(), "吊车桥架%s两个位置都无法到达智能体%s等待的位置和目标目的地%s。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_SHOULD_BE_LOCATED_IN_LEVEL.getKey(), "智能体'%s'应该位于层中。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_IN_QUEUE.getKey(), "智能体%s不在队列中。"},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_SET_PRIORITY.getKey(), "您不能在使用智能体选择模板：%s的吊车进入队列改变智能体优先级。"},
      {MaterialHandlingMessages.ErrorMessage.OPERATION_TIME_IS_TOO_SMALL.getKey(), "智能体%s的操作时间太短。它不能小于装载和卸载时间之和因为它包括它们。"},
      {MaterialHandlingMessages.ErrorMessage.INVALID_PARAMETER_VALUE.getKey(), "%s值（%s）无效。"},
      {MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_LESSER_THAN.getKey(), "参数'%s'必须小于%s！"},
      {MaterialHandlingMessages.ErrorMessage.NODE_MUST_BE_CONTAINED_IN_NETWORK.getKey(), "节点'%s'必须包含在网络中。"},
      {MaterialHandlingMessages.ErrorMessage.HOME_NODES_MUST_BE_CONTAINED_IN_ONE_RELATED_NETWORK_GROUP.getKey(), "归属地节点必须包含在一个相关的网络组中。"},
      {MaterialHandlingMessages.ErrorMessage.METHOD_AVAILABLE_ONLY_FOR_ASYNCHRONOUS_STATION.getKey(), "方法%s不可用于站%s因为它的处理模式。只有智能体进入站时处理开始方法才可用。"},
      {MaterialHandlingMessages.WarningMessage.SPEED_ON_CURVE_SHOULD_NOT_EXCEED_MAX_SPEED.getKey(), "弯道速度不应该超过运输车的最大速度。"},
      {MaterialHandlingMessages.WarningMessage.ROUTE_CANT_RECALCULATED_BECAUSE_TRANSPORTER_NOT_MOVING.getKey(), "在这一刻路线无法重新计算因为运输车没有在移动。"},
      {MaterialHandlingMessages.WarningMessage.OVERHEAD_CRANE_SWITCHED_TO_OPERATION_TIME_MODE.getKey(), "您切换吊桥%s到\"操作时间\"模式。从这个时刻起且直至模型运行结束吊车会忽略它的桥架间所有可能的碰撞。"},
      {MaterialHandlingMessages.WarningMessage.OVERHEAD_CRANE_GET_BRIDGES_ON_ROUTE_TRANSPARENT_MODE.getKey(), "getBridgesOnRoute()方法不支持在\"操作时间\"模式的吊车。结果会是空列表。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_ALREADY_SEIZED_CRANE.getKey(), "智能体'%s'已经获取吊车。您只能为智能体获取一个吊车。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_DOES_NOT_HAVE_SEIZED_CRANE.getKey(), "智能体'%s'没有获取的吊车。"},
      {MaterialHandlingMessages.WarningMessage.DESTINATION_OF_ITEM_EQUALS_ITS_LOCATION.getKey(), "项目'%s'的目的地（几乎）等于它的位置。"},
      {MaterialHandlingMessages.WarningMessage.INTERSECTION_AFTER_IGNORE_COLLISION.getKey(), "AnyLogic在禁用运输车避免碰撞的时刻检测到运输车体交叉：%s。"},
      {MaterialHandlingMessages.ErrorMessage.INCORRENT_ANGLE_FOR_TRANSFER_TABLE.getKey(), "输送带和移台%s之间不正确的连接。确保动画上虚线标记的移台内部通道，彼此形成90°角。要改善夹角，尝试断开连接输送带并重新连接它们或在画布上移动移台。"},
      {MaterialHandlingMessages.ErrorMessage.MARKUP_PARAMETER_SHOULD_BE.getKey(), "%s有无效的%s值。应该是%s。"},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_OBTAIN_CONVEYING_SPEED.getKey(), "[%s]：无法获得输送速度：智能体没有位于输送网络中。"},
      {MaterialHandlingMessages.WarningMessage.CONVEYOR_STATION_CAPACITY_HAS_BEEN_INCREASED.getKey(), "站'%s'的容量已经增加到%s。当前处理的项目集是%s，小于新容量中指定的。"},
      {MaterialHandlingMessages.WarningMessage.CONVEYOR_STATION_CAPACITY_HAS_BEEN_DECREASED.getKey(), "站'%s'的容量已经减少到%s。当前处理的项目集是%s，大于新容量中指定的。"},
      {MaterialHandlingMessages.WarningMessage.CONVEYOR_STATION_CAPACITY_HAS_BEEN_SET_TO_0.getKey(), "'%s'：站的容量已经设为0。站将不接受任何新智能体。改变站的容量以恢复正常操作。"},
      {MaterialHandlingMessages.ErrorMessage.DIRECTION_OF_CONVEYORS_TRANSPORTING_AGENT_ARE_NOT_SYNCHRONIZED.getKey(), "换向输送带'%s'时发生错误：运输智能体'%s'的输送带方向不同步。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_TRANSFERING_TO_REVERSIBLE_CONVEYOR_IS_DETECTED.getKey(), "换向输送带'%s'时发生错误：检测到智能体'%s'传输到可逆输送带。"},
      {MaterialHandlingMessages.ErrorMessage.DEADLOCK_DETECTED_FOR_CONVEYOR_STATION.getKey(), "检测到输送站'%s'死锁。"},
      {MaterialHandlingMessages.WarningMessage.DEADLOCK_DETECTED_BETWEEN_AGENTS_ON_REVERSIBLE_CONVEYOR.getKey(), "检测到智能体'%s'和'%s'之间死锁，当离开可逆输送带'%s'时"},
      {MaterialHandlingMessages.ErrorMessage.CANT_TRANSFER_AGENT_BECAUSE_IT_IS_TOO_LARGE.getKey(), "无法传输项目'%s'，因为它太大了。"},
      {MaterialHandlingMessages.ErrorMessage.INCORRECT_TURN_STATION_ROTATION.getKey(), "不正确的旋转角%s弧度。项目可以旋转任何能被90°整除的角"},
      {MaterialHandlingMessages.ErrorMessage.SEQUENCE_OF_CONVEYOR_NOT_SUPPORTED_REVERSIVE_CONVEYORS.getKey(), "如果使用可逆输送带，Convey模块不支持“输送带顺序”路线模式。"},
      {MaterialHandlingMessages.ErrorMessage.ERROR_REMOVE_IN_ON_SEIZE_CRANE.getKey(), "您在获取吊车时行动中无法调用remove()。"},
      {MaterialHandlingMessages.WarningMessage.FAIL_CANNOT_START_NOW.getKey(), "The MHL equipment [%s] is currently in a non-preemptable downtime. It will enter the FAILED state when the downtime ends unless repair() is called earlier. Consider changing the preemption policy of the corresponding Downtime block."},
      {MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_DELIVERING.getKey(), "运输车[%s]正在运输智能体[%s]并且无法被中断。"},
      {MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_GOING_TO_AGENT.getKey(), "运输车[%s]正在向智能体[%s]移动并且无法被中断。考虑使用相应的MoveByTransporter模块的remove(agent)方法取消当前任务。"},
      {MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_BUSY.getKey(), "运输车[%s]的move()命令被忽略：当前的运输车行动无法被move()命令中断。"},
      {MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_AT_DESTINATION.getKey(), "运输车[%s]的move()命令被忽略：运输车已经在目的地。"},
      {MaterialHandlingMessages.WarningMessage.MANUAL_MOVE_INTERRUPTED_BY_ANOTHER_MOVE.getKey(), "运输车[%s]源自move()方法的当前移动被新的move()方法调用中断。"},
      {MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_INTERRUPTED.getKey(), "运输车[%s]的move()命令中断：运输车接收来自智能体[%s]的任务。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_AGENT_HAS_NO_SPACE.getKey(), "智能体[%s]是机器人[%s]移动的目标，应该有指定的位置。检查Source模块和其他前面的流程图模块的到达位置属性。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_AGENT_IN_DIFFERENT_SPACES.getKey(), "智能体[%s]无法被机器人[%s]到达，因为它位于不同的空间。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_CANNOT_REMOVE_FROM_BLOCK.getKey(), "智能体[%s]无法从模块[%s]移除，因为它没有包含在模块中。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_INITIAL_POSITION_IN_BLOCKED_ZONE.getKey(), "机器人[%s]的末端执行器无法到达它的初始位置[%s]，因为它位于封锁区。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_INITIAL_POSITION_UNREACHABLE.getKey(), "由于机器人链接的配置，机器人[%s]的末端执行器无法到达它的初始位置[%s]。考虑改变链接长度。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_INITIAL_POSITION_OUTSIDE_MAX_REACH.getKey(), "机器人[%s]的末端执行器无法到达它的初始位置[%s]，因为它位于最大臂展之外。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_AGENT_IN_BLOCKED_ZONE.getKey(), "智能体[%s]无法被机器人[%s]到达，因为它位于封锁区。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_AGENT_UNREACHABLE.getKey(), "由于机器人链接的配置，智能体[%s]无法被机器人[%s]到达。考虑改变链接长度。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_AGENT_OUTSIDE_MAX_REACH.getKey(), "智能体[%s]无法被机器人[%s]到达，因为它位于最大臂展之外。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_POINT_IN_BLOCKED_ZONE.getKey(), "目标[%s]无法被机器人[%s]到达，因为它位于封锁区。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_POINT_OUTSIDE_MAX_REACH.getKey(), "目标[%s]无法被机器人[%s]到达，因为它位于最大臂展之外。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_POINT_UNREACHABLE.getKey(), "由于它的链接配置，目标[%s]无法被机器人[%s]到达。考虑改变链接长度。"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_CHANGE_END_EFFECTOR.getKey(), "不可能改变末端执行器，因为机器人[%s]正在操作。"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_REACH_SAFE_HEIGHT.getKey(), "机器人[%s]无法在要求的安全高度操作。相反，它沿能达到的最高轨迹导航。"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_SAME_SOURCE_AND_DESTINATION.getKey(), "机器人[%s]的移动命令会被忽略，因为它的目的地与它的末端执行器的当前位置相同。"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_ARM_REACH_TOO_BIG.getKey(), "机器人[%s]的最大臂展超过链接长度之和。因此，这个范围内的智能体可以在装载处理时立刻移动到机器人的末端执行器。"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_REMOVE_PROCESSING_AGENT.getKey(), "机器人[%s]处理移除的智能体 [%s]后会返回由相应的ProcessByRobot模块[%s]的操作后机器人属性定义的位置。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_ALREADY_HAVE_SEIZED_ROBOT.getKey(), "智能体[%s]在[%s]模块中无法获取机器人，因为它已经获取机器人[%s]。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_DOES_NOT_HAVE_SEIZED_ROBOT.getKey(), "智能体[%s]没有获取机器人。考虑在[%s]模块中选择获取机器人选项。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_NOT_FOUND_ERROR.getKey(), "智能体[%s]在存储系统[%s]中未找到。"},
      {MaterialHandlingMessages.ErrorMessage.AISLE_AGENT_NOT_FOUND_ERROR.getKey(), "获得通道中位置时发生异常：智能体[%s]在存储系统[%s]中未找到。  "},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_RESUME_AGENT_WITH_ALREADY_SEIZED_RESOURCE.getKey(), "无法恢复已经使用获取资源的智能体[%s]。"},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_SUSPEND_AGENT_WITH_ALREADY_SEIZED_RESOURCE.getKey(), " 无法挂起已经使用获取资源的智能体[%s]。  "},
      {MaterialHandlingMessages.ErrorMessage.FIFO_LIFO_ERROR.getKey(), "存储系统包含不兼容单元格的先入先出或后入先出存储。使用用于插槽的存储系统API代替。"},
      {MaterialHandlingMessages.ErrorMessage.NO_FREE_CELLS_ERROR.getKey(), "无法获得空闲单元格：单元格要不被占用，要不因为它们前方的单元格被占用而无法访问。"},
      {MaterialHandlingMessages.ErrorMessage.NO_FREE_SLOTS_ERROR.getKey(), "无法获得可用的插槽：插槽的单元格要不被占用，要不因为它们前方的单元格被占用而无法访问。"},
      {MaterialHandlingMessages.ErrorMessage.RESERVATION_NOT_FOUND_ERROR.getKey(), "[%s]的保留在[%s]中未找到。"},
      {MaterialHandlingMessages.ErrorMessage.RETRIEVAL_ERROR.getKey(), "提取时发生异常：[%s]在[%s]中未找到。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_CANNOT_ATTACH_HAVE_ATTACHED.getKey(), "无法附加智能体[%s]到机器人[%s]，因为机器人有另一个附加智能体[%s]。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_CANNOT_ATTACH_UNREACHABLE.getKey(), "机器人[%s]无法附加智能体[%s]，因为它的末端执行器超出智能体尺寸范围。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_CANNOT_DETACH_HAVE_SEIZED.getKey(), "无法分离智能体：机器人[%s]没有附加的智能体。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_CANNOT_MOVE_ALONG_PATH_IN_THIS_SPACE.getKey(), "机器人[%s]无法沿路径[%s]移动，因为路径位于与机器人不同空间的智能体中。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_CANNOT_TRANSPORT_AGENT_ALONG_PATH_INSIDE_THIS_AGENT.getKey(), "机器人[%s]无法沿路径[%s]运输智能体，因为这条路径在这个智能体内部。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_HAVE_ATTACHED_AGENT_CANNOT_SEIZE.getKey(), "无法获取机器人[%s]给智能体[%s]，因为机器人附加了另一个智能体[%s]"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_NON_POSITIVE_LINK_LENGTH.getKey(), "机器人[%s]链接的长度值必须为正。"},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_SEIZED_CANNOT_ATTACH.getKey(), "无法附加智能体[%s]到机器人[%s]，因为机器人已经被另一个智能体[%s]获取。"},
      {MaterialHandlingMessages.ErrorMessage.STORAGE_INDEX_NOT_FOUND_ERROR.getKey(), "序号为[%d]的存储在[%s]中未找到。"},
      {MaterialHandlingMessages.ErrorMessage.STORAGE_NOT_FOUND_ERROR.getKey(), "存储[%s]在存储系统[%s]中未找到。"},
      {MaterialHandlingMessages.ErrorMessage.STORE_ERROR_BECAUSE_OCCUPIED.getKey(), "存储时发生异常：[%s]无法存储，因为指定单元格范围[%s]的所有单元格要不占用要不保留"},
      {MaterialHandlingMessages.ErrorMessage.STORE_ERROR_BECAUSE_OTHER_RESERVATION.getKey(), " 存储时发生异常： [%s]无法放置在单元格范围[%s]中，因为它已经保留单元格范围[%s]。"},
      {MaterialHandlingMessages.WarningMessage.AGENT_HAS_NO_SEIZED_ROBOT_TO_RELEASE.getKey(), "智能体[%s]在[%s]模块中没有机器人可以释放"},
      {MaterialHandlingMessages.WarningMessage.AGENT_HAS_SEIZED_ROBOT_ON_DESTROY.getKey(), "机器人[%s]被获取它的智能体[%s]自动释放了，因为智能体销毁了。"},
      {MaterialHandlingMessages.WarningMessage.CANNOT_REMOVE_RACK_ITEM_RETRIEVAL_NOT_FINISHED.getKey(), "智能体%s无法移除，因为提取流程还未完成。"},
      {MaterialHandlingMessages.WarningMessage.CANNOT_REMOVE_RACK_ITEM_STORAGE_NOT_FINISHED.getKey(), " 智能体%s无法移除，因为存储流程还未完成。"},
      {MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_AT_DOWNTIME.getKey(), "运输车[%s]无法移动，因为它当前在停机中。"},
      {MaterialHandlingMessages.WarningMessage.NOT_ENOUGH_SPACE_ON_MAIN_CONVEYOR.getKey(), "主输送带上没有足够空间传送智能体'%s'来自输送带分合'%s'。"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_ATTACH_WHILE_MOVING.getKey(), "无法附加智能体[%s]到机器人[%s]，因为机器人在移动。"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_DETACH_NO_ATTACHED_AGENT.getKey(), "无法分离智能体：机器人[%s]没有附加智能体。"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_DETACH_WHILE_MOVING.getKey(), "无法分离智能体[%s]与机器人[%s]，因为机器人在移动。"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_MOVE_ALONG_PATH_WITHIN_VERTICALLY_ROTATED_AGENT.getKey(), "机器人[%s]无法沿垂直旋转的智能体[%s]中的路径移动。沿垂直旋转的路径移动的功能还未支持。"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_REACH_POSTPROCESS_TARGET.getKey(), "由于它的链接配置，目标[%s]是机器人[%s]无法到达的。机器人将被定位在尽可能接近目标的位置。"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_CONFLICT_APPROACH_TYPE.getKey(), "机器人相对于附加智能体[%s]的定位，在move()函数调用中设置，与初始定位不同。这可能导致智能体在目标点不正确的旋转。"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_MOVE_IGNORED_ALREADY_OPERATING.getKey(), "机器人[%s]当前与智能体[%s]一起作业，无法被中断。"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_MOVE_INTERRUPTED_BY_BLOCK.getKey(), "机器人[%s]源自move()方法的当前移动被来自智能体[%s]的任务中断。"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_MOVE_INTERRUPTED_BY_MOVE.getKey(), " 机器人[%s]源自move()方法的当前移动被move()方法的新调用中断。"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_POSTPROCESS_TARGET_OUTSIDE_WORKING_AREA.getKey(), "目标[%s]是机器人[%s]无法到达的，因为目标位于机器人的最大臂展之外。机器人将被定位在尽可能接近目标的位置。  "},
      {MaterialHandlingMessages.WarningMessage.STOP_TASK_IGNORED.getKey(), "停机时间模块[%s]的stopTask()函数调用被单元%s忽略，因为这个模块没有为这个单元定义维护，或者单元还没有到达维护位置。"},
      {MaterialHandlingMessages.WarningMessage.STORAGE_SYSTEM_IS_EMPTY.getKey(), "存储系统[%s]的参数存储未指定（null/空）。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_HAS_NO_SPACE_FOR_TRANSPORTER.getKey(), "智能体[%s]的空间，在MoveByTransporter或SeizeTransporter模块[%s]中用作运输车目的地，未设置。在Source模块和流程图中其他前面的流程建模库模块中检查智能体到达位置。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_IN_MOVE_BY_TRANSPORTER.getKey(), "智能体'%s'不在MoveByTransporter模块中。"},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_ATTACH_AGENT_TO_THE_ALREADY_SEIZED_STACKER_CRANE.getKey(), "无法附加智能体%s到堆垛机%s。堆垛机已经被另一个智能体%s获取。"},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_ATTACH_ALREADY_ATTACHED_AGENT_TO_THE_STACKER_CRANE.getKey(), "无法附加智能体%s到堆垛机%s。智能体%s已经附加。"},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_DETACH_AGENT_ANIMATION_BY_STACKER_CRANE_WITHOUT_AGENT.getKey(), "无法分离智能体动画图形：堆垛机%s没有附加智能体。"},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_MOVE_MANUALLY_WHILE_ITS_OPERATED_VIA_FLOWCHART.getKey(), "在通过流程图模块操作时，无法手动移动%s。"},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_PREEMPT_MANUAL_MOVE.getKey(), "运输车[%s]的停机流程无法开始，因为运输车是手动设置路线的而且它服务的智能体不位于SeizeTransporter或MoveByTransporter模块中。这种情况下尚不支持停机。"},
      {MaterialHandlingMessages.ErrorMessage.DESTINATION_POINT_IS_NOT_ACCESSIBLE_BY_STACKER_CRANE.getKey(), "堆垛机%s无法访问目的地%s"},
      {MaterialHandlingMessages.ErrorMessage.ONLY_MANUAL_MOVEMENT_MAY_BE_CANCELED.getKey(), "只有手动移动可以取消。"},
      {MaterialHandlingMessages.ErrorMessage.ONLY_MANUAL_MOVEMENT_MAY_BE_PAUSED.getKey(), "只有手动移动可以暂停。"},
      {MaterialHandlingMessages.ErrorMessage.ONLY_PAUSED_MANUAL_MOVEMENT_MAY_BE_RESUMED.getKey(), "只有暂停的手动移动可以恢复。"},
      {MaterialHandlingMessages.ErrorMessage.RETRIEVE_BLOCK_IS_NOT_ASSOCIATED_WITH_STORAGE.getKey(), "%s提取模块未关联存储元素。"},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANES_CANNOT_REACH_BOTH_LOCATIONS.getKey(), "智能体%s等待和目的地%s两个位置，系统%s的堆垛机都无法到达。"},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_INPUT_STATION_IS_NOT_FOUND.getKey(), "堆垛机%s，属于堆垛机系统%s，未找到有效的输入站。"},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_IS_NOT_FOUND_IN_STACKER_CRANE_SYSTEM.getKey(), "堆垛机%s在堆垛机系统%s中未找到。"},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_MANUAL_MOVEMENT_INFEASIBLE_TARGETS.getKey(), "堆垛机系统：手动移动错误。不兼容的目标。%s与%s冲突。"},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_OUTPUT_STATION_IS_NOT_FOUND.getKey(), "堆垛机%s，属于堆垛机系统%s，未找到有效的输出站。"},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_DURING_RETRIEVING.getKey(), "提取错误：堆垛机系统[%s]无法为智能体%s，在位置%s，找到匹配的起重机。"},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_DURING_STORING.getKey(), "存储错误：堆垛机系统[%s]无法为智能体%s，在位置%s，找到匹配的起重机。"},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_CONVEYOR_DURING_RETRIEVING.getKey(), "提取错误：未找到堆垛机%s[%d]的输出输送带。"},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_CONVEYOR_DURING_STORING.getKey(), "存储错误：未找到堆垛机%s[%d]的输入输送带。"},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_POINT_NODE_DURING_RETRIEVING.getKey(), "提取错误：未找到堆垛机%s[%d]的输出点节点。"},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_POINT_NODE_DURING_STORING.getKey(), "存储错误：未找到堆垛机%s[%d]的输入点节点。"},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_IS_EMPTY.getKey(), "堆垛机系统%s无法使用，因为系统中没有堆垛机。"},
      {MaterialHandlingMessages.ErrorMessage.STORAGE_HAS_NO_RETRIEVAL_SYSTEM.getKey(), "存储%s没有提取系统。"},
      {MaterialHandlingMessages.ErrorMessage.STORE_BLOCK_IS_NOT_ASSOCIATED_WITH_STORAGE.getKey(), "%s存储模块未关联存储元素。"},
      {MaterialHandlingMessages.ErrorMessage.TRANSPORTER_MAX_LOADS_MUST_BE_POSITIVE.getKey(), "在setMaxNumberOfLoads()函数中指定的装载数必须为正。"},
      {MaterialHandlingMessages.ErrorMessage.TUGGER_API_CALLED_FOR_NON_TUGGER.getKey(), "牵引列车逻辑相关的API函数不适用于运输车[%s]，因为它没有配置为牵引列车。"},
      {MaterialHandlingMessages.ErrorMessage.TUGGER_CANNOT_HAVE_NEGATIVE_NUMBER_OF_TRAILERS.getKey(), "在setNumberOfTrailers()函数中指定的拖车数不能小于零。"},
      {MaterialHandlingMessages.ErrorMessage.TUGGER_DOES_NOT_HAVE_TRAILER_BY_INDEX.getKey(), "指定的拖车序号[%s]超出最后一节拖车[%s]在牵引列车[%s]中的序号。"},
      {MaterialHandlingMessages.ErrorMessage.TUGGER_GET_CARGO_POSITION_CALLED_FOR_NON_TUGGER.getKey(), "getTrailerCargoPosition()函数不适用于运输车[%s]，因为它没有配置为牵引列车。要得到运输车的货物位置，使用getCargoPosition()函数。"},
      {MaterialHandlingMessages.ErrorMessage.TUGGER_NOT_INITIALIZED.getKey(), "牵引列车API函数无法使用，直至运输车[%s]完全初始化。考虑移动函数调用到TransporterFleet模块的 “新建单元时”行动。"},
      {MaterialHandlingMessages.ErrorMessage.TUGGER_NUMBER_OF_TRAILERS_CAN_BE_CHANGED_FOR_SPECIFIED_EXPLICITLY_OPTION_OLNY.getKey(), "不能改变牵引列车[%s]的拖车数，因为它依赖于运输的智能体数。考虑使用TransporterFleet模块中的“拖车数明确指定”。"},
      {MaterialHandlingMessages.ErrorMessage.TUGGER_WRONG_GET_CARGO_POSITION_CALLED.getKey(), "getCargoPosition()函数返回基本运输车，而不是牵引列车的货物位置。使用getTrailerCargoPosition()函数获得牵引列车拖车中的货物位置。"},
      {MaterialHandlingMessages.ErrorMessage.UNSUPPORTED_MANUAL_MOVEMENT_TYPE.getKey(), "不支持的手动移动类型%s。"},
      {MaterialHandlingMessages.WarningMessage.CANNOT_REMOVE_AGENT_BEING_DELIVERED.getKey(), "无法移除正在发送的智能体'%s'。"},
      {MaterialHandlingMessages.WarningMessage.POTENTIAL_DEADLOCK_BETWEEN_RESTRICTED_AREAS.getKey(), "检测到运输车[%s]离开限制区域[%s]和运输车[%s]离开限制区域[%s]之间潜在的死锁。"},
      {MaterialHandlingMessages.WarningMessage.REMOVE_NOT_SUPPORTED_IN_RELEASE_TRANSPORTER_BLOCK.getKey(), "ReleaseTransporter模块不支持移除。"},
      {MaterialHandlingMessages.WarningMessage.STACKER_CRANE_SWITCHED_TO_OPERATION_TIME_MODE.getKey(), "您已经切换起重机系统%s到“操作时间”模式。从此刻之后直至模型运行结束，起重机系统会忽略它的起重机之间所有可能的碰撞。"},
      {MaterialHandlingMessages.WarningMessage.TRANSPORTER_RELEASE_NOT_APPLIED.getKey(), "[%s]模块定义的运输车释放逻辑未应用，因为没有智能体[%s]获取的运输车通过这个模块。"},
      {MaterialHandlingMessages.WarningMessage.TRANSPORTER_SET_MAX_NUMBER_LOADS_IGNORED.getKey(), "运输车[%s]的setMaxNumberOfLoads()调用被忽略——装载的智能体和目的地智能体的总数超出指定的最大装载数。"},
      {MaterialHandlingMessages.WarningMessage.TRANSPORTER_UNRESERVE_ON_MAX_NUMBER_LOADS_CHANGE.getKey(), "智能体[%s]失去它在运输车[%s]中的保留，因为运输车中的最大装载数减少了。"},
      {MaterialHandlingMessages.WarningMessage.TUGGER_CANNOT_ROTATE_WITH_TRAILERS.getKey(), "牵引列车[%s]的setRotation()调用被忽略，因为它有拖车。附加拖车时不支持手动方向控制。"},
      {MaterialHandlingMessages.WarningMessage.TUGGER_FOUND_ROUTE_THROUGH_PATH_WHERE_IT_LOCATES.getKey(), "牵引列车[%s]穿过它的拖车，因为没有其他可用的路径通向它的目标。"},
      {MaterialHandlingMessages.WarningMessage.TUGGER_GENERATED_ON_TOP_OF_ANOTHER_TRANSPORTER.getKey(), "为牵引列车[%s]生成的拖车违反了到另一个运输车的最小距离。如果牵引列车阻拦了运输车的移动，一旦牵引列车继续移动，安全距离将会还原。"},
      {MaterialHandlingMessages.WarningMessage.TUGGER_IGNORE_DISABLE_ROTATION.getKey(), "禁用牵引列车[%s]的“按照移动旋转动画”选项无效，因为列车有拖车。有拖车的牵引列车总是按照移动旋转。"},
      {MaterialHandlingMessages.WarningMessage.TUGGER_IN_NARROW_CORRIDOR.getKey(), "在当前的实现中，牵引列车在计算到目标的最短路径时，可能会选择次优路线，允许在狭窄区域内出现自相交。"},
      {MaterialHandlingMessages.WarningMessage.TUGGER_LENGTH_IS_BIGGER_THAN_LIFT_SIZE.getKey(), "牵引器[%s]长度大于升降机[%s]尺寸。"},
      {MaterialHandlingMessages.WarningMessage.TUGGER_LOADED_TRAILERS_WERE_NOT_REMOVED.getKey(), "牵引列车[%s]的setNumberOfTrailers()调用被忽略——装载的智能体和目的地智能体的总数超出指定的拖车数。  "},
      {MaterialHandlingMessages.WarningMessage.TUGGER_MAX_NUMBER_LOADS_DEFINED_BY_TRAILERS.getKey(), "牵引列车[%s]的setMaxNumberOfLoads()调用被忽略，因为它的容量由拖车数设置。在固定拖车数的牵引列车情况下，使用setNumberOfTrailers()代替。"},
      {MaterialHandlingMessages.WarningMessage.TUGGER_MIN_DISTANCE_TO_OBSTACLE_VIOLATED.getKey(), "为牵引列车[%s]生成的拖车违反了到障碍的最小距离。一旦牵引列车恢复移动，安全距离将会还原。  "},
      {MaterialHandlingMessages.WarningMessage.TUGGER_NOT_SUPPORTED_IN_HEAT_MAP.getKey(), "牵引列车移动还未包括在密度图中。"},
      {MaterialHandlingMessages.WarningMessage.TUGGER_SET_CARGO_POSITION_CALLED_FOR_NON_TUGGER.getKey(), "拖车相关函数不适用于运输车[%s]，因为它没有配置为牵引列车。考虑使用setCargoPosition()代替指定货物在运输车中的位置。"},
      {MaterialHandlingMessages.WarningMessage.TUGGER_UNRESERVE_ON_SIZE_CHANGE.getKey(), "智能体[%s]失去它在牵引列车[%s]中的保留，因为牵引列车中的拖车数减少了。"},
      {MaterialHandlingMessages.WarningMessage.TUGGER_WRONG_SET_CARGO_POSITION_CALLED.getKey(), "setCargoPosition()函数定义基本运输车，而不是牵引列车的货物位置。使用setTrailerCargoPosition()函数指定牵引列车拖车中的货物位置。"},
      {MaterialHandlingMessages.ErrorMessage.AGENT_HAS_NO_SPACE_FOR_CLOSEST_DISPATCHING.getKey(), "选择最接近智能体的运输车时发生错误。运输车[%s]无法构建到智能体[%s]的路线，因为它不在空间中。"},
      {MaterialHandlingMessages.ErrorMessage.TRANSPORTER_JUMP_COORDINATES_NOT_IN_NODE.getKey(), "使用jump()函数移动运输车[%s]到节点[%s]不可能，因为指定的坐标[(%s, %s)]不属于这个节点。确保在函数调用中使用那个绝对坐标。"},
      {MaterialHandlingMessages.ErrorMessage.TRANSPORTER_JUMP_MULTIPLE_NODES_FOR_PATH_GUIDED.getKey(), "由于多个节点在此坐标上，使用jump()函数移动路径导向运输车[%s]到坐标[(%s, %s)]不可能。使用jump(node,x,y)函数以指定目标节点。"},
      {MaterialHandlingMessages.ErrorMessage.TRANSPORTER_JUMP_NODE_NOT_FOUND_FOR_PATH_GUIDED.getKey(), "使用jump()函数移动路径导向运输车[%s]到坐标[(%s, %s)]不可能，因为此坐标不对应层[%s]上的任何节点。"},
      {MaterialHandlingMessages.ErrorMessage.TRANSPORTER_JUMP_RESTRICTED_ACCESS.getKey(), "由于限制区域[%s]中的限制，无法使用jump()函数移动运输车[%s]到目标[(%s, %s)]。"},
      {MaterialHandlingMessages.ErrorMessage.TRANSPORTER_JUMP_TARGET_AGENT_NOT_IN_NODE_FOR_PATH_GUIDED.getKey(), "使用jump()函数移动路径导向运输车[%s]到智能体[%s]不可能，因为智能体不位于任何节点中。考虑使用jump(x,y)或jump(Node,x,y)，或放置智能体在节点中。"},
      {MaterialHandlingMessages.WarningMessage.TRANSPORTER_CANNOT_START_DELIVERY_NOW.getKey(), "运输车[%s]的startDelivery()调用被忽略了，因为它没有装载物或发送已经开始。"},
      {MaterialHandlingMessages.WarningMessage.TRANSPORTER_JUMP_TO_NOT_RECOMMENDED.getKey(), "不推荐jumpTo()函数用于移动运输车，因为它是智能体相关API的部分。使用出自运输车API的jump()函数代替。"},
      {MaterialHandlingMessages.WarningMessage.TRANSPORTER_JUMP_WHEN_MOVING.getKey(), "jump()函数调用被忽略了，因为移动中的运输车不允许即时位置改变。"},
      {MaterialHandlingMessages.WarningMessage.TRANSPORTER_POTENTIAL_DEADLOCK_ON_DOWNTIME.getKey(), "因为选择的开始发送策略，停机[%s]只会在运输车[%s]满载且所有智能体已经发送后开始。根据优先级设置，新智能体可能无法抢占停机任务，导致逻辑死锁。考虑改变开始发送策略或调整停机抢占设置。"},
      {MaterialHandlingMessages.WarningMessage.WAITING_TIME_IN_RESTRICTED_AREA_IS_NOT_INCLUDED_IN_ETA.getKey(), "到达评估时间中没有包括进入限制区域[%s]，运输车[%s]的路线上可能的等待时间。"}
  };

  /**
   * Resolved once, during class initialization, and shared by lookup and formatMessage for the
   * life of the class loader. A change to the default locale after that point does not change
   * which bundle is used.
   */
  private static final ResourceBundle bundle;

  static {
    // Local temporary so that the final field below is assigned exactly once, whichever branch
    // runs.
    ResourceBundle loaded;
    // The catch takes Exception, so any runtime failure during resolution is absorbed, whether it
    // is a missing bundle or a failure while constructing a bundle member. Subclasses of Error,
    // such as OutOfMemoryError or a linkage error, are not caught and still abort class
    // initialization.
    try {
      // The base name is the canonical name of MHLResourceBundle, not of this class. getBundle
      // picks the locale-specific member of that family, such as this _zh class, and falls back
      // through parent bundles according to the default locale. If no bundle can be found it
      // throws MissingResourceException, which the catch below absorbs.
      loaded = ResourceBundle.getBundle(MHLResourceBundle.class.getCanonicalName());
    } catch (Exception e) {
      // The failure is reported on stderr and not rethrown. An exception escaping a static
      // initializer would leave the class unusable, and every later access would fail with
      // NoClassDefFoundError. With this catch, the class still loads and lookups keep answering.
      System.err.println(String.format("Error! Couldn't load resources of Material handling library: %s: %s",
          e.getClass().getName(), e.getMessage()));
      // Fallback bundle: returns each requested key wrapped in angle brackets
      loaded = new ResourceBundle() {

        // This fallback can answer a lookup for any key but keeps no key set, so enumeration
        // yields null. Code that iterates keys or calls keySet() on this bundle must not rely on
        // it.
        @Override
        public Enumeration<String> getKeys() {
          // lookup and formatMessage go through getString, which calls handleGetObject directly
          // and never consults this enumeration, so the null here does not affect them.
          return null;
        }

        // Never returns null, so getString on this fallback never throws MissingResourceException.
        // Every key resolves to a visible placeholder, for example "ARGUMENT_IS_NULL" becomes
        // "<ARGUMENT_IS_NULL>". The value is a String, which is what the cast inside getString
        // expects.
        @Override
        protected Object handleGetObject(String s) {
          // The fallback has no parent bundle, so this method is the only source of values. It
          // builds a new string on every call and caches nothing, so repeated lookups of one key
          // give equal but distinct String objects.
          return new StringBuilder("<").append(s).append(">").toString();
        }

        // Gives the fallback a recognizable name when the bundle object is printed or logged.
        @Override
        public String toString() {
          // This fixed name carries neither the key nor the cause of the failure. The exception
          // class and message appear only in the stderr line printed when the fallback was
          // installed.
          return "NONEXISTENT_BUNDLE";
        }
      };
    }
    // Single assignment point for both the loaded bundle and the fallback, which satisfies the
    // definite-assignment rule for the static final field.
    bundle = loaded;
  }

  /**
   * Package-private accessor for raw message text. With a real bundle, an unknown key throws
   * MissingResourceException from getString. With the fallback, it returns the key wrapped in
   * angle brackets instead.
   */
  static String lookup(String key) {
    // Reads the shared static bundle, not this instance's rows, so the text follows the locale
    // member chosen at class initialization. getString searches that member first and then its
    // parents, so a key with no Chinese row can still resolve through the base bundle. getString
    // casts the found value to String, and a non-String value would throw ClassCastException;
    // every row in this table holds a String.
    return bundle.getString(key);
  }

  /**
   * Formats the looked-up pattern with the given arguments using the default locale. For example,
   * the pattern "参数'%s'必须大于%s！" with ("speed", 0) gives "参数'speed'必须大于0！". Too few arguments throw
   * MissingFormatArgumentException; extra arguments are ignored. Under the fallback the pattern is
   * "<key>", which has no placeholders, so all arguments are dropped. A literal percent sign in a
   * pattern must be written as "%%", or formatting fails.
   */
  static String formatMessage(String key, Object... args) {
    // lookup runs first, so an unknown key under a real bundle throws MissingResourceException
    // before any formatting is tried. For example, the storage-index pattern with (3, "rack")
    // yields "序号为[3]的存储在[rack]中未找到。". The %d receives the Integer 3, and the %s takes "rack"
    // through its toString.
    return String.format(lookup(key), args);
  }


  /**
   * Hands back the instance field itself, not a copy. ListResourceBundle reads it once when
   * building its lookup map, so changes to the array after the first lookup are not seen by this
   * bundle.
   */
  @Override
  protected Object[][] getContents() {
    // contents is an instance field, so its rows, including every getKey() call, are built when an
    // instance is constructed. That is separate from the static bundle, which is resolved once
    // during class initialization.
    return contents;
  }

}
