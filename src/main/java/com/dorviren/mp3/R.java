package com.dorviren.mp3;

public final class R {
  private R() {}
}
