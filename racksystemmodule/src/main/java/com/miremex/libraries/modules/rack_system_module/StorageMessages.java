/*
 * Supplies error keys for rack storage and reservation failures. Each enum constant carries a
 * numeric string key taken from one shared counter. The ErrorMessage interface turns a key into
 * text through RackModuleResourceBundle, either as a plain lookup or formatted with arguments.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.MireMexInternalAPI;

@MireMexInternalAPI
final class StorageMessages {

    /**
     * Both enums share this counter. Each constant takes the next value when its enum class is
     * initialized, so keys follow declaration order inside an enum and depend on which enum is
     * loaded first.
     */
    private static int counter = 0;

    /**
     * Returns the current counter value as a decimal string and then increments it, so the first
     * call yields "0".
     */
    static String nextId() {
        return String.valueOf(counter++);
    }

    enum StorageError implements ErrorMessage {

        INVALID_RANGE_ADDRESS(nextId()),
        INVALID_CELL_ADDRESS(nextId()),
        CANNOT_BE_STORED_HAS_ALREADY_RESERVED(nextId()),
        CANNOT_BE_STORED_NO_AVAILABLE(nextId()),
        RANGE_HAS_NO_RESERVABLE_CELLS(nextId()),
        RESERVATION_FOR_AGENT_NOT_FOUND_INSIDE(nextId()),
        NO_AVAILABLE_CELLS(nextId()),
        THERE_ARE_NO_AVAILABLE_CELLS_IN_RANGE(nextId()),
        CELL_ALREADY_RESERVED(nextId()),
        CANNOT_STORE_CELL_ALREADY_OCCUPIED_BY_AGENT(nextId()),
        CANNOT_STORE_CELL_ALREADY_RESERVED_BY_AGENT(nextId()),
        CANNOT_STORE_AGENT_ALREADY_RESERVED_ANOTHER(nextId()),
        CANNOT_STORE_WITHOUT_VIOLATION_OF_ANOTHER_RESERVATIONS(nextId()),
        CANNOT_RETRIEVE_CELL_IS_EMPTY(nextId()),
        CANNOT_RETRIEVE_AGENT_NOT_STORED_IN_THE_STORAGE(nextId()),
        CANNOT_RETRIEVE_RANGE_IS_EMPTY(nextId()),
        CELL_CANNOT_BE_DEACTIVATED_CAUSE_RESERVED(nextId()),
        INVALID_PARAMETER_VALUE(nextId());

        private final String message;

        StorageError(String message) {
            this.message = message;
        }

        @Override
        public String getKey() {
            return message;
        }

    }

    enum ReservationError implements ErrorMessage {

        CANNOT_CANCEL_IMPLICIT_RESERVATION(nextId()),
        CELL_IS_NOT_RESERVED(nextId());

        private final String message;

        ReservationError(String message) {
            this.message = message;
        }

        @Override
        public String getKey() {
            return message;
        }

    }

    @MireMexInternalAPI
    interface ErrorMessage {
        String getKey();

        /**
         * Looks the key up in the rack module resource bundle; formatMessage does the same and
         * substitutes the given arguments.
         */
        default String getLocalizedMessage() {
            return RackModuleResourceBundle.getResourceString(getKey());
        }

        default String formatMessage(Object... args){
            return RackModuleResourceBundle.format(getKey(), args);
        }
    }

}
