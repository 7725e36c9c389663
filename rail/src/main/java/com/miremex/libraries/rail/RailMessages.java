/*
 * Defines the rail library's message constants and resolves each one's text through
 * RailResourceBundle, using a key made from a sequential counter.
 */
package com.miremex.libraries.rail;

final class RailMessages {
   /**
    * Shared by every constant's key field, so the order in which nextId is called decides which
    * bundle entry each constant reads.
    */
   private static int idCounter = 0;

   static String nextId() {
      // Post-increment returns the current value before adding one, so the first call yields "0",
      // the next "1", and so on.
      return String.valueOf(idCounter++);
   }

   static enum RailMessage {
      ADVANCED_BLOCK_COUNT,
      ADVANCED_UNSUPPORTED_BLOCKS,
      ADVANCED_BLOCK_TOTAL_COUNT,
      ADVANCED_SIMULATION_TIME,
      PLE_BLOCK_COUNT,
      PLE_UNSUPPORTED_BLOCKS,
      PLE_BLOCK_TOTAL_COUNT,
      PLE_SIMULATION_TIME,
      TRAIN_AND_TRAIN_ARE_TRYING_TO_OCCUPY_THE_SWITCH_SIMULTANEOUSLY,
      CANNOT_RESERVE_TRACK_ALREADY_RESERVED,
      METHOD_CANNOT_ACCEPT_NULL_ARGUMENT,
      NOT_AVAILABLE;

      /**
       * Constants initialise in declaration order, so if nothing else has called nextId first,
       * ADVANCED_BLOCK_COUNT gets "0" and NOT_AVAILABLE gets "11"; reordering constants changes
       * their keys.
       */
      private final String key = RailMessages.nextId();

      String getKey() {
         return this.key;
      }

      public String getText() {
         return RailResourceBundle.lookup(this.key);
      }

      public String format(Object... params) {
         return RailResourceBundle.format(this.key, params);
      }
   }
}
