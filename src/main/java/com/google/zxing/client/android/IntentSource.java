package com.google.zxing.client.android;

/**
 * Used to indicate the source of the intent that started our application.
 */
enum IntentSource {
  /**
   * Declaration order fixes each constant's ordinal, so reordering changes ordinal() values.
   */
  NATIVE_APP_INTENT,
  PRODUCT_SEARCH_LINK, 
  ZXING_LINK,
  NONE
}
