package com.miremex.libraries.fluid;

import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Keys of the fluid library messages and their lookup. The texts are in the locale bundles
 * (Messages_ru, Messages_zh); the bundles and the blocks name the same message under different
 * constants, so those constants share one key. Without a text for the locale a message reads as its
 * key followed by its arguments.
 */
final class Messages {

    private static final String BUNDLE = Messages.class.getName();

    // Keys, under the names the bundle rows use
    static final String NAN_VALUE = "NAN_VALUE";
    static final String MUST_BE_POSITIVE = "MUST_BE_POSITIVE";
    static final String NEGATIVE_RATE = "NEGATIVE_RATE";
    static final String INVALID_PRIORITY = "INVALID_PRIORITY";
    static final String NEGATIVE_AMOUNT = "NEGATIVE_AMOUNT";
    static final String NON_POSITIVE_FRACTION = "NON_POSITIVE_FRACTION";
    static final String NEGATIVE_FRACTION = "NEGATIVE_FRACTION";
    static final String AMOUNT_EXCEEDS_CAPACITY = "AMOUNT_EXCEEDS_CAPACITY";
    static final String NEGATIVE_DELAY_TIME = "NEGATIVE_DELAY_TIME";
    static final String NON_POSITIVE_CAPACITY = "NON_POSITIVE_CAPACITY";
    static final String NON_POSITIVE_AMOUNT = "NON_POSITIVE_AMOUNT";
    static final String CAPACITY_BELOW_AMOUNT = "CAPACITY_BELOW_AMOUNT";
    static final String NULL_BLOCK = "NULL_BLOCK";
    static final String PRIORITY_BATCH_ONLY_IN_PRIORITY_MODE = "PRIORITY_BATCH_ONLY_IN_PRIORITY_MODE";
    static final String INVALID_MODE = "INVALID_MODE";
    static final String NON_POSITIVE_FLUSH_AMOUNT = "NON_POSITIVE_FLUSH_AMOUNT";
    static final String UPDATE_AMOUNTS_TANK_NOT_EMPTY = "UPDATE_AMOUNTS_TANK_NOT_EMPTY";
    static final String UNLIMITED_PORT_RATE = "UNLIMITED_PORT_RATE";
    static final String AMOUNT_BELOW_TOLERANCE = "AMOUNT_BELOW_TOLERANCE";
    static final String CAPACITY_BELOW_TOLERANCE = "CAPACITY_BELOW_TOLERANCE";
    static final String RATE_BELOW_TOLERANCE = "RATE_BELOW_TOLERANCE";
    static final String RATE_RESET_TO_ZERO = "RATE_RESET_TO_ZERO";
    static final String CONVEYOR_RATE_RESET_TO_ZERO = "CONVEYOR_RATE_RESET_TO_ZERO";
    static final String CONVEYOR_AMOUNT_LOST = "CONVEYOR_AMOUNT_LOST";
    static final String INVALID_BATCH_INDEX = "INVALID_BATCH_INDEX";
    static final String NULL_BATCH = "NULL_BATCH";
    static final String NULL_BATCH_COLOR = "NULL_BATCH_COLOR";
    static final String LIBRARY_NOT_INITIALIZED = "LIBRARY_NOT_INITIALIZED";
    static final String CANNOT_CHANGE_DYNAMICALLY = "CANNOT_CHANGE_DYNAMICALLY";
    static final String CANNOT_CHANGE_AT_RUNTIME = "CANNOT_CHANGE_AT_RUNTIME";
    static final String INVALID_INPUT_INDEX = "INVALID_INPUT_INDEX";
    static final String ALREADY_CONNECTED = "ALREADY_CONNECTED";
    static final String CANNOT_CONNECT = "CANNOT_CONNECT";
    static final String CAN_CONNECT_ONLY_TO = "CAN_CONNECT_ONLY_TO";
    static final String CONVEYOR_REQUIRED_FOR_LENGTH = "CONVEYOR_REQUIRED_FOR_LENGTH";
    static final String INVALID_AMOUNT_TYPE = "INVALID_AMOUNT_TYPE";
    static final String INCOMPATIBLE_VOLUME_AND_MASS = "INCOMPATIBLE_VOLUME_AND_MASS";
    static final String AMOUNT_TYPES_MISMATCH = "AMOUNT_TYPES_MISMATCH";
    static final String FEATURE_MISSING = "FEATURE_MISSING";
    static final String NEUTRAL_TIME_LIMIT = "NEUTRAL_TIME_LIMIT";
    static final String PROPORTIONAL_TIME_LIMIT = "PROPORTIONAL_TIME_LIMIT";
    static final String PRIORITY_TIME_LIMIT = "PRIORITY_TIME_LIMIT";
    static final String FIRST_PACKED_MESSAGE = FEATURE_MISSING;
    static final String SECOND_PACKED_MESSAGE = NEUTRAL_TIME_LIMIT;
    static final String THIRD_PACKED_MESSAGE = PROPORTIONAL_TIME_LIMIT;
    static final String FOURTH_PACKED_MESSAGE = PRIORITY_TIME_LIMIT;

    // The same keys under the names the blocks use
    static final String NON_NEGATIVE_EXPECTED = NEGATIVE_RATE;
    static final String NON_NEGATIVE_RATE_EXPECTED = NEGATIVE_AMOUNT;
    static final String NON_NEGATIVE_INT_EXPECTED = INVALID_PRIORITY;
    static final String NON_NEGATIVE_DOUBLE_EXPECTED = NEGATIVE_FRACTION;
    static final String NON_NEGATIVE_STRICT_EXPECTED = NEGATIVE_DELAY_TIME;
    static final String POSITIVE_EXPECTED = NON_POSITIVE_FRACTION;
    static final String POSITIVE_NUMBER_EXPECTED = MUST_BE_POSITIVE;
    static final String POSITIVE_STRICT_EXPECTED = NON_POSITIVE_CAPACITY;
    static final String POSITIVE_VALUE_EXPECTED = NON_POSITIVE_AMOUNT;
    static final String GREATER_THAN = AMOUNT_EXCEEDS_CAPACITY;
    static final String capacityNotAboveAmount = CAPACITY_BELOW_AMOUNT;
    static final String NULL_PARAMETER = NULL_BLOCK;
    static final String BATCH_PRIORITY_NEEDS_PRIORITY_MODE = PRIORITY_BATCH_ONLY_IN_PRIORITY_MODE;
    static final String UNSUPPORTED_PARAMETER_VALUE = INVALID_MODE;
    static final String NOTHING_TO_FLUSH = NON_POSITIVE_FLUSH_AMOUNT;
    static final String UPDATE_AMOUNTS_NOT_EMPTY = UPDATE_AMOUNTS_TANK_NOT_EMPTY;
    static final String RATE_TOO_HIGH = UNLIMITED_PORT_RATE;
    static final String TINY_VALUE = AMOUNT_BELOW_TOLERANCE;
    static final String TOO_SMALL_VALUE = CAPACITY_BELOW_TOLERANCE;
    static final String TINY_POSITIVE_VALUE = RATE_BELOW_TOLERANCE;
    static final String PROPORTIONAL_OUTPUT_ZERO_RATE = RATE_RESET_TO_ZERO;
    static final String ZERO_OUTPUT_WARNING = RATE_RESET_TO_ZERO;
    static final String INDEX_OUT_OF_RANGE = INVALID_BATCH_INDEX;
    static final String BATCH_POSITION_OUT_OF_RANGE = INVALID_BATCH_INDEX;
    static final String NULL_VALUE = NULL_BATCH;
    static final String NULL_COLOR = NULL_BATCH_COLOR;
    static final String NOT_INITIALIZED = LIBRARY_NOT_INITIALIZED;
    static final String ALREADY_INITIALIZED = CANNOT_CHANGE_DYNAMICALLY;
    static final String INT_OUT_OF_RANGE = INVALID_INPUT_INDEX;
    static final String PORT_ALREADY_CONNECTED = ALREADY_CONNECTED;
    static final String ENTER_ALREADY_CONNECTED = ALREADY_CONNECTED;
    static final String PORT_CONNECTED_TO_SAME_KIND = CANNOT_CONNECT;
    static final String PORT_CONNECTED_TO_WRONG_KIND = CAN_CONNECT_ONLY_TO;
    static final String INCOMPATIBLE_AMOUNT_TYPE = INVALID_AMOUNT_TYPE;
    static final String INCOMPATIBLE_AMOUNT_TYPES = INCOMPATIBLE_VOLUME_AND_MASS;

    // The same keys under the names of the Messages_zh rows, in the order of the bundle rows
    static final String a = NAN_VALUE, b = MUST_BE_POSITIVE, c = NEGATIVE_RATE, d = INVALID_PRIORITY,
            e = NEGATIVE_AMOUNT, f = NON_POSITIVE_FRACTION, g = NEGATIVE_FRACTION, h = AMOUNT_EXCEEDS_CAPACITY,
            i = NEGATIVE_DELAY_TIME, j = NON_POSITIVE_CAPACITY, k = NON_POSITIVE_AMOUNT, l = CAPACITY_BELOW_AMOUNT,
            m = NULL_BLOCK, n = PRIORITY_BATCH_ONLY_IN_PRIORITY_MODE, o = INVALID_MODE, p = NON_POSITIVE_FLUSH_AMOUNT,
            q = UPDATE_AMOUNTS_TANK_NOT_EMPTY, r = UNLIMITED_PORT_RATE, s = AMOUNT_BELOW_TOLERANCE,
            t = CAPACITY_BELOW_TOLERANCE, u = RATE_BELOW_TOLERANCE, v = RATE_RESET_TO_ZERO,
            w = CONVEYOR_RATE_RESET_TO_ZERO, x = CONVEYOR_AMOUNT_LOST, y = INVALID_BATCH_INDEX, z = NULL_BATCH,
            A = NULL_BATCH_COLOR, B = LIBRARY_NOT_INITIALIZED, C = CANNOT_CHANGE_DYNAMICALLY,
            D = CANNOT_CHANGE_AT_RUNTIME, E = INVALID_INPUT_INDEX, F = ALREADY_CONNECTED, G = CANNOT_CONNECT,
            H = CAN_CONNECT_ONLY_TO, I = CONVEYOR_REQUIRED_FOR_LENGTH, J = INVALID_AMOUNT_TYPE,
            K = INCOMPATIBLE_VOLUME_AND_MASS, L = AMOUNT_TYPES_MISMATCH, M = FIRST_PACKED_MESSAGE,
            N = SECOND_PACKED_MESSAGE;

    private Messages() {
    }

    /** The text of {@code key} in the default locale, or null if none is given there. */
    private static String text(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE, Locale.getDefault()).getString(key);
        } catch (MissingResourceException ex) {
            return null;
        }
    }

    /** The message of {@code key}; the key itself where the locale has no text. */
    static String get(String key) {
        String text = text(key);
        return text == null ? key : text;
    }

    /** The message of {@code key} with {@code args} put in its placeholders. */
    static String format(String key, Object... args) {
        String text = text(key);
        if (text == null) {
            return args.length == 0 ? key : key + " " + Arrays.toString(args);
        }
        return String.format(text, args);
    }
}
