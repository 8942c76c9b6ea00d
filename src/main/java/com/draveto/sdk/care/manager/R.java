package com.draveto.sdk.care.manager;

public final class R {
  private R(){
  }
}
