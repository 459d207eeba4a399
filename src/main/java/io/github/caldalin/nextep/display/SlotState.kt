/*
 * Declares the fixed count of workspace slots, which is three.
 */
package io.github.caldalin.nextep.display

const val WORKSPACE_SLOT_COUNT = 3
