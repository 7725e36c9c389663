package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexInternalAPI;

import java.util.ListResourceBundle;

@MireMexInternalAPI
public class MHLResourceBundle_ru extends ListResourceBundle {

    /**
     * ListResourceBundle calls this once, on the first lookup, and copies the pairs into its own
     * map. Changing the array after that first lookup has no effect.
     */
    @Override
    protected Object[][] getContents() {
        // The field is assigned during construction, so it is already filled before any lookup can
        // call this method.
        return contents;
    }

    /**
     * Each row is a {key, text} pair. Keys come from a() on the enum constants, so both the
     * constant and a() must give the same string in every locale bundle, or the lookup misses this
     * row. ListResourceBundle throws NullPointerException if any key or value here is null. If two
     * rows share a key, the later row wins. Rows whose text is English are returned as is for the
     * ru locale. A key that has no row here is looked up in the parent bundle. The %s markers are
     * filled in order, so a translation must keep the same number and order of markers as the text
     * it replaces. The last two values are built by bg(...).toString() once, when this bundle
     * instance is constructed.
     */
    private Object[][] contents = {
            {bi.a.ARGUMENT_IS_NULL.a(), "Argument %s is null"},
            {bi.a.PARAMETER_IS_NOT_SPECIFIED.a(), "Parameter %s is not specified (null/empty)"},
            {bi.a.PARAMETER_MUST_BE_GREATER_THAN.a(), "Parameter '%s' must be greater than %s!"},
            {bi.a.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.a(), "Parameter '%s' can not be changed dynamically!"},
            {bi.a.PARAMETER_SHOULD_BE_IN_RANGE.a(), "Parameter '%s' should be in the range [%s, %s]!"},
            {bi.a.AGENT_IS_NOT_IN_THE_CONVEYOR.a(), "Agent is not in the conveyor"},
            {bi.a.AGENT_IS_NOT_IN_THE_TRANSPORTER_NETWORK.a(), "Agent is not in the Transporter network"},
            {bi.a.AGENT_ALREADY_SEIZED_TRANSPORTER.a(), "The agent '%s' already seized transporter. You can seize only one transporter for the agent."},
            {bi.a.AGENT_DOES_NOT_HAVE_SEIZED_TRANSPORTER.a(), "The agent '%s' does not have seized transporter."},
            {bi.a.AGENT_LENGTH_MUST_BE_LESS_CONVEYOR_CELL_SIZE.a(), "Агент '%s' не может поступить на конвейер '%s'. Длина агента не должна превышать размер ячейки конвейера."},
            {bi.a.CONVEYOR_PATH_NOT_FOUND.a(), "Path not found\n- from %s\n- to %s" },
            {bi.a.TARGET_LOCATION_INSIDE_STATION.a(), "Sorry, you can not specify target location inside conveyor station" },
            {bi.a.TRANSPORTER_PATH_NOT_FOUND.a(), "Path not found from %s to %s" },
            {bi.a.INCORRECT_ROUTE.a(), "Incorrect route" },
            {bi.a.UNSUPPORTED.a(), "Unsupported %s" },
            {bi.a.CANNOT_FIND_FREE_HOME_LOCATION.a(), "Can't find a free home location for transporter" },
            {bi.a.COLLISION_DETECTED.a(), "Collision detected {node=%s, transporterId=%s}" },
            {bi.a.AGENT_SHOULD_BE_LOCATED_IN_CONVEY_BLOCK.a(), "Agent should be located in convey block" },
            {bi.a.AGENT_IS_NOT_ACCESSIBLE.a(), "The agent %s is not accessible by crane {position=%s}" },
            {bi.a.AGENT_AND_CRANE_HAVE_DIFFERENT_SPACES.a(), "The agent %s and the crane %s have different spaces" },
            {bi.a.DESTINATION_IS_NOT_ACCESSIBLE.a(), "Destination for the agent %s is not accessible by the crane %s {destination=%s}" },
            {bi.a.DESTINATION_AGENT_SPACE_CANNOT_BE_NULL.a(), "The space of MoveByCrane destination agent's [%s] for the agent [%s] can not be null" },
            {bi.a.AGENT_SHOULD_BE_LOCATED_IN_SPACE.a(), "Agent '%s' should be located in space" },
            {bi.a.AGENT_SHOULD_BE_LOCATED_IN_LEVEL.a(), "Agent '%s' should be located in level" },
            {bi.a.AGENT_IS_NOT_IN_QUEUE.a(), "The agent %s is not in queue" },
            {bi.a.CANNOT_SET_PRIORITY.a(), "You can not change priority of agent in crane enter queue in this order mode: %s" },
            {bi.a.OPERATION_TIME_IS_TOO_SMALL.a(), "Operation time of the agent %s is too small. It can't be lesser than the sum of loading and unloading time cause it includes them" },
            {bi.a.INVALID_PARAMETER_VALUE.a(), "%s value (%s) is invalid"},
            {bi.a.PARAMETER_MUST_BE_LESSER_THAN.a(), "Parameter '%s' must be lesser than %s!"},
            {bi.a.NODE_MUST_BE_CONTAINED_IN_NETWORK.a(), "The node '%s' must be contained in a network"},
            {bi.a.HOME_NODES_MUST_BE_CONTAINED_IN_ONE_RELATED_NETWORK_GROUP.a(), "Home nodes must be contained in one related network group"},
            {bi.a.METHOD_AVAILABLE_ONLY_FOR_ASYNCHRONOUS_STATION.a(), "Функция %s недоступна для станции %s, поскольку обработка в ней начинается при полной загрузке. Эта функция доступна только для тех станций, где обработка начинается, когда агент заходит на станцию." },
            {bi.d.SPEED_ON_CURVE_SHOULD_NOT_EXCEED_MAX_SPEED.a(), "Speed on curve should not exceed transporter's maximum speed"},
            {bi.d.ROUTE_CANT_RECALCULATED_BECAUSE_TRANSPORTER_NOT_MOVING.a(), "Route cannot be recalculated at the moment because the transporter is not moving."},
            {bi.d.DESTINATION_OF_ITEM_EQUALS_ITS_LOCATION.a(), "The destination of the item '%s' is (almost) equal to its location."},
            {bi.a.INCORRENT_ANGLE_FOR_TRANSFER_TABLE.a(), "Ошибка соединения между конвейерами и трансфером %s. Убедитесь, что углы между внутренними путями трансфера равны 90° градусам. Пути отмечены на анимации трансфера пунктирными линиями. Чтобы исправить ошибку, попробуйте отсоединить конвейеры и присоединить их заново или переместить трансфер на холсте." },
            {bi.a.CANNOT_OBTAIN_CONVEYING_SPEED.a(), "[%s]: Невозможно узнать скорость транспортировки: данного агента нет в конвейерной сети." },
            {bi.d.CONVEYOR_STATION_CAPACITY_HAS_BEEN_INCREASED.a(), "Вместимость станции '%s' увеличилась до %s. Сейчас на станции обрабатывается %s материальных объектов, что меньше нового значения вместимости" },
            {bi.d.CONVEYOR_STATION_CAPACITY_HAS_BEEN_DECREASED.a(), "Вместимость станции '%s' уменьшилась до %s. Сейчас на станции обрабатывается %s материальных объектов, что больше нового значения вместимости." },
            {bi.d.CONVEYOR_STATION_CAPACITY_HAS_BEEN_SET_TO_0.a(), "'%s': Вместимость станции уменьшилась до 0. Станция не может принимать новых агентов. Для возобновления нормальной работы станции измените ее вместимость." },
            {
                    bi.b.ERROR_PLE_SIMULATION_TIME.a(),
                    new bg(new long[]{-3015476874865410490L, -3803514103748768433L, 5983312622874807587L, 2203699688013944559L, -1156384559890234201L, -408966184646382422L, -4191185932206400622L, -3238594771763916796L, 4057847026481882024L, -4355036868119474007L, 9125720014147559553L, 443577490842114351L, 1946723187958958373L, -1820949159098422287L, 6534522258315815883L, 5890162420519287703L, 2047609962866935092L}).toString()
            },
            {
                    bi.b.ERROR_NOT_AVAILABLE.a(),
                    new bg(new long[]{5317607138226834473L, -749823742615315266L, -7350657004231310410L, 6502198419300622728L, -5183367569777945609L, -4266951533549251350L, 3071657281054670428L, 5788453716671997652L, 1267790598453538056L}).toString()
            },
    };
}
