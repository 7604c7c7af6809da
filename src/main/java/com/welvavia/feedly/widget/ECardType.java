package com.welvavia.feedly.widget;

/**
 * Represents different types of widget cards that can be displayed.
 */
public enum ECardType {
   /**
    * Splash card type.
    */
   SPLASH,
   /**
    * For general notifications or messages.
    */
   MESSAGE,
   /**
    * Shows an article snippet.
    */
   ARTICLE,
   /**
    * Refresh card type.
    */
   REFRESH,
   /**
    * Promotion card type.
    */
   PROMO;
}
