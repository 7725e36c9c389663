/*
 * Russian translations of the rack storage module's error and reservation messages, kept as a
 * ListResourceBundle table. Each row maps a key taken from a StorageMessages constant to a format
 * template whose %s placeholders are filled in order, as lookupFormatted in the Chinese bundle
 * does with String.format. ResourceBundle calls getContents to build its key map and then answers
 * getString lookups from that map. The keys match the Chinese bundle row for row, so the same key
 * resolves in either language.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.MireMexInternalAPI;

import java.util.ListResourceBundle;

/**
 * With the _ru suffix, ResourceBundle.getBundle picks this class for Russian locales when the base
 * name is RackModuleResourceBundle, which is the name the Chinese bundle's static block loads.
 */
@MireMexInternalAPI
public class RackModuleResourceBundle_ru extends ListResourceBundle
{
    /**
     * Rows are {key, template} pairs, and each key appears once. The number of %s in a template
     * must match the arguments supplied at format time. For example,
     * CANNOT_BE_STORED_HAS_ALREADY_RESERVED takes three: the agent, the requested range and the
     * range already reserved for it. Keys from StorageError and ReservationError share this one
     * table.
     */
    private Object[][] contents = {
        { StorageMessages.StorageError.INVALID_RANGE_ADDRESS.getKey(),
                "Неправильный адрес [%s]. Этот диапазон не существует." },
        { StorageMessages.StorageError.INVALID_CELL_ADDRESS.getKey(),
                "Неправильный адрес [%s]. Эта ячейка не существует." },

        { StorageMessages.StorageError.CANNOT_BE_STORED_HAS_ALREADY_RESERVED.getKey(),
                "Ошибка размещения: агент [%s] не может быть размещен в ячейках из диапазона [%s], " +
                        "потому что для него уже был зарезервирован диапазон ячеек [%s]." },

        { StorageMessages.StorageError.CANNOT_BE_STORED_NO_AVAILABLE.getKey(),
                "Ошибка размещения: агент [%s] не может быть размещен, потому что все ячейки в заданном диапазоне [%s]" +
                        " уже заняты или зарезервированы." },

        { StorageMessages.StorageError.RANGE_HAS_NO_RESERVABLE_CELLS.getKey(),
                "Ошибка резервирования: все ячейки в заданном диапазоне [%s] уже заняты или зарезервированы." },

        { StorageMessages.StorageError.RESERVATION_FOR_AGENT_NOT_FOUND_INSIDE.getKey(),
                "Резервирование для агента [%s] не найдено на складе [%s]." },

        { StorageMessages.StorageError.NO_AVAILABLE_CELLS.getKey(),
                "Нет свободных ячеек: ячейки либо заняты, либо к ним нет доступа, поскольку ячейки перед ними заняты." },
        { StorageMessages.StorageError.THERE_ARE_NO_AVAILABLE_CELLS_IN_RANGE.getKey(),
            "Нет свободных ячеек в [%s]." },

        { StorageMessages.ReservationError.CELL_IS_NOT_RESERVED.getKey(),
                "Ячейка [%s] не зарезервирована." },
        { StorageMessages.StorageError.CELL_ALREADY_RESERVED.getKey(),
                "Ошибка резервирования ячейки: ячейка [%s] уже зарезервирована." },
        { StorageMessages.ReservationError.CANNOT_CANCEL_IMPLICIT_RESERVATION.getKey(),
                "cell.cancelReservation() отменяет резервирование только конкретной ячейки. \u00bbспользуйте функцию " +
                        "storage.cancelReservation(agent) элемента Storage." },

        { StorageMessages.StorageError.CANNOT_STORE_CELL_ALREADY_OCCUPIED_BY_AGENT.getKey(),
                "Ошибка размещения: ячейка [%s] уже занята агентом [%s]." },

        { StorageMessages.StorageError.CANNOT_STORE_CELL_ALREADY_RESERVED_BY_AGENT.getKey(),
                "Ошибка размещения: ячейка [%s] уже зарезервирована под агента [%s]." },

        { StorageMessages.StorageError.CANNOT_STORE_AGENT_ALREADY_RESERVED_ANOTHER.getKey(),
                "Ошибка размещения: агент [%s] уже зарезервировал другую ячейку [%s] и не может быть размещен здесь." },

        { StorageMessages.StorageError.CANNOT_STORE_WITHOUT_VIOLATION_OF_ANOTHER_RESERVATIONS.getKey(),
                "Ошибка размещения: размещение агента в ячейке [%s] идет вразрез с предварительным резервированием. " +
                "Используйте функции storage.cancelReservation(...), чтобы отменить ненужные резервирования." },

        { StorageMessages.StorageError.CANNOT_RETRIEVE_CELL_IS_EMPTY.getKey(),
                "Ошибка извлечения: ячейка [%s] пустая." },
        { StorageMessages.StorageError.CANNOT_RETRIEVE_AGENT_NOT_STORED_IN_THE_STORAGE.getKey(),
                "Ошибка извлечения: агент [%s] не найден на складе [%s]." },
        { StorageMessages.StorageError.CANNOT_RETRIEVE_RANGE_IS_EMPTY.getKey(),
                "Ошибка извлечения: заданный диапазон ячеек [%s] пустой." },

        { StorageMessages.StorageError.CELL_CANNOT_BE_DEACTIVATED_CAUSE_RESERVED.getKey(),
                "Ячейку [%s] нельзя деактивировать, потому что в ней уже размещен агент или она зарезервирована." },

        { StorageMessages.StorageError.INVALID_PARAMETER_VALUE.getKey(),
            "У параметра [%s] недопустимое значение: [%s]." }


    };

    /**
     * ListResourceBundle calls this when it first needs the key map and reads the pairs from the
     * array it returns.
     */
    @Override
    protected Object[][] getContents()
    {
        // Returns the instance's own array, not a copy.
        return contents;
    }
}
