package com.draveto.sdk.care.dynamic.manager;

/**
 * When a library is used as a dependency for an Android application, this class is available to the
 * application instead of the library R class.
 * <p>
 * In short, this class contains all the resources from this library.
 */
public final class R {

  private R() {
  }

}
