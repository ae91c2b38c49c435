/*
 * Checks, with the SDK the base class starts before each test, that the next-launch overlay
 * preference reads true until it is set false.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EOSPreferencesTest extends OverlayTestBase {
  @Test
  public void overlayIsEnabledForNextLaunchUntilSetOtherwise() {
    assertTrue(EOSPreferences.GetEnabledForNextLaunch());

    EOSPreferences.SetEnabledForNextLaunch(false);

    assertFalse(EOSPreferences.GetEnabledForNextLaunch());
  }
}
