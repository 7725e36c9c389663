/*
 * Supplies Chinese texts for the material handling library's errors and warnings as key/value
 * rows, and holds one shared bundle that the static helpers read. The static block resolves the
 * MHLResourceBundle family for the default locale. If that throws, it prints the error and
 * installs a fallback whose lookups echo the key in angle brackets. localize reads a template from
 * the shared bundle, and localizeFormat fills its %s placeholders with String.format.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexInternalAPI;

import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * The _zh suffix makes this the Chinese locale variant of the MHLResourceBundle family, so
 * ResourceBundle.getBundle can pick it when the default locale is Chinese.
 */
@MireMexInternalAPI
public class MHLResourceBundle_zh extends ListResourceBundle {

    /**
     * Throws MissingResourceException when the key is absent from the loaded bundle and its
     * parents, and ClassCastException when the stored value is not a String; the fallback bundle
     * never misses.
     */
    static String localize(String s) {
        return bundle.getString(s);
    }

    /**
     * Formats with the default locale: the template "参数%s为空。" with argument "x" gives "参数x为空。".
     * Too few arguments throw MissingFormatArgumentException, while extra ones are ignored, so
     * under the fallback's "<key>" text every argument is dropped.
     */
    static String localizeFormat(String s, Object... args) {
        return String.format(localize(s), args);
    }

    /**
     * The static block assigns a non-null bundle on both of its paths before any helper can run.
     */
    private static final ResourceBundle bundle;

    static {
        // A local is used so the final field is assigned exactly once, after either branch.
        ResourceBundle rb;
        try {
            // Looks up by the base class's name, so locale resolution may return this class,
            // another variant or the base bundle.
            rb = ResourceBundle.getBundle(MHLResourceBundle.class.getCanonicalName());
        } catch (Exception e) {
            // Catching Exception keeps class initialization from failing; if it failed, every
            // later use of this class would throw NoClassDefFoundError.
            System.err.println(String.format("Error! Couldn't load resources of Material handling library: %s: %s", e.getClass().getName(), e.getMessage()));
            // Fallback bundle that returns each key wrapped in angle brackets
            rb = new ResourceBundle() {
                @Override
                public Enumeration<String> getKeys() {
                    return null;
                }

                @Override
                protected Object handleGetObject(String key) {
                    // Answers every key, so getString never throws for a missing entry: the key
                    // "ABC" yields "<ABC>", which makes an unresolved text visible in the message.
                    return "<" + key + ">";
                }

                @Override
                public String toString() {
                    // Gives the fallback a recognisable name when the bundle is printed.
                    return "NONEXISTENT_BUNDLE";
                }
            };
        }
        bundle = rb;
    }

    /**
     * Each row is {key, text}, with keys taken from ErrorMessages constants. Each text is a
     * String.format template whose %s count must match the arguments callers pass. When
     * ListResourceBundle builds its table, a null key or value throws NullPointerException and a
     * repeated key keeps the later row. The last two texts come from EncodedString.toString when
     * an instance is created.
     */
    private Object[][] contents = {
            {ErrorMessages.Errors.CANNOT_SUSPEND_AGENT_HAS_NO_RESOURCE.key(), "无法挂起无资源的智能体[%s]。"},
            {ErrorMessages.Errors.CANNOT_RESUME_AGENT_HAS_NO_RESOURCE.key(), "无法恢复无资源的智能体[%s]。"},
            {ErrorMessages.Errors.CANNOT_RECALCULATE_RESOURCE_CHOICE_CONDITION_NO_RESOURCE.key(), "无法重新计算资源选择条件因为智能体独立移动。"},
            {ErrorMessages.Errors.PRIORITY_RECALCULATION_AVAILBLE_ONLY_FOR_PML_RESOURCE.key(), "只有智能体被流程建模库资源移动才可以重新计算优先级。"},
            {ErrorMessages.Errors.CELL_IS_NOT_ACCESSIBLE_REMOVE.key(), "无法到达单元格[%s]以从存储中移除智能体[%s]。"},
            {ErrorMessages.Errors.NO_AVAILABLE_CELLS_IN_RANGE.key(), "[%s]中无可用的单元格。"},
            {ErrorMessages.Errors.CANNOT_REMOVE_AGENT_BEING_DELIVERED.key(), "无法移除正在被发送的智能体'%s'。"},
            {ErrorMessages.Errors.FAILED_TO_STORE_AGENT_NO_NETWORK.key(), "未能存储智能体%s在存储%s中。无网络接近间隔%s在存储%s中。"},
            {ErrorMessages.Errors.FAILED_TO_RETRIEVE_AGENT_NO_NETWORK.key(), "未能取出智能体%s在存储%s中。无网络接近间隔%s在存储%s中。"},
            {ErrorMessages.Errors.ARGUMENT_IS_NULL.key(), "参数%s为空。"},
            {ErrorMessages.Errors.PARAMETER_IS_NOT_SPECIFIED.key(), "参数%s未指定（null/空）。"},
            {ErrorMessages.Errors.PARAMETER_MUST_BE_GREATER_THAN.key(), "参数'%s'必须大于%s！"},
            {ErrorMessages.Errors.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.key(), "参数'%s'无法动态改变！"},
            {ErrorMessages.Errors.PARAMETER_SHOULD_BE_IN_RANGE.key(), "参数'%s'应该在范围[%s, %s]中！"},
            {ErrorMessages.Errors.AGENT_IS_NOT_IN_THE_CONVEYOR.key(), "智能体不在输送带上。"},
            {ErrorMessages.Errors.AGENT_IS_NOT_IN_THE_TRANSPORTER_NETWORK.key(), "智能体不在运输车网络中。"},
            {ErrorMessages.Errors.AGENT_ALREADY_SEIZED_TRANSPORTER.key(), "智能体'%s'已经获取运输车。您只能为智能体获取一个运输车。"},
            {ErrorMessages.Errors.AGENT_DOES_NOT_HAVE_SEIZED_TRANSPORTER.key(), "智能体'%s'没有获取的运输车。"},
            {ErrorMessages.Errors.AGENT_LENGTH_MUST_BE_LESS_CONVEYOR_CELL_SIZE.key(), "智能体'%s'无法进入输送带'%s'。智能体长度必须小于输送带的单元格大小。"},
            {ErrorMessages.Errors.CONVEYOR_PATH_NOT_FOUND.key(), "路径未找到\n-从%s\n-到%s"},
            {ErrorMessages.Errors.TARGET_LOCATION_INSIDE_STATION.key(), "抱歉，您无法在输送站内指定目标位置。"},
            {ErrorMessages.Errors.TRANSPORTER_PATH_NOT_FOUND.key(), "路径未找到从%s到%s。"},
            {ErrorMessages.Errors.INCORRECT_ROUTE.key(), "不正确的路线。"},
            {ErrorMessages.Errors.UNSUPPORTED.key(), "不支持的%s。"},
            {ErrorMessages.Errors.CANNOT_FIND_FREE_HOME_LOCATION.key(), "无法为运输车找到空闲的归属地位置。"},
            {ErrorMessages.Errors.COLLISION_DETECTED.key(), "检测到碰撞{node=%s, transporterId=%s}。"},
            {ErrorMessages.Errors.AGENT_SHOULD_BE_LOCATED_IN_CONVEY_BLOCK.key(), "智能体应该位于输送模块中。"},
            {ErrorMessages.Errors.AGENT_IS_NOT_ACCESSIBLE.key(), "智能体%s无法被吊车{position=%s}接近。"},
            {ErrorMessages.Errors.AGENT_AND_CRANE_HAVE_DIFFERENT_SPACES.key(), "智能体%s和吊车%s有不同的空间。"},
            {ErrorMessages.Errors.DESTINATION_IS_NOT_ACCESSIBLE.key(), "智能体%s的目的地无法被吊车{destination=%s}接近。"},
            {ErrorMessages.Errors.DESTINATION_AGENT_SPACE_CANNOT_BE_NULL.key(), "MoveByCrane目的地智能体[%s]的空间用于智能体[%s]不能为空。"},
            {ErrorMessages.Errors.AGENT_SHOULD_BE_LOCATED_IN_SPACE.key(), "智能体'%s'应该位于空间。"},
            {ErrorMessages.Errors.OVERHEAD_CRANE_INVALID_DIMENSIONS.key(), "桥式起重机%s有无效的参数组合：safetyGap、numberOfBridges、bridgeWidth、runwayLength。"},
            {ErrorMessages.Errors.OVERHEAD_BRIDGE_INVALID_PARKING_POSITION.key(), "桥式起重机桥架%s无法到达指定的位置由于吊车参数：safetyGap、numberOfBridges、bridgeWidth、runwayLength。"},
            {ErrorMessages.Errors.BRIDGES_CANNOT_REACH_BOTH_LOCATIONS.key(), "吊车桥架%s两个位置都无法到达智能体%s等待的位置和目标目的地%s。"},
            {ErrorMessages.Errors.AGENT_SHOULD_BE_LOCATED_IN_LEVEL.key(), "智能体'%s'应该位于层中。"},
            {ErrorMessages.Errors.AGENT_IS_NOT_IN_QUEUE.key(), "智能体%s不在队列中。"},
            {ErrorMessages.Errors.CANNOT_SET_PRIORITY.key(), "您不能在这个次序模式：%s中改变智能体在吊车进入队列中的优先级。"},
            {ErrorMessages.Errors.OPERATION_TIME_IS_TOO_SMALL.key(), "智能体%s的操作时间太短。它不能小于装载和卸载时间之和因为它包括它们。"},
            {ErrorMessages.Errors.INVALID_PARAMETER_VALUE.key(), "%s值（%s）无效。"},
            {ErrorMessages.Errors.PARAMETER_MUST_BE_LESSER_THAN.key(), "参数'%s'必须小于%s！"},
            {ErrorMessages.Errors.NODE_MUST_BE_CONTAINED_IN_NETWORK.key(), "节点'%s'必须包含在网络中。"},
            {ErrorMessages.Errors.HOME_NODES_MUST_BE_CONTAINED_IN_ONE_RELATED_NETWORK_GROUP.key(), "归属地节点必须包含在一个相关的网络组中。"},
            {ErrorMessages.Errors.METHOD_AVAILABLE_ONLY_FOR_ASYNCHRONOUS_STATION.key(), "方法%s不可用于站%s因为它的处理模式。只有智能体进入站时处理开始方法才可用。"},
            {ErrorMessages.Warnings.SPEED_ON_CURVE_SHOULD_NOT_EXCEED_MAX_SPEED.key(), "弯道速度不应该超过运输车的最大速度。"},
            {ErrorMessages.Warnings.ROUTE_CANT_RECALCULATED_BECAUSE_TRANSPORTER_NOT_MOVING.key(), "在这一刻路线无法重新计算因为运输车没有在移动。"},
            {ErrorMessages.Warnings.OVERHEAD_CRANE_SWITCHED_TO_OPERATION_TIME_MODE.key(), "您切换吊桥%s到\"操作时间\"模式。从这个时刻起且直至模型运行结束吊车会忽略它的桥架间所有可能的碰撞。"},
            {ErrorMessages.Warnings.OVERHEAD_CRANE_GET_BRIDGES_ON_ROUTE_TRANSPARENT_MODE.key(), "getBridgesOnRoute()方法不支持在\"操作时间\"模式的吊车。结果会是空列表。"},
            {ErrorMessages.Errors.AGENT_ALREADY_SEIZED_CRANE.key(), "智能体'%s'已经获取吊车。您只能为智能体获取一个吊车。"},
            {ErrorMessages.Errors.AGENT_DOES_NOT_HAVE_SEIZED_CRANE.key(), "智能体'%s'没有获取的吊车。"},
            {ErrorMessages.Warnings.DESTINATION_OF_ITEM_EQUALS_ITS_LOCATION.key(), "项目'%s'的目的地（几乎）等于它的位置。"},
            {ErrorMessages.Warnings.INTERSECTION_AFTER_IGNORE_COLLISION.key(), "AnyLogic在禁用运输车避免碰撞的时刻检测到运输车体交叉：%s。"},
            {ErrorMessages.Errors.INCORRENT_ANGLE_FOR_TRANSFER_TABLE.key(), "输送带和移台%s之间不正确的连接。确保动画上虚线标记的移台内部通道，彼此形成90°角。要改善夹角，尝试断开连接输送带并重新连接它们或在画布上移动移台。"},
            {ErrorMessages.Errors.MARKUP_PARAMETER_SHOULD_BE.key(), "%s有无效的%s值。应该是%s。"},
			{ErrorMessages.Errors.CANNOT_OBTAIN_CONVEYING_SPEED.key(), "[%s]：无法获得输送速度：智能体没有位于输送网络中。"},

            {ErrorMessages.Warnings.CONVEYOR_STATION_CAPACITY_HAS_BEEN_INCREASED.key(), "站'%s'的容量已经增加到%s。当前处理的项目集是%s，小于新容量中指定的。"},
            {ErrorMessages.Warnings.CONVEYOR_STATION_CAPACITY_HAS_BEEN_DECREASED.key(), "站'%s'的容量已经减少到%s。当前处理的项目集是%s，大于新容量中指定的。"},
            {ErrorMessages.Warnings.CONVEYOR_STATION_CAPACITY_HAS_BEEN_SET_TO_0.key(), "'%s'：站的容量已经设为0。站将不接受任何新智能体。改变站的容量以恢复正常操作。"},


            {ErrorMessages.EditionErrors.ERROR_PLE_SIMULATION_TIME.key(), new EncodedString(new long[]{-3015476874865410490L,-3803514103748768433L,5983312622874807587L,2203699688013944559L,-1156384559890234201L,-408966184646382422L,-4191185932206400622L,-3238594771763916796L,4057847026481882024L,-4355036868119474007L,9125720014147559553L,443577490842114351L,1946723187958958373L,-1820949159098422287L,6534522258315815883L,5890162420519287703L,2047609962866935092L}).toString()},
            {ErrorMessages.EditionErrors.ERROR_NOT_AVAILABLE.key(), new EncodedString(new long[]{5317607138226834473L,-749823742615315266L,-7350657004231310410L,6502198419300622728L,-5183367569777945609L,-4266951533549251350L,3071657281054670428L,5788453716671997652L,1267790598453538056L}).toString()},
    };

    @Override
    protected Object[][] getContents() {
        // Returns the field itself. ListResourceBundle calls this once, on the first lookup, and
        // caches the result, so later changes to the array are not seen.
        return contents;
    }
}
