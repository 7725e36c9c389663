/*
 * Supplies the Russian texts for the fluid library's message keys as a list-based resource bundle.
 * Each entry pairs a key constant from Messages with a text that holds format placeholders such as
 * %s, %g and %d; the caller supplies the argument values in that order. The last four texts are
 * not written out: they are produced by building a PackedText from a long array and calling
 * toString on it. The standard resource-bundle lookup asks getContents for the table and builds
 * its key map from it, so the table is the only state the class holds.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.MireMexInternalAPI;

import java.util.ListResourceBundle;

/**
 * Russian bundle for the fluid messages. The _ru suffix on the class name is what lets
 * ResourceBundle.getBundle pick it for a Russian locale, so renaming the class or moving it to
 * another package would stop it being found. Because it is final and keeps no state beyond its
 * table, it behaves as a fixed set of translations.
 */
@MireMexInternalAPI
public final class Messages_ru extends ListResourceBundle {

    /**
     * Key/value table. Each row must have exactly two elements, the key first and the text second,
     * or the base class cannot read it. Because this is an instance field, every new bundle
     * instance builds the whole array again, including the four PackedText conversions, when it is
     * constructed. The texts must keep the same number, order and types of placeholders as the
     * other language bundles for the same key. For example, INVALID_INPUT_INDEX expects a name,
     * then three integers.
     */
    private Object[][] contents= {
            {Messages.NAN_VALUE, "%s не является действительным числом (NaN)"},
            {Messages.MUST_BE_POSITIVE, "%s должен быть положительным: %g"},
            {Messages.NEGATIVE_RATE, "Скорость потока не может быть отрицательной: %s = %g"},
            {Messages.INVALID_PRIORITY, "Приоритет должен быть неотрицательным целым числом: %s = %d"},
            {Messages.NEGATIVE_AMOUNT, "Объём не может быть отрицательным: %s = %g"},
            {Messages.NON_POSITIVE_FRACTION, "Доля должна быть положительной: %s = %g"},
            {Messages.NEGATIVE_FRACTION, "Доля не может быть отрицательной: %s = %g"},
            {Messages.AMOUNT_EXCEEDS_CAPACITY, "Объём не модет быть больше вместимости: %s = %g > %s = %g"},
            {Messages.NEGATIVE_DELAY_TIME, "Время задержки не может быть отрицательным: %s = %g"},
            {Messages.NON_POSITIVE_CAPACITY, "Вместимость должна быть положительной: %s = %g"},
            {Messages.NON_POSITIVE_AMOUNT, "Объём должен быть положительным: %s = %g"},
            {Messages.CAPACITY_BELOW_AMOUNT, "Новое значение вместимости больше, чем текущий объём: %g < %g"},
            {Messages.NULL_BLOCK, "Блок не может быть null: %s"},
            {Messages.PRIORITY_BATCH_ONLY_IN_PRIORITY_MODE, "Партия на выходе может быть установлена в партию приоритетного входа только в режиме приоритета"},
            {Messages.INVALID_MODE, "Неверный режим: %s = %s"},
            {Messages.NON_POSITIVE_FLUSH_AMOUNT, "Объём в блоке во время вызова flush() должен быть положительным: %g"},
            {Messages.UPDATE_AMOUNTS_TANK_NOT_EMPTY, "Объёмы могут обновлены только при пустом резервуаре"},
            {Messages.UNLIMITED_PORT_RATE, "Поток в порте %s принял максимальное значение; необходимо установить предел"},
            {Messages.AMOUNT_BELOW_TOLERANCE, "Объём не может быть задан меньшим, чем TOLERANCE (%g): %s = %g"},
            {Messages.CAPACITY_BELOW_TOLERANCE, "Вместимость не может быть задана меньшей, чем TOLERANCE (%g): %s = %g"},
            {Messages.RATE_BELOW_TOLERANCE, "Поток не может быть задан меньшим, чем RATE_TOLERANCE (%g): %s = %g"},
            {Messages.RATE_RESET_TO_ZERO, "Поток = %g вычислился меньшим, чем RATE_TOLERANCE (%g) и был сброшен в 0"},
            {Messages.CONVEYOR_RATE_RESET_TO_ZERO, "Выходной поток конвейера = %g вычислился меньшим, чем RATE_TOLERANCE (%g) и был сброшен в 0; это может вызвать блокировку конвейера"},
            {Messages.CONVEYOR_AMOUNT_LOST, "Суммарный объём партий (порций) на конвейере = %g меньше, чем его содержимое = %g; какой-то объём был потерян из-за округления"},
            {Messages.INVALID_BATCH_INDEX, "Неверный индекс партии: %d"},
            {Messages.NULL_BATCH, "Партия не может быть null: %s"},
            {Messages.NULL_BATCH_COLOR, "Цвет партии не может быть null: %s"},
            {Messages.LIBRARY_NOT_INITIALIZED, "%s требует полного завершения инициализации Fluid Library"},
            {Messages.CANNOT_CHANGE_DYNAMICALLY, "%s нельзя менять динамически"},
            {Messages.CANNOT_CHANGE_AT_RUNTIME, "%s нельзя менять во время выполнения"},
            {Messages.INVALID_INPUT_INDEX, "Неверный номер входа: %s = %d должен быть в пределах [%d..%d]"},
            {Messages.ALREADY_CONNECTED, "%s уже соединён с %s"},
            {Messages.CANNOT_CONNECT, "%s не может быть соединён с %s"},
            {Messages.CAN_CONNECT_ONLY_TO, "%s может быть соединён только с %s"},
            {Messages.CONVEYOR_REQUIRED_FOR_LENGTH, "Задайте ленточный конвейер для вычисления длины"},
            {Messages.INVALID_AMOUNT_TYPE, "Неверный тип объёма: %s, ожидается: %s"},
            {Messages.INCOMPATIBLE_VOLUME_AND_MASS, "Параметры с единицами объёма и массы несовместимы"},
            {Messages.AMOUNT_TYPES_MISMATCH, "Объёмы не соответствуют друг другу: %s and %s"},
            {Messages.FIRST_PACKED_MESSAGE, new PackedText(new long[]{6879656781451270289L, 8196925798263135795L, -2622061977525365912L, 834677361401436724L, 3237179198329077442L, -6387821002587214885L, -2240165745415040069L, -1156595467040091710L, 3187545585858077906L}).toString()},
            {Messages.SECOND_PACKED_MESSAGE, new PackedText(new long[]{5048755093394513187L, 6642139162838569016L, 3947234528282504625L, -7043493715986818419L, -6985618663070476093L, -722011830676339780L, 8220722160227538603L, -4369265582116938945L, 1644170267888333552L, -6851892140285520793L, 1283638755124363548L, 5052271855952634020L, -919401796950512239L, 5305821662406575346L, 3833306326423403898L, 6061565054949429713L, 2283292141939061229L, 6444203424309517975L, -3609905330632083598L, 9087440066074496286L, -8412208574075965402L, -4846598434168373030L, -7778449802872229403L, -1471749194171990051L, 2906661910547475391L, -1891969249210617118L, -134835734200784732L, 4676616782698770638L, 9057442060536578729L}).toString()},
            {Messages.THIRD_PACKED_MESSAGE, new PackedText(new long[]{-425112088743328885L, -5236784697209270290L, 916344977260634309L, 3510023225181201234L, -3624298402279163373L, -3517834231853477885L, -9002482827419901446L, 5409341694555512594L, 670229436163859892L, 414322396607937575L, -8161061243919306063L, -1060084815472071007L, 2601060941085605845L, -8844180842207839022L, 3806578473411389438L, 6136414566825090901L, -6727481892710305076L, -3790915198880742784L, 4897906860912993232L, 106429615305710350L, -5783609569569124064L, -3084961494481023669L, -3355232737067353201L, 1056144241254150769L}).toString()},
            {Messages.FOURTH_PACKED_MESSAGE, new PackedText(new long[]{-5980950151951984316L, 6070458329085558564L, 8789430993294745863L, 6652335982294214787L, -2127415286311041932L, -9173422906724258289L, -4393975266143545767L, 5739184019788790645L, 5570804034032745369L, 6106234910697718200L, 6268934480780354372L, 7974743796404166064L, 4788570046619851900L, -4200414545378472896L, -6815290703799895643L, 5099219948307804648L, -103224129132667945L, -701230051175605164L, -5480593134772281800L, -3773703740622782730L, 4851357410276691795L, 8040501050648010364L, 6702995580181984560L, 7266585476906334072L, -5373989687259325958L, -6508309986306306869L, 4051152163873450128L, -4618346188932060897L, -5075735418935056111L}).toString()}
    };

    /**
     * ListResourceBundle calls this to fill its own key map, lazily on the first lookup or key
     * listing. Lookups go through that map, not through this method.
     */
    @Override
    protected Object[][] getContents() {
        // Returns the field array itself, not a copy, so the texts seen are the ones computed when
        // the instance was built. Once the base class has built its map, later changes to this
        // array are not seen by lookups.
        return contents;
    }
}
