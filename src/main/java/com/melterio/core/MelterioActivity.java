/*
 * Concrete activity adding nothing; LeftLuggage keys stored objects by its class.
 */
package com.melterio.core;

public class MelterioActivity extends BaseMelterioActivity {
}
