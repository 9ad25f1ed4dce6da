package com.solvoza.androidbluetooth;

public final class R
{
  private R()
  {
  }
}
