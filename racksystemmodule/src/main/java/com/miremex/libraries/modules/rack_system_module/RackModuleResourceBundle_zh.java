/*
 * Chinese translations of the same storage message keys, plus a class-wide bundle that package
 * code reads through lookup and lookupFormatted. The class initializer loads that bundle once
 * under the base name RackModuleResourceBundle for the default locale. If loading throws, it
 * substitutes a bundle that echoes each key in angle brackets. The helpers therefore answer from
 * whichever locale bundle getBundle chose, not from this class's own table. Because the static
 * block runs during class initialization, the shared bundle is set before either helper can run.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.MireMexInternalAPI;

import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

@MireMexInternalAPI
public class RackModuleResourceBundle_zh extends ListResourceBundle {
    /**
     * Assigned exactly once, in the static block, to either the loaded bundle or the fallback.
     */
    private static final ResourceBundle bundle;
    /**
     * Returns the raw template for a key. With the fallback bundle, key "K" gives "<K>". With a
     * loaded bundle that lacks the key, getString throws MissingResourceException.
     */
    static String lookup(final String s) {
        return bundle.getString(s);
    }

    /**
     * Fills the template's %s slots in order. Under Chinese, INVALID_CELL_ADDRESS with "A1" gives
     * "无效地址[A1]。这个单元格不存在。". Fallback templates have no slots, so String.format ignores the
     * arguments.
     */
    static String lookupFormatted(final String s, final Object... array) {
        return String.format(lookup(s),array);
    }

    /**
     * Same keys and argument order as the Russian table, so one formatted call works against
     * either bundle.
     */
    private Object[][] contents = {
            { StorageMessages.StorageError.INVALID_RANGE_ADDRESS.getKey(), "无效地址[%s]。这个范围不存在。" },
            { StorageMessages.StorageError.INVALID_CELL_ADDRESS.getKey(), "无效地址[%s]。这个单元格不存在。" },

            { StorageMessages.StorageError.CANNOT_BE_STORED_HAS_ALREADY_RESERVED.getKey(),
                    "存储时出现异常：[%s]无法放置在单元格的范围[%s]因为有已经保留的单元格范围[%s]。" },

            { StorageMessages.StorageError.CANNOT_BE_STORED_NO_AVAILABLE.getKey(),
                    "存储时出现异常：[%s]无法存储因为指定的单元格范围[%s]中的所有单元格都或被占用或被预定。" },

            { StorageMessages.StorageError.RANGE_HAS_NO_RESERVABLE_CELLS.getKey(),
                    "预定时发生错误：指定范围[%s]中的所有单元格都或被占用或已经被预定。" },

            { StorageMessages.StorageError.RESERVATION_FOR_AGENT_NOT_FOUND_INSIDE.getKey(),
                    "[%s]的预定在[%s]未找到。" },

            { StorageMessages.StorageError.NO_AVAILABLE_CELLS.getKey(),
                    "无法获得空闲单元格：单元格或被占用或无法进入因为它们前面的单元格被占用。" },
            { StorageMessages.StorageError.THERE_ARE_NO_AVAILABLE_CELLS_IN_RANGE.getKey(),
                    "[%s]中没有可用的单元格。" },

            { StorageMessages.ReservationError.CELL_IS_NOT_RESERVED.getKey(),
                    "单元格[%s]未预定。" },
            { StorageMessages.StorageError.CELL_ALREADY_RESERVED.getKey(),
                    "单元格预定时出现异常：单元格[%s]已经被预定。" },
            { StorageMessages.ReservationError.CANNOT_CANCEL_IMPLICIT_RESERVATION.getKey(),
                    "cell.cancelReservation()只取消特定单元格的预定。考虑使用Storage的storage.cancelReservation(agent)方法代替。" },

            { StorageMessages.StorageError.CANNOT_STORE_CELL_ALREADY_OCCUPIED_BY_AGENT.getKey(),
                    "存储时出现异常。单元格[%s]已经被 [%s]占用。" },

            { StorageMessages.StorageError.CANNOT_STORE_CELL_ALREADY_RESERVED_BY_AGENT.getKey(),
                    "存储时出现异常。单元格[%s]已经被 [%s]预定。" },

            { StorageMessages.StorageError.CANNOT_STORE_AGENT_ALREADY_RESERVED_ANOTHER.getKey(),
                    "存储时出现异常：[%s]已经预定不同的[%s]无法存储在这里。" },

            { StorageMessages.StorageError.CANNOT_STORE_WITHOUT_VIOLATION_OF_ANOTHER_RESERVATIONS.getKey(),
                    "存储时出现异常：存储智能体在[%s]会违法之前的预定。考虑使用storage.cancelReservation(...)应用程序接口取消不必要的预定。" },

            { StorageMessages.StorageError.CANNOT_RETRIEVE_CELL_IS_EMPTY.getKey(), "取出时出现异常：[%s]为空。" },
            { StorageMessages.StorageError.CANNOT_RETRIEVE_AGENT_NOT_STORED_IN_THE_STORAGE.getKey(), "取出时出现异常: [%s]在 [%s]未找到。" },
            { StorageMessages.StorageError.CANNOT_RETRIEVE_RANGE_IS_EMPTY.getKey(),
                    "取出时出现异常: 指定范围[%s]为空。" },

            { StorageMessages.StorageError.CELL_CANNOT_BE_DEACTIVATED_CAUSE_RESERVED.getKey(),
                    "[%s]无法停用因为它包含智能体或被预定。" },

            { StorageMessages.StorageError.INVALID_PARAMETER_VALUE.getKey(),
                    "参数[%s]有受限制的值： [%s]。" }
    };

    @Override
    protected Object[][] getContents()
    {
        return this.contents;
    }

    static
    {
        // A local variable lets both the try and the catch branch assign it, so the final field
        // gets a single definite assignment.
        ResourceBundle b;
        try
        {
            // Uses the default locale, so the result may be this class, the Russian bundle or the
            // base bundle.
            b = ResourceBundle.getBundle( RackModuleResourceBundle.class.getCanonicalName() );
        }
        catch( Exception e )
        {
            // Reports the failure on stderr and keeps going instead of failing class
            // initialization.
            System.err.println( String.format( "Error: couldn't load resources of Rack Module: %s: %s",
                    e.getClass().getName(), e.getMessage() ) );
            b = new ResourceBundle()
            {
                @Override
                public Enumeration<String> getKeys()
                {
                    return null;
                }

                @Override
                protected Object handleGetObject( String key )
                {
                    // Every key resolves, so lookups never throw, and the bracketed key shows
                    // which message was missing.
                    return "<" + key + ">";
                }

                @Override
                public String toString()
                {
                    // Gives the fallback bundle a recognisable name when it is printed.
                    return "NONEXISTENT_BUNDLE";
                }
            };
        }
        bundle = b;
    }
}
