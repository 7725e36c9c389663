/*
 * Maps message keys, taken from the getKey() values of the Messages enum constants, to localized
 * texts for Russian locales. Most values are patterns in java.util.Formatter syntax. Their
 * placeholders must get matching arguments: a %d given a double throws
 * IllegalFormatConversionException, and a missing argument throws MissingFormatArgumentException.
 * Each BlockName row that begins with "%s : " starts a block description. The rows that begin with
 * "\n" hold one more indented line and have no name placeholder. The five ErrorMessage rows are
 * built from PackedText objects, turned into strings by toString().
 */
package com.miremex.libraries.pedestrian;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle picks this class for Russian locales by its _ru suffix on the base name
 * PedResourceBundle. Keys missing here are resolved through the parent bundle chain, so every key
 * a caller asks for must exist in this class or in a parent, or getString throws
 * MissingResourceException.
 */
public final class PedResourceBundle_ru extends ListResourceBundle {
    /**
     * The field initializer builds the whole table before any lookup can reach this method. So
     * every getKey() call and every PackedText toString() call runs once, when this instance is
     * constructed, and not on each lookup. An exception thrown there makes the bundle fail to
     * load. For example, a lookup of ELEVATOR_CANNOT_SERVE_LEVEL returns a pattern with two %s
     * placeholders. Formatting it with the arguments "A" and "B" gives "Лифт 'A' не обслуживает
     * уровень 'B'.", so a caller must pass both names, elevator first and level second.
     */
    @Override
    protected Object[][] getContents() {
        // This returns the field itself, not a copy. ListResourceBundle reads it into its own
        // lookup table on the first lookup, so later changes to the array do not reach lookups
        // already served by this instance.
        return messageTable;
    }

    /**
     * Each row is a {key, value} pair, and ListResourceBundle requires the key to be a non-null
     * String and the value to be non-null. A getKey() that returns null or a non-String makes the
     * first lookup on this bundle throw, not just the lookup for that key. ListResourceBundle
     * copies the rows into a hash map, so when the same key is listed more than once, the row
     * nearest the end of the array wins. Editing an earlier copy of such a row changes nothing
     * that callers see.
     */
    private Object[][] messageTable = {
            /*Validation*/
            {Messages.ValidationMessage.PARAMETER_IS_NOT_SPECIFIED.getKey(), "Parameter '%s' is not specified!"},
            {Messages.ValidationMessage.PARAMETER_MUST_BE_GREATHER_THAN.getKey(), "Parameter '%s' must be greater than %s!"},
            {Messages.ValidationMessage.PARAMETER_SHOULD_NOT_BE.getKey(), "Parameter '%s' should not be %s!"},
            {Messages.ValidationMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getKey(), "Parameter '%s' cannot be changed dynamically!"},
            {Messages.ValidationMessage.PARAMETER_SHOULD_BE_IN_RANGE.getKey(), "Parameter '%s' should be in the range [%s, %s]!"},
            {Messages.ValidationMessage.MORE_THAN_ONE_SETTINGS_ON_DIAGRAM.getKey(), "There are more than one 'PedSettings' object on a diagram!"},
            {Messages.ValidationMessage.UNREACHABLE_TARGET.getKey(), "Unreachable target: (%.2f, %.2f) on level 'name: %s' for pedestrian 'id: %d' located at: (%.2f, %.2f) on level 'name: %s'!"},
            {Messages.ValidationMessage.POINT_IS_OUT_OF_GROUND_BOUNDS.getKey(), "Position (%.2f, %.2f) is located outside bounds of level 'name: %s'!"},
            {Messages.ValidationMessage.ARGUMENT_IS_NULL.getKey(), "Argument '%s' is null!"},
            {Messages.ValidationMessage.ELEMENT_DOES_NOT_BELONG_TO.getKey(), "Element '%s' does not belong to '%s'!"},
            {Messages.ValidationMessage.PATHWAY_LOCATED_DIFFERENT_GROUND.getKey(), "Pathway located in different level!"},
            {Messages.ValidationMessage.QUEUE_ARE_NOT_SPECIFIED_FOR_SERVICES.getKey(), "Queues are not specified for service '%s'!"},
            /*ELEVATOR*/
            {Messages.ValidationMessage.PED_INSIDE_ELEVATOR.getKey(), "Невозможно отменить процесс пешехода 'id: %d', поскольку он уже перемещается лифтом '%s'. Попробуйте использовать функцию remove() или dropOffPeds() фигуры разметки пространства Лифт."},
            {Messages.ValidationMessage.INVALID_TIMEOUT_FOR_PED.getKey(), "Invalid timeout (%f) for pedestrian 'id: %d'"},
            {Messages.ValidationMessage.ELEVATOR_CANNOT_SERVE_LEVEL.getKey(), "Лифт '%s' не обслуживает уровень '%s'."},
            {Messages.ValidationMessage.ELEVATOR_IS_CURRENTLY_BROKEN_AND_CANNOT_DROP_OFF_PASSENGERS.getKey(), "Лифт '%s' в данный момент сломан, и пешеходы не могут из него выйти. Попробуйте использовать функцию cancel() или remove() связанного блока PedElevator."},
            {Messages.ValidationMessage.CANNOT_DROPOFF_PEDESTRIAN_IS_NOT_INSIDE_THE_ELEVATOR.getKey(), "Пешеход 'id: %d' не находится внутри лифта и поэтому не может его покинуть."},
            {Messages.ValidationMessage.NO_AVAILABLE_DOORS_FOR_ELEVATOR_AT_LEVEL.getKey(), "Уровень '%s' не обслуживается лифтом '%s': у лифта нет доступных дверей на этом уровне."},
            {Messages.ValidationMessage.ELEVATOR_IS_CURRENTLY_BROKEN_AND_CANNOT_MOVE.getKey(), "Лифт '%s' в данный момент сломан и не может двигаться."},
            {Messages.ValidationMessage.ELEVATOR_IS_CURRENTLY_BROKEN_AND_CANNOT_PICK_UP_PASSENGERS.getKey(), "Лифт '%s' в данный момент сломан и не может забирать пешеходов."},
            {Messages.ValidationMessage.CANNOT_PICKUP_PEDESTRIAN_NOT_FOUND_IN_WAITING_QUEUE.getKey(), "Пешеход 'id: %d' не находится в очереди ожидания лифта %s на текущем уровне и поэтому не может войти в этот лифт."},
            {Messages.ValidationMessage.ELEVATOR_CANNOT_TRANSFER_A_GROUP_OF_THIS_SIZE.getKey(), "Лифт '%s' не может перевезти группу пешеходов такого размера. Попробуйте разобрать группу с помощью блока PedGroupDisassemble и перевезти пешеходов поодиночке."},

            /*SCALETYPE*/
            {Messages.ScaleType.LINEAR.getKey(),  "Linear"},
            {Messages.ScaleType.LOGARITHMIC.getKey(),  "Logarithmic"},
            {Messages.ScaleType.CUSTOM.getKey(), "Custom"},
            /*GROUPFORMATION*/
            {Messages.GroupFormation.SWARM.getKey(), "Swarm"},
            {Messages.GroupFormation.FRONT.getKey(), "Front"},
            {Messages.GroupFormation.CHAIN.getKey(), "Chain"},
            /*BACTCHCRITERION*/
            {Messages.BatchCriterion.SIZE_REACHED.getKey(), "On size reached"},
            {Messages.BatchCriterion.TIMEOUT.getKey(), "On timeout"},
            {Messages.BatchCriterion.TIME_GAP.getKey(), "On time gap"},
            /*SERVICEGROUPBEHAVIOR*/
            {Messages.ServiceGroupBehavior.INDIVIDUAL_SERVING.getKey(), "All group members are serviced individually"},
            {Messages.ServiceGroupBehavior.ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA.getKey(), "Only one member is serviced, others wait in a waiting area"},
            {Messages.ServiceGroupBehavior.ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE.getKey(), "Only one member is serviced, others wait in a queue"},
            /*QUEUECHOOSEPOLICY*/
            {Messages.QueueChoicePolicy.SHORTEST_QUEUE.getKey(),  "Shortest queue"},
            {Messages.QueueChoicePolicy.CLOSEST_QUEUE.getKey(),  "Closest queue"},
            {Messages.QueueChoicePolicy.CUSTOM.getKey(), "Other"},
            /*ESCALATORCHOOSEPOLICY*/
            {Messages.EscalatorChoicePolicy.CLOSEST_QUEUE.getKey(),  "Closest queue"},
            {Messages.EscalatorChoicePolicy.CUSTOM.getKey(), "Other"},
            /*DELAYTYPE*/
            {Messages.DelayType.TIMEOUT.getKey(), "On delay time expiry"},
            {Messages.DelayType.MANUAL.getKey(), "On free() function call"},
            /*DELAYSTARTWHEN*/
            {Messages.DelayStartsWhen.SINCE_ENTER_BLOCK.getKey(), "Pedestrian enters the object"},
            {Messages.DelayStartsWhen.SINCE_BEGIN_WAIT.getKey(), "Ped stops at the point"},
            {Messages.DelayStartsWhen.SINCE_MANUAL_CALL.getKey(), "User calls activate() function"},
            /*ARRIVAL_TYPE*/
            {Messages.ArrivalType.RATE.getKey(), "Rate"},
            {Messages.ArrivalType.INTERARRIVAL_TIME.getKey(), "Interarrival time"},
            {Messages.ArrivalType.RATE_SCHEDULE.getKey(), "Rate schedule"},
            {Messages.ArrivalType.ARRIVAL_SCHEDULE.getKey(), "Arrival schedule"},
            {Messages.ArrivalType.MANUAL.getKey(), "User calls inject() function"},
            /*ATTRACTOR_CHOICE*/
            {Messages.AttractorChoice.NONE.getKey(), "None"},
            {Messages.AttractorChoice.RANDOM.getKey(), "Random"},
            {Messages.AttractorChoice.FREE.getKey(), "Free"},
            {Messages.AttractorChoice.CUSTOM.getKey(), "Custom"},

            /*WARNING*/
            {Messages.WarningMessage.RESTRICTED_AREAS_ARE_USED_WITH_GROUPS.getKey(),
                    "При обработке групп в областях с ограничениями могут возникать ошибки. Мы рекомендуем расформировать группу перед входом в область с ограничениями и сформировать ее заново после выхода из области."},
            {Messages.WarningMessage.LEVELS_IN_MAY_CONTAIN_ERROR_AND_HAVE_THE_SAME_Z_COORDINATE.getKey(),
                    "Свойство \"Уровни\" лифта \'%s\' может содержать ошибку: у \'%s\' и \'%s\' одинаковые Z-координаты."},
            {Messages.WarningMessage.AGENTS_THAT_ARE_SPECIFIED_AS_FLOORS_FOR_THE_ELEVATOR_HAVE_DIFFERENT_SCALE_THAT_MAY_CAUSE_ERRORS_CONSIDER_USING_THE_SAME_SCALE.getKey(),
                    "У агентов, указанных в качестве уровней для лифта '%s', разный масштаб, что может привести к ошибкам. Используйте одинаковый масштаб."},
            {Messages.WarningMessage.ELEVATOR_IS_MOVING_AND_CANNOT_DROP_OFF_PASSENGERS.getKey(),
                    "Лифт '%s' движется и не может высадить пешеходов."},
            {Messages.WarningMessage.PED_IS_ALREADY_BEING_DROPPED_OFF.getKey(),
                    "В момент вызова функции dropOffPeds() пешеход 'id: %d' уже выходил из лифта."},
            {Messages.WarningMessage.ELEVATOR_IS_MOVING_AND_CANNOT_PICK_UP_PASSENGERS.getKey(),
                    "Лифт '%s' движется и не может забирать пешеходов."},
            {Messages.WarningMessage.PED_IS_ALREADY_BEING_PICKED_UP.getKey(),
                    "В момент вызова функции pickUpPeds() пешеход 'id: %d' уже заходил в лифт."},
            {Messages.WarningMessage.ELEVATOR_BECAME_IDLE_WHILE_AGENTS_STILL_INSIDE.getKey(),
                    "У лифта не стало задач, хотя в лифте остались пешеходы."},
            {Messages.WarningMessage.ELEVATOR_WON_T_BE_USED_PEDESTRIAN_IS_ALREADY_LOCATED_ON_THE_TARGET_LEVEL.getKey(),
                    "Лифт '%s' не будет использован: пешеход '%d' уже находится на целевом уровне."},
            {Messages.WarningMessage.PEDESTRIAN_ID_ENTERED_UNAVAILABLE_RESITRICTED_AREA_AT_ELEVATOR_EXIT.getKey(),
                    "Количество пешеходов, находящихся внутри области \'%s\', превосходит ограничение по вместимости или пропускной способности: некоторые пешеходы вошли в область из лифта \'%s\'."},
            {Messages.WarningMessage.PEDESTRIAN_ID_CANNOT_ENTER_RESITRICTED_AREA_AT_ELEVATOR_EXIT.getKey(),
                    "Пешеход 'id: %d' не может выйти из лифта '%s': у сопряженной области '%s' есть ограничения. Лифт будет ждать, пока пешеход не выйдет из него."},
            {Messages.WarningMessage.ELEVATOR_ALREADY_ON_TARGET_FLOOR.getKey(), "Вызов функции moveTo() был проигнорирован и лифт сохранил исходный режим управления: лифт '%s' уже находится на целевом этаже."},
            {Messages.WarningMessage.ELEVATOR_CANNOT_PICKUP_PART_OF_THE_GROUP.getKey(), "Пешеход '%s' из группы '%s не будет перемещен лифтом '%s': лифт не может перевозить группы пешеходов по частям. Попробуйте разобрать группу блоком PedGroupDisassemble или указать всех членов группы в функции pickUpPeds()."},
            {Messages.WarningMessage.ELEVATOR_CANNOT_DROPOFF_PART_OF_THE_GROUP.getKey(), "Пешеход '%s' из группы '%s' не сможет покинуть лифт '%s': из лифта могут выходить только все пешеходы группы. Попробуйте разобрать группу блоком PedGroupDisassemble перед тем, как направить этих пешеходов в лифт, или указать всех членов группы в функции dropOffPeds()."},
            {Messages.WarningMessage.ELEVATOR_IGNORES_RESTRICTED_AREAS_AT_EXIT.getKey(), "Области с ограничениями у выхода из лифта пока не поддерживаются, поэтому пешеход вошел в область \'%s\', несмотря на ограничение."},
            {Messages.WarningMessage.CANNOT_CHANGE_ELEVATOR_DOOR_AVAILABILITY.getKey(), "Невозможно изменить доступность двери лифта '%s' на этаже '%s', поскольку она заблокирована стеной."},
            {Messages.WarningMessage.ELEVATOR_CANNOT_CANCEL_ALL.getKey(), "Невозможно отменить процесс для пешеходов, которые уже находятся внутри лифта. Попробуйте использовать функцию лифта remove() или dropOffPeds()."},
            {Messages.WarningMessage.ELEVATOR_ALREADY_ON_TARGET_FLOOR.getKey(), "Вызов функции moveTo() был проигнорирован и лифт сохранил исходный режим управления: лифт '%s' уже находится на целевом этаже."},
            {Messages.WarningMessage.ELEVATOR_CANNOT_PICKUP_PART_OF_THE_GROUP.getKey(), "Пешеход '%s' из группы '%s' не будет перемещен лифтом '%s': лифт не может перевозить группы пешеходов по частям. Попробуйте разобрать группу блоком PedGroupDisassemble или указать всех членов группы в функции pickUpPeds()."},
            {Messages.WarningMessage.ELEVATOR_CANNOT_DROPOFF_PART_OF_THE_GROUP.getKey(), "Пешеход '%s' из группы '%s' не сможет покинуть лифт '%s': из лифта могут выходить только все пешеходы группы. Попробуйте разобрать группу блоком PedGroupDisassemble перед тем, как направить этих пешеходов в лифт, или указать всех членов группы в функции dropOffPeds()."},
            {Messages.WarningMessage.ELEVATOR_IGNORES_RESTRICTED_AREAS_AT_EXIT.getKey(), "Области с ограничениями у выхода из лифта пока не поддерживаются, поэтому пешеход вошел в область '%s', несмотря на ограничение."},
            {Messages.WarningMessage.CANNOT_CHANGE_ELEVATOR_DOOR_AVAILABILITY.getKey(), "Невозможно изменить доступность двери лифта '%s' на этаже '%s', поскольку она заблокирована стеной."},
            /*ERRORS*/
            {Messages.ErrorMessage.ERROR_PLE_BLOCK_COUNT.getKey(), new PackedText(
                    new long[]{  2034076878064947082L,
                            -1287417717083606627L,
                            -6103388530093323004L,
                            7267618356519294966L,
                            5357172402741567637L,
                            -3035652619773678959L,
                            -2816039342739019465L,
                            1412096522383831678L,
                            -7439898220609884876L,
                            -2310175776506687902L,
                            5799254744371309469L,
                            -3103826812822511406L,
                            -2228981461017617339L,
                            8057520341860866945L,
                            -1361804284650641972L,
                            -7584739041620383302L,
                            6588309136988744240L,
                            7241138398761498705L}
            ).toString()},
            {Messages.ErrorMessage.ERROR_PLE_UNSUPPORTED_BLOCKS.getKey(), new PackedText(
                    new long[]{  -2746950663816315125L,
                            7837612327413882002L,
                            6464177332536482170L,
                            1332953818878927310L,
                            -4098834081235147931L,
                            -1105964663562931363L,
                            3209374874450920383L,
                            -5535517893745723900L,
                            -4608360345812036549L,
                            -7418076348293423230L,
                            -5985571898455205479L,
                            -8483415599483821456L}
            ).toString()},
            {Messages.ErrorMessage.ERROR_PLE_BLOCK_TOTAL_COUNT.getKey(), new PackedText(
                    new long[]{  -898224161713786688L,
                            6625114760470631370L,
                            -4075926187030183520L,
                            8650516678200377780L,
                            2450114024403720510L,
                            1640333236206885256L,
                            546453575416875620L,
                            -754426029120843031L,
                            -5944995221001594116L,
                            -1088275133975218240L,
                            -44501560787201337L,
                            -8842809626484778282L,
                            7243594691969513255L,
                            682827100754727743L,
                            1926257030216836593L,
                            8642806211770492436L,
                            7354975867993103399L,
                            3557360848277703310L,
                            610321264062425901L,
                            -2392390956374415462L,
                            6127251758456553877L,
                            -5084531047220119188L,
                            174610883498081147L,
                            6831311473000934528L,
                            -5404230309192780095L,
                            1283338396073555018L}
            ).toString()},
            {Messages.ErrorMessage.ERROR_PLE_SIMULATION_TIME.getKey(), new PackedText(
                    new long[]{  5302962208672115532L,
                            671873419890812378L,
                            8953077185636661172L,
                            -1891908811825463950L,
                            -734953530339647821L,
                            -4976407714563402675L,
                            -837284123845876772L,
                            8076324483093344743L,
                            -5889380482721224138L,
                            -8255272952690356765L,
                            -1641647227930018646L,
                            6687310113561209472L,
                            6331836064960165045L,
                            574264091913220904L,
                            -2797880046334623L,
                            203880329065570119L,
                            3800988581022423077L,
                            5270517359496680412L,
                            -3949033866046752083L,
                            -5475545452708039372L,
                            5810664003942059952L}
            ).toString()},
            {Messages.ErrorMessage.ERROR_NOT_AVAILABLE.getKey(), new PackedText(
                    new long[]{  -933137722943634932L,
                            -3791487991569749029L,
                            4416023547145986345L,
                            -4275281294084905963L,
                            221027927541851082L,
                            2948690851826261223L,
                            -5830124106475986919L,
                            -4135402633840378603L,
                            970602543658171902L,
                            -3012694765621598475L}
            ).toString()},
            /*BLOCK NAME*/
            {Messages.BlockName.AREA_DESCRIPTOR.getKey(), "%s : PedAreaDescriptor\n   Peds in area:  %d"},
            {Messages.BlockName.AREA_DESCRIPTOR_MAXIMUM_SPEED.getKey(), "\n   Maximum speed: %d"},
            {Messages.BlockName.AREA_DESCRIPTOR_SPEED_FACTOR.getKey(), "\n   Speed factor:  %d"},
            {Messages.BlockName.AREA_DESCRIPTOR_MOVING_SPEED.getKey(), "\n   Moving speed:  %d"},
            {Messages.BlockName.AREA_DESCRIPTOR_THROUGHPUT.getKey(), "\n   Throughput:    %d"},
            {Messages.BlockName.CHANGE_GROUND.getKey(), "%s : PedChangeLevel\n   In:       %d\n   Out:      %d\n   Contains: %d"},
            {Messages.BlockName.DENSITY_MAP.getKey(), "%s : PedDensityMap\n   Attenuation:      %b\n   Transparensy:     %.2f\n   Critical density: %.2f\n   Color scheme:     %s"},
            {Messages.BlockName.ENTER.getKey(), "%s : PedEnter\n   In:                     %d\n   Out:                    %d\n   Contains:               %d\n   Pedestrian count:       %d"},
            {Messages.BlockName.ENTER_GROUPS.getKey(), "\n   Group assembled:        %d\n   Grouping mode:          %s\n   Group formation:        %s\n   Group service behavior: %s\n   Group solid cancelling: %b"},
            {Messages.BlockName.EXIT.getKey(), "%s : PedExit\n   In:       %d\n   Out:      %d\n   Contains: %d"},
            {Messages.BlockName.GO_TO.getKey(), "%s : PedGoTo\n   In:              %d\n   Out:             %d\n   Cancel:          %d\n   Contains:        %d\n   Reach tolerance: %.2f"},
            {Messages.BlockName.GROUP_ASSEMBLE.getKey(), "%s : PedGroupAssemble\n   In:                     %d\n   Out:                    %d\n   Cancel:                 %d\n   Contains:               %d\n   Group assembled:        %d\n   Grouping mode:          %s\n   Group formation:        %s\n   Group service behavior: %s"},
            {Messages.BlockName.GROUP_CHANGE_FORMATION.getKey(), "%s : PedGroupChangeFormation\n   In:              %d\n   Out:             %d\n   Group formation: %s"},
            {Messages.BlockName.GROUP_DISASSEMBLE.getKey(), "%s : PedGroupDisassemble\n   In:                 %d\n   Out:                %d\n   Group disassembled: %d"},
            {Messages.BlockName.SERVICE.getKey(), "%s : PedService\n   In:                  %d\n   Out:                 %d\n   Cancel:              %d\n   Contains:            %d\n   Markup:              %s\n   Queue choice policy: %s"},
            {Messages.BlockName.ESCALATOR.getKey(), "%s : PedEscalator\n   In:                      %d\n   Out:                     %d\n   Cancel:                  %d\n   Contains:                %d\n   Markup:                  %s\n   Escalator choice policy: %s"},
            {Messages.BlockName.SETTINGS.getKey(), "%s : PedSettings\n   Pedestrian count: %d\n   Group count:      %d\n   Time step:        %.2f"},
            {Messages.BlockName.SINK.getKey(), "%s : PedSink\n   In: %d"},
            {Messages.BlockName.SOURCE.getKey(), "%s : PedSource\n   Out:                    %d\n   Contains:               %d\n   Pedestrian count:       %d"},
            {Messages.BlockName.SOURCE_GROUPS.getKey(), "\n   Group assembled:        %d\n   Group formation:        %s\n   Group service behavior: %s\n   Group solid cancelling: %b"},
            {Messages.BlockName.SOURCE_ARRIVAL.getKey(), "\n   Arrive according to:    %s"},
            {Messages.BlockName.SOURCE_ARRIVAL_RATE.getKey(), "\n   Rate:                   %.2f"},
            {Messages.BlockName.SOURCE_MAXIMUM_ARRIVALS.getKey(), "\n   Maximum arrivals:       %d"},
            {Messages.BlockName.WAIT.getKey(), "%s : PedWait\n   In:               %d\n   Out:              %d\n   Cancel:           %d\n   Contains:         %d\n   Use attractors:   %s\n   Delay ends:       %s"},
            {Messages.BlockName.WAIT_DELAY_STARS_WHEN.getKey(), "\n   Delay start when: %s"},
            {Messages.BlockName.WAIT_CAPACITY.getKey(), "\n   Capacity:         %d"},
            {Messages.BlockName.WAIT_TOUCH_TOLERANCE.getKey(), "\n   Touch tolerance:  %.2f"}
    };
}
