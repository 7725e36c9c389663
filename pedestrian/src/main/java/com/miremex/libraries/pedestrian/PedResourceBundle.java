/*
 * Supplies the Pedestrian library's user-facing texts, keyed by the getKey() strings of Messages
 * enum constants: validation errors, warnings, enum display labels and multi-line block summaries.
 * The static initialiser resolves the bundle once, when the class is first initialised, and stores
 * it in a shared static field. Package code then reads it through getLocalizedString for plain
 * text, or through getFormattedString, which feeds the text to String.format with positional
 * arguments. If loading fails, an anonymous fallback bundle answers every key instead. The
 * key/value table is an instance field, so each bundle instance that getBundle creates builds its
 * own array.
 */
package com.miremex.libraries.pedestrian;

import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Default resource bundle for Pedestrian library
 */
public class PedResourceBundle extends ListResourceBundle {

	/**
	 * The single bundle behind every lookup. It is either one resolved by getBundle or the
	 * anonymous fallback. Being static final and set during class initialisation, it is visible to
	 * every thread that uses the class afterwards and is never reassigned.
	 */
	private static final ResourceBundle resourceBundle;

	static {
		// Local holder so the final static field is assigned exactly once, whichever branch runs.
		ResourceBundle rb;
		// getBundle creates an instance of this class while the class is still initialising in the
		// same thread, which the language permits. Only Exception subclasses are caught, so
		// MissingResourceException leads to the fallback, while an Error thrown during loading
		// still propagates and fails class initialisation.
		try {
			// The base name is this class's own name, so getBundle resolves to this
			// ListResourceBundle or to a locale-specific subclass named with a locale suffix. The
			// entries in getContents are the default text.
			rb = ResourceBundle.getBundle(PedResourceBundle.class.getCanonicalName());
		} catch (Exception e) {
			// A load failure is reported once on stderr and does not stop class initialisation.
			// Message lookups keep working through the fallback below.
			System.err.println(String.format("Error! Couldn't load resources of Pedestrian library: %s: %s",
					e.getClass().getName(),
					e.getMessage()));
			// Fallback bundle: every key resolves to the key wrapped in angle brackets. For
			// example, key "abc" yields "<abc>", so missing texts stay visible in the output
			// instead of throwing MissingResourceException.
			rb = new ResourceBundle() {
				@Override
				public Enumeration<String> getKeys() {
					return null;
				}

				// No parent bundle is set on the fallback, so ResourceBundle.getString gets its
				// answer straight from here. The returned value is always a String, so the String
				// cast inside getString cannot fail.
				@Override
				protected Object handleGetObject(String key) {
					// Never returns null, so getString on this bundle succeeds for any key.
					return new StringBuilder().append("<").append(key).append(">").toString();
				}

				// Affects only how the bundle object prints, for example in logs; it plays no part
				// in key lookup.
				@Override
				public String toString() {
					// Distinguishes the fallback from a real bundle when printed.
					return "NONEXISTENT_BUNDLE";
				}
			};
		}
		// From here on, a failed load no longer affects lookups. With a real bundle, however, a
		// key absent from its table, and from every parent in the chain getBundle built, still
		// makes getString throw MissingResourceException.
		resourceBundle = rb;
	}

	/**
	 * Package-private entry point used with the getKey() values of the Messages enums that key the
	 * contents table.
	 */
	static String getLocalizedString(String enumKey) {
		// For a locale-specific subclass, getString walks the parent chain that getBundle set up,
		// so a key missing from the variant falls back to the default text in this class's table.
		// Every value in the table is a String, so the String cast inside getString holds for each
		// key listed there.
		return resourceBundle.getString(enumKey);
	}

	/**
	 * The looked-up text is used as a java.util.Formatter pattern. Arguments must match its
	 * placeholders in order and type: a %d given a double, or too few arguments, throws at format
	 * time. Extra arguments are ignored. With the fallback bundle the pattern is "<key>", so the
	 * arguments are dropped.
	 */
	static String getFormattedString(String enumKey, Object... args) {
		// Example: for POINT_IS_OUT_OF_GROUND_BOUNDS with arguments 3.14159, 12.5 and "L1", the
		// result is "Position (3.14, 12.50) is located outside bounds of level 'name: L1'!".
		// String.format uses the default format locale, so %.2f may print a comma as the decimal
		// separator in some locales. Block summaries are built by formatting the head pattern and
		// then appending each formatted continuation pattern.
		return String.format(getLocalizedString(enumKey), args);
	}

	/**
	 * Returns the key/value pairs of this bundle.
	 * 
	 * @return the contents array that should contain both the keys and the values.
	 */
	@Override
	protected Object[][] getContents() {
		// ListResourceBundle calls this lazily, on the first lookup against this instance, and
		// builds its internal key map from the returned array. Each row must be a two-element
		// {key, value} pair with neither part null, or that first lookup throws
		// NullPointerException. This applies if, for example, a Messages constant's getKey()
		// returned null.
		return contents;
	}

	/**
	 * Same layout as the SETTINGS_SD text without the last line.
	 */
	private final String settingsSummaryFormat = "%s : PedSettings\n   Pedestrian count: %d\n   Group count:      %d\n   Time step:        %.2f";

	/**
	 * Key/value pairs served by getContents. Each key comes from a Messages enum constant; each
	 * value is a format pattern or a display label. Locale variants must keep the same
	 * placeholders in the same order, because callers pass arguments positionally. For example,
	 * UNREACHABLE_TARGET takes the target x and y, the target level name, the pedestrian id as an
	 * integer, then the current x and y and the current level name. Entries whose text starts with
	 * "\n" are continuation lines appended after the matching block summary, such as
	 * AREA_DESCRIPTOR followed by AREA_DESCRIPTOR_SPEED_FACTOR. Some values are built from
	 * PackedText when the table is created, so they cost one toString per bundle instance.
	 */
	private Object[][] contents = new Object[][] {

			// validation and error messages
			{ Messages.ValidationMessage.PARAMETER_IS_NOT_SPECIFIED.getKey(), "Parameter '%s' is not specified!" },
			{ Messages.ValidationMessage.PARAMETER_MUST_BE_GREATHER_THAN.getKey(), "Parameter '%s' must be greater than %s!" },
			{ Messages.ValidationMessage.PARAMETER_SHOULD_NOT_BE.getKey(), "Parameter '%s' should not be %s!" },
			{ Messages.ValidationMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getKey(),
					"Parameter '%s' cannot be changed dynamically!" },
			{ Messages.ValidationMessage.PARAMETER_SHOULD_BE_IN_RANGE.getKey(),
					"Parameter '%s' should be in the range [%s, %s]!" },
			{ Messages.ValidationMessage.MORE_THAN_ONE_SETTINGS_ON_DIAGRAM.getKey(),
					"There are more than one 'PedSettings' object on a diagram!" },
			{ Messages.ValidationMessage.UNREACHABLE_TARGET.getKey(),
					"Unreachable target: (%.2f, %.2f) on level 'name: %s' for pedestrian 'id: %d' located at: (%.2f, %.2f) on level 'name: %s'!" },
			{ Messages.ValidationMessage.POINT_IS_OUT_OF_GROUND_BOUNDS.getKey(),
					"Position (%.2f, %.2f) is located outside bounds of level 'name: %s'!" },
			{ Messages.ValidationMessage.ARGUMENT_IS_NULL.getKey(), "Argument '%s' is null!" },
			{ Messages.ValidationMessage.ELEMENT_DOES_NOT_BELONG_TO.getKey(), "Element '%s' does not belong to '%s'!" },
			{ Messages.ValidationMessage.PATHWAY_LOCATED_DIFFERENT_GROUND.getKey(), "Pathway located in different level!" },
			{ Messages.ValidationMessage.QUEUE_ARE_NOT_SPECIFIED_FOR_SERVICES.getKey(),
					"Queues are not specified for service '%s'!" },
			{ Messages.ValidationMessage.PED_INSIDE_ELEVATOR.getKey(),
					"It is not possible to cancel the process of pedestrian 'id: %d' as it is already being transferred by the elevator '%s'. Consider using remove() or dropOffPeds() API of Elevator markup." },
			{ Messages.ValidationMessage.INVALID_TIMEOUT_FOR_PED.getKey(), "Invalid timeout (%f) for pedestrian 'id: %d'" },
			{ Messages.ValidationMessage.ELEVATOR_CANNOT_SERVE_LEVEL.getKey(), "Elevator '%s' cannot serve level '%s'." },
			{ Messages.ValidationMessage.ELEVATOR_IS_CURRENTLY_BROKEN_AND_CANNOT_DROP_OFF_PASSENGERS.getKey(),
					"Elevator '%s' is currently broken and cannot drop off passengers. Consider using cancel() or remove()\u00a0functions of the associated PedElevator block." },
			{ Messages.ValidationMessage.CANNOT_DROPOFF_PEDESTRIAN_IS_NOT_INSIDE_THE_ELEVATOR.getKey(),
					"Pedestrian 'id: %d' is not inside the elevator and cannot be dropped off." },
			{ Messages.ValidationMessage.NO_AVAILABLE_DOORS_FOR_ELEVATOR_AT_LEVEL.getKey(),
					"Level '%s' cannot be served by elevator '%s' because it has no available doors on this level." },
			{ Messages.ValidationMessage.ELEVATOR_IS_CURRENTLY_BROKEN_AND_CANNOT_MOVE.getKey(),
					"Elevator '%s' is currently broken and cannot move." },
			{ Messages.ValidationMessage.ELEVATOR_IS_CURRENTLY_BROKEN_AND_CANNOT_PICK_UP_PASSENGERS.getKey(),
					"Elevator '%s' is currently broken and cannot pick up passengers." },
			{ Messages.ValidationMessage.CANNOT_PICKUP_PEDESTRIAN_NOT_FOUND_IN_WAITING_QUEUE.getKey(),
					"Pedestrian 'id: %d' is not in the queue waiting for the elevator '%s' on the current level and cannot be picked up by it." },
			{ Messages.ValidationMessage.ELEVATOR_CANNOT_TRANSFER_A_GROUP_OF_THIS_SIZE.getKey(),
					"Elevator '%s' cannot transfer a group of this size. Consider transferring individual pedestrians by disassembling the group with PedGroupDisassemble block." },

			{ Messages.ScaleType.LINEAR.getKey(), "Linear" },
			{ Messages.ScaleType.LOGARITHMIC.getKey(), "Logarithmic" },
			{ Messages.ScaleType.CUSTOM.getKey(), "Custom" },

			{ Messages.GroupFormation.SWARM.getKey(), "Swarm" },
			{ Messages.GroupFormation.FRONT.getKey(), "Front" },
			{ Messages.GroupFormation.CHAIN.getKey(), "Chain" },

			{ Messages.BatchCriterion.SIZE_REACHED.getKey(), "On size reached" },
			{ Messages.BatchCriterion.TIMEOUT.getKey(), "On timeout" },
			{ Messages.BatchCriterion.TIME_GAP.getKey(), "On time gap" },

			{ Messages.ServiceGroupBehavior.INDIVIDUAL_SERVING.getKey(), "All group members are serviced individually" },
			{ Messages.ServiceGroupBehavior.ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA.getKey(),
					"Only one member is serviced, others wait in a waiting area" },
			{ Messages.ServiceGroupBehavior.ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE.getKey(),
					"Only one member is serviced, others wait in a queue" },

			{ Messages.QueueChoicePolicy.SHORTEST_QUEUE.getKey(), "Shortest queue" },
			{ Messages.QueueChoicePolicy.CLOSEST_QUEUE.getKey(), "Closest queue" },
			{ Messages.QueueChoicePolicy.CUSTOM.getKey(), "Other" },

			{ Messages.EscalatorChoicePolicy.CLOSEST_QUEUE.getKey(), "Closest queue" },
			{ Messages.EscalatorChoicePolicy.CUSTOM.getKey(), "Other" },

			{ Messages.DelayType.TIMEOUT.getKey(), "On delay time expiry" },
			{ Messages.DelayType.MANUAL.getKey(), "On free() function call" },

			{ Messages.DelayStartsWhen.SINCE_ENTER_BLOCK.getKey(), "Pedestrian enters the object" },
			{ Messages.DelayStartsWhen.SINCE_BEGIN_WAIT.getKey(), "Pedestrian stops at the point" },
			{ Messages.DelayStartsWhen.SINCE_MANUAL_CALL.getKey(), "User calls activate() function" },

			{ Messages.ArrivalType.RATE.getKey(), "Rate" },
			{ Messages.ArrivalType.INTERARRIVAL_TIME.getKey(), "Interarrival time" },
			{ Messages.ArrivalType.RATE_SCHEDULE.getKey(), "Rate schedule" },
			{ Messages.ArrivalType.ARRIVAL_SCHEDULE.getKey(), "Arrival schedule" },
			{ Messages.ArrivalType.MANUAL.getKey(), "User calls inject() function" },

			{ Messages.AttractorChoice.NONE.getKey(), "None" },
			{ Messages.AttractorChoice.RANDOM.getKey(), "Random" },
			{ Messages.AttractorChoice.FREE.getKey(), "Free" },
			{ Messages.AttractorChoice.CUSTOM.getKey(), "Custom" },

			{ Messages.WarningMessage.RESTRICTED_AREAS_ARE_USED_WITH_GROUPS.getKey(),
					"Restricted area may handle groups incorrectly. We recommend disassembling groups before they enter restricted areas and reassemble them afterwards." },
			{ Messages.WarningMessage.LEVELS_IN_MAY_CONTAIN_ERROR_AND_HAVE_THE_SAME_Z_COORDINATE.getKey(),
					"\"Levels\" property of elevator '%s' may contain error: '%s' and '%s' have the same Z-coordinate." },
			{ Messages.WarningMessage.AGENTS_THAT_ARE_SPECIFIED_AS_FLOORS_FOR_THE_ELEVATOR_HAVE_DIFFERENT_SCALE_THAT_MAY_CAUSE_ERRORS_CONSIDER_USING_THE_SAME_SCALE.getKey(),
					"Agents that are specified as levels for the elevator '%s' have different scale that may cause errors. Consider using the same scale." },
			{ Messages.WarningMessage.ELEVATOR_IS_MOVING_AND_CANNOT_DROP_OFF_PASSENGERS.getKey(),
					"Elevator '%s' is moving and cannot drop off passengers." },
			{ Messages.WarningMessage.PED_IS_ALREADY_BEING_DROPPED_OFF.getKey(),
					"Pedestrian 'id: %d' is already being dropped off." },
			{ Messages.WarningMessage.ELEVATOR_IS_MOVING_AND_CANNOT_PICK_UP_PASSENGERS.getKey(),
					"Elevator '%s' is moving and cannot pick up passengers." },
			{ Messages.WarningMessage.PED_IS_ALREADY_BEING_PICKED_UP.getKey(),
					"Pedestrian 'id: %d' is already being picked up." },
			{ Messages.WarningMessage.ELEVATOR_BECAME_IDLE_WHILE_AGENTS_STILL_INSIDE.getKey(),
					"Elevator became idle while agents still inside." },
			{ Messages.WarningMessage.ELEVATOR_WON_T_BE_USED_PEDESTRIAN_IS_ALREADY_LOCATED_ON_THE_TARGET_LEVEL.getKey(),
					"Elevator '%s' will not be used: the pedestrian 'id: %d' is already located on the target level." },
			{ Messages.WarningMessage.PEDESTRIAN_ID_ENTERED_UNAVAILABLE_RESITRICTED_AREA_AT_ELEVATOR_EXIT.getKey(),
					"The number of pedestrians inside the area '%s' exceeds the capacity or throughput restriction: some pedestrians entered the area from the elevator '%s'." },
			{ Messages.WarningMessage.PEDESTRIAN_ID_CANNOT_ENTER_RESITRICTED_AREA_AT_ELEVATOR_EXIT.getKey(),
					"The pedestrian 'id: %d' cannot leave the elevator '%s': the adjacent area '%s' has restrictions. The elevator will wait until the pedestrian leaves it." },
			{ Messages.WarningMessage.ELEVATOR_ALREADY_ON_TARGET_FLOOR.getKey(),
					"moveTo() function call is ignored and elevator keeps current control mode: elevator '%s' is already on the target floor." },
			{ Messages.WarningMessage.ELEVATOR_CANNOT_PICKUP_PART_OF_THE_GROUP.getKey(),
					"Pedestrian '%s' from group '%s' will not be transferred by the elevator '%s': elevator cannot transfer only part of the group. Consider disassembling the group with PedGroupDisassemble block or specifying all group members in pickUpPeds() method." },
			{ Messages.WarningMessage.ELEVATOR_CANNOT_DROPOFF_PART_OF_THE_GROUP.getKey(),
					"Pedestrian '%s' from group '%s' will not leave the elevator '%s': elevator cannot drop off only part of the group. Consider disassembling the group with PedGroupDisassemble block before picking up the group or specifying all group members in dropOffPeds() method." },
			{ Messages.WarningMessage.ELEVATOR_IGNORES_RESTRICTED_AREAS_AT_EXIT.getKey(),
					"Restricted areas at elevator exit currently are not supported: pedestrian has entered area '%s' despite the restriction." },
			{ Messages.WarningMessage.CANNOT_CHANGE_ELEVATOR_DOOR_AVAILABILITY.getKey(),
					"It is not possible to change availability of the door of the elevator '%s' on the level '%s' because it is blocked by the wall." },
			{ Messages.WarningMessage.ELEVATOR_CANNOT_CANCEL_ALL.getKey(),
					"It is not possible to cancel the process of pedestrians that are already located inside elevator. Consider using remove() or dropOffPeds() functions of the Elevator markup shape." },

			{ Messages.ErrorMessage.ERROR_PLE_BLOCK_COUNT.getKey(), new PackedText(new long[]
			// ERROR_PLE_BLOCK_COUNT
			{ -5328606674534214977L, -6657350903832421293L, -2860456316036190069L, 6957434721786256780L,
					1260800171243449172L, -4947778843575360429L, 6146741542836746308L, -2567321297662655295L,
					-1012139199367478407L, -3691526171276741281L, 255797180160047692L, 5359939959794098026L,
					2325282768988995314L, -4312240151720047838L }).toString() },
			{ Messages.ErrorMessage.ERROR_PLE_UNSUPPORTED_BLOCKS.getKey(), new PackedText(new long[]
			// ERROR_PLE_UNSUPPORTED_BLOCKS
			{ -7613167554406590706L, 6937904566222590460L, 5160180840403772602L, -4288845774781162924L,
					5903757707942188918L, 1553604700802626193L, 6662887808289008772L, 2238267223294669054L,
					3353629971505231416L, -1867674467845381027L }).toString() },
			{ Messages.ErrorMessage.ERROR_PLE_BLOCK_TOTAL_COUNT.getKey(), new PackedText(new long[]
			// ERROR_PLE_BLOCK_TOTAL_COUNT
			{ -5971350956710843011L, -914988818753386746L, 1479988214360310294L, -237908116285993103L,
					459024263647744440L, 7804367989830612773L, -3467119876253765995L, 2179754938669025979L,
					-3879516724886941718L, 2139248153100101666L, 2306945186187268507L, -6008218517868574847L })
							.toString() },
			{ Messages.ErrorMessage.ERROR_PLE_SIMULATION_TIME.getKey(), new PackedText(new long[]
			// ERROR_PLE_SIMULATION_TIME
			{ -953920314965030563L, -8962223016923645306L, 7980225510369180095L, 2697387473645366170L,
					-7434940092256210986L, -5409479812063130171L, 2579200898014352002L, 8294692247270079866L,
					-958766462186506477L, -3197532011838451672L, 4807551094331239521L, -8758042982839083498L,
					5335687381682440806L, -1258090298783476639L, 7781213480103133619L, 3070100543134046051L,
					8885695234262295183L }).toString() },
			{ Messages.ErrorMessage.ERROR_NOT_AVAILABLE.getKey(), new PackedText(new long[]
			// ERROR_NOT_AVAILABLE
			{ -933137722943634932L, -3791487991569749029L, 4416023547145986345L, -4275281294084905963L,
					221027927541851082L, 2948690851826261223L, -5830124106475986919L, -4135402633840378603L,
					970602543658171902L, -3012694765621598475L }).toString() },

			{ Messages.BlockName.AREA_DESCRIPTOR.getKey(), "%s : PedAreaDescriptor\n   Peds in area:  %d" },
			{ Messages.BlockName.AREA_DESCRIPTOR_MAXIMUM_SPEED.getKey(), "\n   Maximum speed: %.2f" },
			{ Messages.BlockName.AREA_DESCRIPTOR_SPEED_FACTOR.getKey(), "\n   Speed factor:  %.2f" },
			{ Messages.BlockName.AREA_DESCRIPTOR_MOVING_SPEED.getKey(), "\n   Moving speed:  %.2f" },
			{ Messages.BlockName.AREA_DESCRIPTOR_THROUGHPUT.getKey(), "\n   Throughput:    %.2f" },
			{ Messages.BlockName.CHANGE_GROUND.getKey(), "%s : PedChangeLevel\n   In:       %d\n   Out:      %d\n   Contains: %d" },
			{ Messages.BlockName.DENSITY_MAP.getKey(), "%s : PedDensityMap\n   Attenuation:      %b\n   Transparensy:     %.2f\n   Critical density: %.2f\n   Color scheme:     %s" },
			{ Messages.BlockName.ENTER.getKey(), "%s : PedEnter\n   In:                     %d\n   Out:                    %d\n   Contains:               %d\n   Pedestrian count:       %d" },
			{ Messages.BlockName.ENTER_GROUPS.getKey(), "\n   Group assembled:        %d\n   Grouping mode:          %s\n   Group formation:        %s\n   Group service behavior: %s\n   Group solid cancelling: %b" },
			{ Messages.BlockName.EXIT.getKey(), "%s : PedExit\n   In:       %d\n   Out:      %d\n   Contains: %d" },
			{ Messages.BlockName.GO_TO.getKey(), "%s : PedGoTo\n   In:              %d\n   Out:             %d\n   Cancel:          %d\n   Contains:        %d\n   Reach tolerance: %.2f" },
			{ Messages.BlockName.GROUP_ASSEMBLE.getKey(), "%s : PedGroupAssemble\n   In:                     %d\n   Out:                    %d\n   Cancel:                 %d\n   Contains:               %d\n   Group assembled:        %d\n   Grouping mode:          %s\n   Group formation:        %s\n   Group service behavior: %s" },
			{ Messages.BlockName.GROUP_CHANGE_FORMATION.getKey(), "%s : PedGroupChangeFormation\n   In:              %d\n   Out:             %d\n   Group formation: %s" },
			{ Messages.BlockName.GROUP_DISASSEMBLE.getKey(), "%s : PedGroupDisassemble\n   In:                 %d\n   Out:                %d\n   Group disassembled: %d" },
			{ Messages.BlockName.SERVICE.getKey(), "%s : PedService\n   In:                  %d\n   Out:                 %d\n   Cancel:              %d\n   Contains:            %d\n   Markup:              %s\n   Queue choice policy: %s" },
			{ Messages.BlockName.ESCALATOR.getKey(), "%s : PedEscalator\n   In:                      %d\n   Out:                     %d\n   Cancel:                  %d\n   Contains:                %d\n   Markup:                  %s\n   Escalator choice policy: %s" },
			{ Messages.BlockName.ELEVATOR.getKey(), "%s : PedElevator\n   In:                      %d\n   Out:                     %d\n   Cancel:                  %d\n   Timeout:                 %d\n   Contains:                %d" },
			{ Messages.BlockName.SETTINGS.getKey(), settingsSummaryFormat },
			{ Messages.BlockName.SETTINGS_SD.getKey(), "%s : PedSettings\n   Pedestrian count: %d\n   Group count:      %d\n   Time step:        %.2f\n   Social Distance   %.2f" },

			{ Messages.BlockName.SINK.getKey(), "%s : PedSink\n   In: %d" },
			{ Messages.BlockName.SOURCE.getKey(), "%s : PedSource\n   Out:                    %d\n   Contains:               %d\n   Pedestrian count:       %d" },
			{ Messages.BlockName.SOURCE_GROUPS.getKey(), "\n   Group assembled:        %d\n   Group formation:        %s\n   Group service behavior: %s\n   Group solid cancelling: %b" },
			{ Messages.BlockName.SOURCE_ARRIVAL.getKey(), "\n   Arrive according to:    %s" },
			{ Messages.BlockName.SOURCE_ARRIVAL_RATE.getKey(), "\n   Rate:                   %.2f" },
			{ Messages.BlockName.SOURCE_MAXIMUM_ARRIVALS.getKey(), "\n   Maximum arrivals:       %d" },

			{ Messages.BlockName.WAIT.getKey(), "%s : PedWait\n   In:               %d\n   Out:              %d\n   Cancel:           %d\n   Contains:         %d\n   Use attractors:   %s\n   Delay ends:       %s" },
			{ Messages.BlockName.WAIT_DELAY_STARS_WHEN.getKey(), "\n   Delay start when: %s" },
			{ Messages.BlockName.WAIT_CAPACITY.getKey(), "\n   Capacity:         %d" },
			{ Messages.BlockName.WAIT_TOUCH_TOLERANCE.getKey(), "\n   Touch tolerance:  %.2f" } };


}
