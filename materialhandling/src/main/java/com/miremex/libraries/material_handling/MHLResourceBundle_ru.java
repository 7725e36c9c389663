/*
 * Supplies the message texts for the material handling library's error and warning keys when the
 * Russian locale is selected. The class is a ListResourceBundle, so the standard resource bundle
 * machinery creates it, asks it once for its rows and builds a key-to-text map from them. Every
 * text is a pattern with %s markers that are filled with the message arguments. A few patterns are
 * in Russian and the rest are English, so a single run in this locale can show messages in both
 * languages.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexInternalAPI;

import java.util.ListResourceBundle;

/**
 * With the default control, ResourceBundle.getBundle finds this class from the _ru suffix added to
 * the family name in this package. It then creates the class by reflection through its no-argument
 * constructor. The class therefore has to stay public and keep a public nullary constructor.
 * Renaming it, moving it or making it non-public stops it from loading for Russian, and the lookup
 * then moves on to the other candidate bundles of the family.
 */
@MireMexInternalAPI
public class MHLResourceBundle_ru extends ListResourceBundle {

    /**
     * ListResourceBundle calls this lazily, on the first request for a key or for the key set, and
     * copies the rows into its own synchronized lookup map. The field itself is handed over, not a
     * copy. Changes to the array after that first call never reach the lookup, while changes made
     * earlier would. The method is protected because only the bundle's own loading code is meant
     * to call it.
     */
    @Override
    protected Object[][] getContents() {
        // The field initializer runs during construction, before any lookup can reach this method,
        // so the array is already filled here. An empty array would leave every key to the parent
        // bundle.
        return contents;
    }

    /**
     * Each row is a {key, text} pair. Keys come from getKey() on the enum constants, so both the
     * constant and getKey() must give the same string in every locale bundle, or the lookup misses this
     * row. ListResourceBundle throws NullPointerException if any key or value here is null. If two
     * rows share a key, the later row wins. Rows whose text is English are returned as is for the
     * ru locale. A key that has no row here is looked up in the parent bundle. The %s markers are
     * filled in order, so a translation must keep the same number and order of markers as the text
     * it replaces. The two general errors (licence and time limit) have no row in this copy,
     * so their lookup falls back to the base bundle.
     */
    private Object[][] contents = {
            {MaterialHandlingMessages.ErrorMessage.ARGUMENT_IS_NULL.getKey(), "Argument %s is null"},
            {MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getKey(), "Parameter %s is not specified (null/empty)"},
            {MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getKey(), "Parameter '%s' must be greater than %s!"},
            {MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getKey(), "Parameter '%s' can not be changed dynamically!"},
            {MaterialHandlingMessages.ErrorMessage.PARAMETER_SHOULD_BE_IN_RANGE.getKey(), "Parameter '%s' should be in the range [%s, %s]!"},
            {MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_IN_THE_CONVEYOR.getKey(), "Agent is not in the conveyor"},
            {MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_IN_THE_TRANSPORTER_NETWORK.getKey(), "Agent is not in the Transporter network"},
            {MaterialHandlingMessages.ErrorMessage.AGENT_ALREADY_SEIZED_TRANSPORTER.getKey(), "The agent '%s' already seized transporter. You can seize only one transporter for the agent."},
            {MaterialHandlingMessages.ErrorMessage.AGENT_DOES_NOT_HAVE_SEIZED_TRANSPORTER.getKey(), "The agent '%s' does not have seized transporter."},
            {MaterialHandlingMessages.ErrorMessage.AGENT_LENGTH_MUST_BE_LESS_CONVEYOR_CELL_SIZE.getKey(), "Агент '%s' не может поступить на конвейер '%s'. Длина агента не должна превышать размер ячейки конвейера."},
            {MaterialHandlingMessages.ErrorMessage.CONVEYOR_PATH_NOT_FOUND.getKey(), "Path not found\n- from %s\n- to %s" },
            {MaterialHandlingMessages.ErrorMessage.TARGET_LOCATION_INSIDE_STATION.getKey(), "Sorry, you can not specify target location inside conveyor station" },
            {MaterialHandlingMessages.ErrorMessage.TRANSPORTER_PATH_NOT_FOUND.getKey(), "Path not found from %s to %s" },
            {MaterialHandlingMessages.ErrorMessage.INCORRECT_ROUTE.getKey(), "Incorrect route" },
            {MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getKey(), "Unsupported %s" },
            {MaterialHandlingMessages.ErrorMessage.CANNOT_FIND_FREE_HOME_LOCATION.getKey(), "Can't find a free home location for transporter" },
            {MaterialHandlingMessages.ErrorMessage.COLLISION_DETECTED.getKey(), "Collision detected {node=%s, transporterId=%s}" },
            {MaterialHandlingMessages.ErrorMessage.AGENT_SHOULD_BE_LOCATED_IN_CONVEY_BLOCK.getKey(), "Agent should be located in convey block" },
            {MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_ACCESSIBLE.getKey(), "The agent %s is not accessible by crane {position=%s}" },
            {MaterialHandlingMessages.ErrorMessage.AGENT_AND_CRANE_HAVE_DIFFERENT_SPACES.getKey(), "The agent %s and the crane %s have different spaces" },
            {MaterialHandlingMessages.ErrorMessage.DESTINATION_IS_NOT_ACCESSIBLE.getKey(), "Destination for the agent %s is not accessible by the crane %s {destination=%s}" },
            {MaterialHandlingMessages.ErrorMessage.DESTINATION_AGENT_SPACE_CANNOT_BE_NULL.getKey(), "The space of MoveByCrane destination agent's [%s] for the agent [%s] can not be null" },
            {MaterialHandlingMessages.ErrorMessage.AGENT_SHOULD_BE_LOCATED_IN_SPACE.getKey(), "Agent '%s' should be located in space" },
            {MaterialHandlingMessages.ErrorMessage.AGENT_SHOULD_BE_LOCATED_IN_LEVEL.getKey(), "Agent '%s' should be located in level" },
            {MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_IN_QUEUE.getKey(), "The agent %s is not in queue" },
            {MaterialHandlingMessages.ErrorMessage.CANNOT_SET_PRIORITY.getKey(), "You can not change priority of agent in crane enter queue in this order mode: %s" },
            {MaterialHandlingMessages.ErrorMessage.OPERATION_TIME_IS_TOO_SMALL.getKey(), "Operation time of the agent %s is too small. It can't be lesser than the sum of loading and unloading time cause it includes them" },
            {MaterialHandlingMessages.ErrorMessage.INVALID_PARAMETER_VALUE.getKey(), "%s value (%s) is invalid"},
            {MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_LESSER_THAN.getKey(), "Parameter '%s' must be lesser than %s!"},
            {MaterialHandlingMessages.ErrorMessage.NODE_MUST_BE_CONTAINED_IN_NETWORK.getKey(), "The node '%s' must be contained in a network"},
            {MaterialHandlingMessages.ErrorMessage.HOME_NODES_MUST_BE_CONTAINED_IN_ONE_RELATED_NETWORK_GROUP.getKey(), "Home nodes must be contained in one related network group"},
            {MaterialHandlingMessages.ErrorMessage.METHOD_AVAILABLE_ONLY_FOR_ASYNCHRONOUS_STATION.getKey(), "Функция %s недоступна для станции %s, поскольку обработка в ней начинается при полной загрузке. Эта функция доступна только для тех станций, где обработка начинается, когда агент заходит на станцию." },
            {MaterialHandlingMessages.WarningMessage.SPEED_ON_CURVE_SHOULD_NOT_EXCEED_MAX_SPEED.getKey(), "Speed on curve should not exceed transporter's maximum speed"},
            {MaterialHandlingMessages.WarningMessage.ROUTE_CANT_RECALCULATED_BECAUSE_TRANSPORTER_NOT_MOVING.getKey(), "Route cannot be recalculated at the moment because the transporter is not moving."},
            {MaterialHandlingMessages.WarningMessage.DESTINATION_OF_ITEM_EQUALS_ITS_LOCATION.getKey(), "The destination of the item '%s' is (almost) equal to its location."},
            {MaterialHandlingMessages.ErrorMessage.INCORRENT_ANGLE_FOR_TRANSFER_TABLE.getKey(), "Ошибка соединения между конвейерами и трансфером %s. Убедитесь, что углы между внутренними путями трансфера равны 90° градусам. Пути отмечены на анимации трансфера пунктирными линиями. Чтобы исправить ошибку, попробуйте отсоединить конвейеры и присоединить их заново или переместить трансфер на холсте." },
            {MaterialHandlingMessages.ErrorMessage.CANNOT_OBTAIN_CONVEYING_SPEED.getKey(), "[%s]: Невозможно узнать скорость транспортировки: данного агента нет в конвейерной сети." },
            {MaterialHandlingMessages.WarningMessage.CONVEYOR_STATION_CAPACITY_HAS_BEEN_INCREASED.getKey(), "Вместимость станции '%s' увеличилась до %s. Сейчас на станции обрабатывается %s материальных объектов, что меньше нового значения вместимости" },
            {MaterialHandlingMessages.WarningMessage.CONVEYOR_STATION_CAPACITY_HAS_BEEN_DECREASED.getKey(), "Вместимость станции '%s' уменьшилась до %s. Сейчас на станции обрабатывается %s материальных объектов, что больше нового значения вместимости." },
            {MaterialHandlingMessages.WarningMessage.CONVEYOR_STATION_CAPACITY_HAS_BEEN_SET_TO_0.getKey(), "'%s': Вместимость станции уменьшилась до 0. Станция не может принимать новых агентов. Для возобновления нормальной работы станции измените ее вместимость." },
    };
}
