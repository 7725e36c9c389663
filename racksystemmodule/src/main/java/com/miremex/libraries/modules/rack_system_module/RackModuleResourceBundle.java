/*
 * Supplies the rack module's English message templates, keyed by StorageMessages error keys, and
 * formats them with arguments. The bundle is loaded once when the class initializes. If loading
 * fails, a fallback answers every key with the key in angle brackets, so lookups still return a
 * string. format fills the template's %s slots with the given values in order.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.MireMexInternalAPI;

import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

@MireMexInternalAPI
public class RackModuleResourceBundle extends ListResourceBundle {
	/**
	 * Pairs of key and format string returned by getContents; each [%s] is filled in order by
	 * format, where missing arguments make String.format throw and extra ones are ignored.
	 */
	private Object[][] boundaryPaths = {
			{StorageMessages.StorageError.INVALID_RANGE_ADDRESS.getKey(), "Invalid address [%s]. This range doesn't exist."},
			{StorageMessages.StorageError.INVALID_CELL_ADDRESS.getKey(), "Invalid address [%s]. This cell doesn't exist."},
			{StorageMessages.StorageError.CANNOT_BE_STORED_HAS_ALREADY_RESERVED.getKey(), "Exception during storage: agent [%s] cannot be " +
					"placed in cells' range [%s] because it has already reserved cells range [%s]."},
			{StorageMessages.StorageError.CANNOT_BE_STORED_NO_AVAILABLE.getKey(), "Exception during storage: agent [%s] cannot be stored " +
					"because all cells in the specified cells' range [%s] are either occupied or reserved."},
			{StorageMessages.StorageError.RANGE_HAS_NO_RESERVABLE_CELLS.getKey(), "Error during reservation: all cells in the specified range "
					+ "[%s] are either occupied or reserved already."},
			{StorageMessages.StorageError.RESERVATION_FOR_AGENT_NOT_FOUND_INSIDE.getKey(), "Reservation for agent [%s] is not found in storage [%s]."},
			{StorageMessages.StorageError.NO_AVAILABLE_CELLS.getKey(), "Cannot get free cells: cells are either occupied or cannot be accessed because the cells in front of them are occupied."},

			{StorageMessages.StorageError.THERE_ARE_NO_AVAILABLE_CELLS_IN_RANGE.getKey(), "There are no available cells in [%s]."},

			// region Cell errors
			{StorageMessages.ReservationError.CELL_IS_NOT_RESERVED.getKey(), "Cell [%s] is not reserved."},
			{StorageMessages.StorageError.CELL_ALREADY_RESERVED.getKey(), "Exception during cell reservation: cell [%s] is already reserved."},
			{StorageMessages.ReservationError.CANNOT_CANCEL_IMPLICIT_RESERVATION.getKey(), "cell.cancelReservation() only cancels the reservation of a particular cell. " +
					"Consider using storage.cancelReservation(agent) method of Storage instead."},
			// endregion

			{StorageMessages.StorageError.CANNOT_STORE_CELL_ALREADY_OCCUPIED_BY_AGENT.getKey(), "Exception during storage: cell [%s] is already " +
					"occupied by agent [%s]."},
			{StorageMessages.StorageError.CANNOT_STORE_CELL_ALREADY_RESERVED_BY_AGENT.getKey(), "Exception during storage: cell [%s] is already " +
					"reserved by agent [%s]."},
			{StorageMessages.StorageError.CANNOT_STORE_AGENT_ALREADY_RESERVED_ANOTHER.getKey(), "Exception during storage: agent [%s] has already " +
					"reserved a different [%s] and cannot be stored here."},
			{StorageMessages.StorageError.CANNOT_STORE_WITHOUT_VIOLATION_OF_ANOTHER_RESERVATIONS.getKey(), "Exception during storage: storing agent " +
					"in cell [%s] will violate previous reservations. Consider using storage.cancelReservation(...) " +
					"API to cancel unnecessary reservations."},

			{StorageMessages.StorageError.CANNOT_RETRIEVE_CELL_IS_EMPTY.getKey(), "Exception during retrieval: cell [%s] is empty."},
			{StorageMessages.StorageError.CANNOT_RETRIEVE_AGENT_NOT_STORED_IN_THE_STORAGE.getKey(), "Exception during retrieval: agent [%s] is " +
					"not found in storage [%s]."},
			{StorageMessages.StorageError.CANNOT_RETRIEVE_RANGE_IS_EMPTY.getKey(), "Exception during retrieval: the specified cells' range [%s] is empty."},
			{StorageMessages.StorageError.CELL_CANNOT_BE_DEACTIVATED_CAUSE_RESERVED.getKey(), "Cell [%s] cannot be deactivated because it contains an agent or is reserved."},

			// region API errors
			{StorageMessages.StorageError.INVALID_PARAMETER_VALUE.getKey(), "Parameter [%s] has invalid value: [%s]."},
			// endregion
	};

	private static final ResourceBundle resourceBundle;

	static {
		ResourceBundle rb;
		try {
			// getBundle with this class's canonical name can resolve to this class itself, because
			// it is a ListResourceBundle with that base name.
			rb = ResourceBundle.getBundle(RackModuleResourceBundle.class.getCanonicalName());
		} catch (Exception e) {
			// A load failure is only printed to standard error; class initialization still
			// completes, using the fallback.
			System.err.println(
					String.format("Error: couldn't load resources of Rack Module: %s: %s",
							e.getClass().getName(),
							e.getMessage()));
			rb = new ResourceBundle() {
				@Override
				public Enumeration<String> getKeys() {
					return null;
				}

				@Override
				protected Object handleGetObject(String key) {
					// Never null, so getString does not throw for unknown keys while the fallback
					// is in use; for example, key K returns "<K>".
					return "<" + key + ">";
				}

				@Override
				public String toString() {
					return "NONEXISTENT_BUNDLE";
				}
			};
		}
		resourceBundle = rb;
	}

	/**
	 * Returns the string referenced by the keyword. When the resources couldn't be loaded,
	 * the generated string is of the form: {@code <keyword_name>}
	 *
	 * @param key The keyword that refers to a localized message text
	 */
	static String getResourceString(String key) {
		// With the normal bundle, a key that has no entry makes getString throw
		// MissingResourceException.
		return resourceBundle.getString(key);
	}

	static String format(String key, Object... args) {
		// Example: the INVALID_CELL_ADDRESS key with argument "A1" gives "Invalid address [A1].
		// This cell doesn't exist."; under the fallback, the template is only the bracketed key.
		return String.format(getResourceString(key), args);
	}

	@Override
	protected Object[][] getContents() {
		// Returns the same array on every call; ListResourceBundle builds its lookup table from
		// it.
		return boundaryPaths;
	}
}
